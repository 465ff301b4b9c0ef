package com.velvalio.atlantic.fedlet.saml;

import com.sun.identity.configuration.FedLibSystemProperties;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.jaxb.metadata.AssertionConsumerServiceElement;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorElement;
import com.sun.identity.saml2.jaxb.metadata.SPSSODescriptorElement;
import com.sun.identity.saml2.jaxb.metadata.SingleSignOnServiceElement;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.meta.SAML2MetaUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read the SP and IDP entityID and MetaAlias from the SAML metadata.
 *
 */
public class SAMLMetaData {

    private static Logger logger = LoggerFactory.getLogger(SAMLMetaData.class);

    /**
     * the ForgeRock SAML metadata manager
     */
    private SAML2MetaManager saml2MetaManager;

    /**
     * the configured SP entity id
     */
    private String spEntityId;

    /**
     * the configured SP meta alias
     */
    private String spMetaAlias;

    /**
     * the SP base URL, determined from the SAML SP metadata.
     * For an Assertion Consumer Service URL like https://myhostname:443/fedletapplication/assertionConsumerService
     * it will be determined as https://myhostname:443/fedletapplication (without a trailing slash).
     *
     */
    private String spBaseUrl;

    /**
     * the entity id of the IDP that is to be used.
     */
    private String selectedIdpEntityId;

    /**
     * the meta alias of the identity provider that is used by default.
     */
    private String selectedIdpMetaAlias;

    /**
     * the base URL of the identity provider. For a single sign-on service URL like https://myhostname:8443/opensso/Consumer/metaAlias/idp
     * it will be determined to "https://myhostname:8443/opensso".
     */
    private String selectedIdpBaseUrl;

    /**
     * the configured mapping from AuthContext class refs to Java EE security domains
     */
    private String spAuthncontextClassrefMapping;

    private String spRealm;

    private String defaultRelayState;

    /**
     * Configured entity IDs of identity providers that are in the same circle of trust as the SP.
     */
    private final List<String> configuredIDPEntities;

    /**
     * the entity ID of the IDP that is most probably used (the first one of the configured ones).
     */
    private final String chosenIdpEntityId;

    /**
     * the directory where the fedlet configuration files (extended SAML metadata xml files) are located.
     */
    private String fedletConfigDir;

    /**
     * Order matters here. spEntityId must be set before the IDP list is built, because the trust
     * check uses it. spMetaAlias gives spRealm, and spRealm must be set before any SP
     * configuration attribute is read. spBaseUrl must exist before the default RelayState falls
     * back to it.
     */
    public SAMLMetaData(String fedletConfigurationDir) throws SAML2MetaException {

        this.fedletConfigDir = fedletConfigurationDir;

        initializeFedlib();

        // "/" is the root realm. Every metadata lookup in this class uses that same realm.
        List<String> spEntities = saml2MetaManager.getAllHostedServiceProviderEntities("/");
        if (spEntities == null || spEntities.isEmpty())
            throw new IllegalStateException("No configured Service Provider Entities found. Troubleshooting hint: The fedlet initialization failed or the SAML metadata is not configured correctly, please look into the fedlet debug.out log for additional information. Also verify that your sp-extended.xml in the fedlet configuration directory has the 'hosted' attribute of the top-level 'EntityConfig' element set to '1'.");

        // Exactly one hosted SP is accepted. The SP entity and alias are then taken as the first
        // list entries.
        if (spEntities.size() > 1) {
            throw new IllegalStateException("More than one configured Service Provider found.");
        }

        logger.info("the federation library sees the following configured service providers: " + spEntities);

        String spEntityId = spEntities.get(0);
        logger.info("Read my own Service provider entity ID from SAML metadata: " + spEntityId);

        List spMetaAliases = saml2MetaManager.getAllHostedServiceProviderMetaAliases("/");
        if (spMetaAliases == null || spMetaAliases.isEmpty())
            throw new SAML2MetaException("no configured SP MetaAliases found.");

        // Only the first hosted alias is used. The check above ensures the list has at least one
        // entry.
        String spMetaAlias = (String)spMetaAliases.get(0);

        this.spEntityId = spEntityId;
        this.spMetaAlias = spMetaAlias;

        // At this point the final field is still null, so this call computes the list instead of
        // returning the cached one. It filters the IDPs against spEntityId, which was assigned
        // just above.
        configuredIDPEntities = getConfiguredIDPEntities();
        // Never fails with an empty list: getConfiguredIDPEntities throws when no IDP is left
        // after filtering.
        chosenIdpEntityId = configuredIDPEntities.get(0);
        logger.info("Using IDP with entity ID: {}.", chosenIdpEntityId);
        // Runs after configuredIDPEntities is assigned, so the membership check there uses the
        // cached list.
        setSelectedIDPEntityID(chosenIdpEntityId);

        this.spBaseUrl = parseSPBaseURLFromMetadata(spEntityId);

        // The realm comes from the SP meta alias. It is needed before getSPConfigurationAttribute,
        // which reads spRealm.
        this.spRealm = SAML2MetaUtils.getRealmByMetaAlias(spMetaAlias);

        spAuthncontextClassrefMapping = getSPConfigurationAttribute("spAuthncontextClassrefMapping");

        defaultRelayState = determineDefaultRelayState();
    }

    /**
     * Determine the default RelayState: the value configured in sp-extended.xml,
     * or the SP base URL if none is configured.
     */
    private String determineDefaultRelayState() {

        String configuredDefaultRelayState = getSPConfigurationAttribute("defaultRelayState");

        // An empty string is treated like an absent value and falls through to the SP base URL.
        if (configuredDefaultRelayState != null && !configuredDefaultRelayState.isEmpty())
            return configuredDefaultRelayState;

        logger.info("defaultRelayState is not configured in sp-extended.xml, instead use the SP base URL {}.",
                spBaseUrl);
        return spBaseUrl;

    }

    /**
     * The fedlib variant is detected by reflection. If FedLibSystemProperties has a static
     * initProperties(String), each instance can use its own directory. Otherwise the JVM-wide
     * system property is used, which allows only one configuration per JVM.
     */
    private void initializeFedlib() {

        /*
        if this is a patched FedLib version, the method initProperties(String) is called with our
        fedlet configuration directory and the SAML2MetaManager is created for that directory.
        Otherwise we have to fall back to the default initialization and set the system property
        "com.sun.identity.fedlet.home" to our fedlet configuration directory.
         */

        Method patchedInitMethod = null;

        try {
            patchedInitMethod = FedLibSystemProperties.class.getMethod("initProperties", String.class);
            logger.info("Detected the custom fedlib that is patched for support of multiple co-existing configurations.");

            try {
                // The receiver is null because initProperties is looked up as a static method.
                patchedInitMethod.invoke(null, fedletConfigDir);
                saml2MetaManager = new SAML2MetaManager(fedletConfigDir);
            } catch (Exception e) {
                reportFedlibInitializationError(e);
            } catch (ExceptionInInitializerError er) {
                reportFedlibInitializationError(er);
            }

        } catch (NoSuchMethodException e) {

            logger.debug("Using the default unpatched fedlib, set the system property 'com.sun.identity.fedlet.home' to the value of the configured directory as the default fedlet only supports this way of configuration: '{}'.", fedletConfigDir);
            // Must be set before SAML2MetaManager is constructed, because the default fedlib reads
            // its home directory from this property. Setting it affects every fedlet user in the
            // JVM.
            System.setProperty("com.sun.identity.fedlet.home", fedletConfigDir);

            logger.info("Found the default fedlib library (not allowing multiple configurations per JVM).");

            try {
                saml2MetaManager = new SAML2MetaManager();
            } catch (Exception ex) {
                reportFedlibInitializationError(ex);
            } catch (ExceptionInInitializerError er) {
                reportFedlibInitializationError(er);
            }
        }
    }

    /**
     * Always throws, so the constructor never completes after an initialization failure. The
     * configuration directory is nulled first.
     */
    private void reportFedlibInitializationError(Throwable error) {
        String failingDir = fedletConfigDir;
        fedletConfigDir = null; // blocks further usage of the fedlet configuration

        throw new IllegalStateException("Initialization of the fedlib library failed with an exception. Please have a look at the fedlet log for possible reasons if this log does not give one. The configuration directory that was used is: " + failingDir , error);
    }

    /**
     * @return all configured identity provider entity IDs is the same circle of trust as the SP.
     */
    public List<String> getConfiguredIDPEntities() throws SAML2MetaException {

        // Once the constructor has assigned the field, later calls return the same list without
        // re-querying metadata or the circle of trust.
        if (configuredIDPEntities != null)
            return configuredIDPEntities;

        // The list returned by the metadata manager is filtered in place below.
        List<String> idpEntityIDs = saml2MetaManager.getAllRemoteIdentityProviderEntities("/");

        if (idpEntityIDs == null || idpEntityIDs.isEmpty())
            throw new SAML2MetaException("Cannot find a configured remote identity provider.\n" +
                    "Please make sure that hosted=\"0\" is set in idp-extended.xml.");

        logger.info("configured identity provider(s): {}.", idpEntityIDs);

        // all IDPs that are not in the same COT as the SP must be removed
        for (int i = 0; i < idpEntityIDs.size(); i++) {
            String idpEntityID = idpEntityIDs.get(i);
            if (!saml2MetaManager.isTrustedProvider("/", spEntityId, idpEntityID)) {
                // After a removal, the index is stepped back so the element that moved into slot i
                // is checked too. Example: for [a, b, c] with a untrusted, b moves to index 0 and
                // is examined next.
                idpEntityIDs.remove(i);
                i--;
                logger.info("The configured identity provider '{}' is not in the same Circle of Trust as the SP '{}', it will not be considered.", idpEntityID, spEntityId);
            }
        }
        if (idpEntityIDs.isEmpty())
            throw new SAML2MetaException(String.format("Cannot find a configured remote identity provider that is in the " +
                    "same circle of trust as the SP '%s'. " +
                    "Hint: Maybe you have to add its entityID to the configured circle of trust in the file " +
                    "fedlet.cot in the fedlet configuration directory.", spEntityId));

        return idpEntityIDs;
    }

    /**
     * Set the IDP that is used by default.
     *
     * @param idpEntityID the entityID of the identity provider.
     * @throws SAML2MetaException no such IDP entity or the IDP is not in the same circle of trust as the SP.
     */
    public void setSelectedIDPEntityID(String idpEntityID) throws SAML2MetaException {
        // Only IDPs that passed the circle-of-trust filter can be selected.
        if (!getConfiguredIDPEntities().contains(idpEntityID))
            throw new SAML2MetaException("Cannot find configured IDP with entity ID: " + idpEntityID);

        logger.info("Setting the following IDP Entity ID as the selected one: '{}'.", idpEntityID);
        this.selectedIdpEntityId = idpEntityID;

        // Alias and base URL are both derived from the IDP's SingleSignOnService locations. They
        // must be recomputed whenever the selected IDP changes.
        this.selectedIdpMetaAlias = parseIDPAliasFromMetadata(idpEntityID);
        this.selectedIdpBaseUrl = parseIDPBaseURLFromMetadata(idpEntityID);
    }

    private String parseSPBaseURLFromMetadata(String spEntityId) throws SAML2MetaException {
        // Only the first AssertionConsumerService is used to derive the base URL. It must have
        // both a Binding and a Location.
        SPSSODescriptorElement sp = saml2MetaManager.getSPSSODescriptor("/", spEntityId);
        List<AssertionConsumerServiceElement> acsList = sp.getAssertionConsumerService();
        if (acsList == null || acsList.isEmpty())
            throw new SAML2MetaException("Missing AssertionConsumerService elements in Service Provider metadata (sp.xml). Please fix the SAML metadata configuration. Easiest is to use the provided templates as a basis.");

        // we take the first ACS
        AssertionConsumerServiceElement acsElement = acsList.get(0);
        if (acsElement == null || acsElement.getBinding() == null || acsElement.getBinding().isEmpty())
            throw new SAML2MetaException("Invalid SAML metadata configuration: in sp.xml there is a AssertionConsumerService defined without a configured Binding attribute.");

        String acsURL = acsElement.getLocation();

        if (acsElement == null || acsElement.getLocation() == null || acsElement.getLocation().isEmpty())
            throw new SAML2MetaException("Invalid SAML metadata configuration: in sp.xml there is a AssertionConsumerService defined without a configured Location attribute.");

        logger.info("Determining the base URL of the SP application from the following assertion consumer service URL: " + acsURL);
        int loc = acsURL.indexOf("/assertionConsumerService");
        if (loc != -1) {
            // we truncate the URL right before "/assertionConsumerService"
            String spBaseUrl = acsURL.substring(0, loc);
            logger.info("Determined the application's base URL as: '{}'.", spBaseUrl);
            return spBaseUrl;
        } else {
            throw new SAML2MetaException("Invalid SAML metadata configuration: " +
                    "The AssertionConsumerService 'Location' attribute must contain the String '/assertionConsumerService' " +
                    "which it doesn't: '" + acsURL + "'. Please fix the " +
                    "SAML metadata in sp.xml so that the AssertionConsumerService contains this String.");
        }
    }

    /**
     * Read the meta alias of the IDP that is contained in the SingleSignOn service element
     * in idp.xml / idp-metadata.xml. For
     * <pre>
     * &lt;SingleSignOnService
     *      Binding=&quot;urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect&quot;
     *      Location=&quot;https://myhostname:8443/opensso/SSORedirect/metaAlias/idp&quot;/&gt;
     * </pre>
     * the metaAlias '/idp' will be returned. In case of multiple available bindings,
     * the first one containing a metaAlias will be used.
     *
     * @return the meta alias of the configured IDP.
     */
    private String parseIDPAliasFromMetadata(String idpEntityID) throws SAML2MetaException {
        // Services are tried in metadata order. The first location containing "/metaAlias/"
        // decides the result.
        List<String> ssoServiceURLs = getSSOServiceURLs(idpEntityID);
        for (String ssoURL : ssoServiceURLs) {
            int metaAliasIndex = ssoURL.indexOf("/metaAlias/");
            if (metaAliasIndex != -1) {
                // The offset adds the length of "/metaAlias" without its trailing slash, so the
                // alias keeps its leading slash. For example, ".../SSORedirect/metaAlias/idp"
                // yields "/idp".
                return ssoURL.substring(metaAliasIndex + "/metaAlias".length());
            }
        }
        throw new SAML2MetaException("Could not parse metaAlias from SAML metadata for IDP entity ID " + idpEntityID);
    }

    /**
     * Read the base URL of the IDP from the single sign-on service URL that is contained in the
     * SingleSignOn service element in idp.xml / idp-metadata.xml. For
     * <pre>
     * &lt;SingleSignOnService
     *      Binding=&quot;urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect&quot;
     *      Location=&quot;https://myhostname:8443/opensso/SSORedirect/metaAlias/idp&quot;/&gt;
     * </pre>
     * the URL "https://myhostname:8443/opensso" will be returned.
     * In case of multiple available bindings, the first one containing a metaAlias will be used.
     *
     * @return the base URL of the configured IDP.
     */
    private String parseIDPBaseURLFromMetadata(String idpEntityID) throws SAML2MetaException {
        List<String> ssoServiceURLs = getSSOServiceURLs(idpEntityID);
        for (String ssoURL : ssoServiceURLs) {
            // The same first-match rule as the alias parser applies, so alias and base URL come
            // from the same SingleSignOnService location.
            int loc = ssoURL.indexOf("/metaAlias/");
            if (loc != -1) {
                // we truncate the URL right before "/metaAlias/"
                String ssoUrlWithoutMetaAlias = ssoURL.substring(0, loc);
                // then we cut the "SingleSignOn" or equivalent part of the URL path so that
                // we end up with the base URL of the identity provider
                loc = ssoUrlWithoutMetaAlias.lastIndexOf("/");
                return ssoUrlWithoutMetaAlias.substring(0, loc);
            }
        }
        throw new SAML2MetaException("Could not parse metaAlias from SAML metadata for IDP entity ID " + idpEntityID);
    }

    /**
     * Read the single sign-on service URLs that are contained in the SingleSignOn service elements
     * with a binding in idp.xml / idp-metadata.xml. For
     * <pre>
     * &lt;SingleSignOnService
     *      Binding=&quot;urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect&quot;
     *      Location=&quot;https://myhostname:8443/opensso/SSORedirect/metaAlias/idp&quot;/&gt;
     *
     *  &lt;SingleSignOnService
     *      Binding=&quot;urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST&quot;
     *      Location=&quot;https://myhostname:8443/opensso/SSOPOST/metaAlias/idp&quot;/&gt;
     * </pre>
     * the URLs "https://myhostname:8443/opensso/SSORedirect/metaAlias/idp" and
     * "https://myhostname:8443/opensso/SSOPOST/metaAlias/idp" will be returned.
     * @return a list of the URLs stored in the SingleSignOnService elements of the configured IDP.
     */
    private List<String> getSSOServiceURLs(String idpEntityID) throws SAML2MetaException {
        // An unknown IDP entity fails here. A known IDP with no SingleSignOnService elements
        // yields an empty list, and the callers then throw.
        IDPSSODescriptorElement idp = saml2MetaManager.getIDPSSODescriptor("/", idpEntityID);
        if (idp == null)
            throw new SAML2MetaException("Cannot find configured idp entity ID in metadata: " + idpEntityID);

        List<SingleSignOnServiceElement> ssoServiceList = idp.getSingleSignOnService();
        if (ssoServiceList == null || ssoServiceList.isEmpty())
            return Collections.emptyList();

        List<String> ssoServiceURLs = new ArrayList<String>();
        for (SingleSignOnServiceElement ssoServiceElement : ssoServiceList) {
            // Elements without a Binding attribute are skipped and do not contribute a URL.
            if (ssoServiceElement != null && ssoServiceElement.getBinding() != null) {
                ssoServiceURLs.add(ssoServiceElement.getLocation());
            }
        }
        return ssoServiceURLs;
    }

    private String getSPConfigurationAttribute(String attributeName) {
        // Depends on spRealm and spEntityId already being set by the constructor.
        return SAML2Utils.getAttributeValueFromSSOConfig(spRealm, spEntityId, "SPRole", attributeName);
    }

    public String getSpEntityId() {
        return spEntityId;
    }

    public String getSpMetaAlias() {
        return spMetaAlias;
    }

    public String getSpBaseUrl() {
        return spBaseUrl;
    }

    public String getSelectedIdpEntityId() {
        return selectedIdpEntityId;
    }

    public String getSelectedIdpMetaAlias() {
        return selectedIdpMetaAlias;
    }

    public String getSelectedIdpBaseUrl() {
        return selectedIdpBaseUrl;
    }

    public String getDefaultRelayState() {
        return defaultRelayState;
    }

    public String getSpAuthncontextClassrefMapping() {
        return spAuthncontextClassrefMapping;
    }

    public String getFedletConfigDir() {
        return fedletConfigDir;
    }

    @Override
    public String toString() {
        return "SAMLMetaData{" +
                "spEntityId='" + spEntityId + '\'' +
                ", spMetaAlias='" + spMetaAlias + '\'' +
                ", spBaseUrl='" + spBaseUrl + '\'' +
                ", selectedIdpEntityId='" + selectedIdpEntityId + '\'' +
                ", selectedIdpMetaAlias='" + selectedIdpMetaAlias + '\'' +
                ", selectedIdpBaseUrl='" + selectedIdpBaseUrl + '\'' +
                ", spAuthncontextClassrefMapping='" + spAuthncontextClassrefMapping + '\'' +
                ", spRealm='" + spRealm + '\'' +
                ", defaultRelayState='" + defaultRelayState + '\'' +
                ", configuredIDPEntities=" + configuredIDPEntities +
                ", chosenIdpEntityId='" + chosenIdpEntityId + '\'' +
                ", fedletConfigDir='" + fedletConfigDir + '\'' +
                '}';
    }
}
