package com.velvalio.atlantic.fedlet.saml;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO representation of the "AuthenticationContexts" element that contains the supported authentication contexts.
 *
 * <b>XML Example</b>
 * <pre>{@code
 * <AuthenticationContexts>
 *  <AuthenticationContext name="NONE" level="-1"/>
 *  <AuthenticationContext name="Password" level="15" classRef="PasswordProtectedTransport"/>
 * </AuthenticationContexts>
 * }</pre>
 *
 */
@XmlRootElement(name = "AuthenticationContexts")
public class AuthenticationContextRegistry {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationContextRegistry.class);

    /**
     * The contains checks below rely on equals and hashCode of AuthenticationContext.
     */
    private Set<AuthenticationContext> supportedAuthenticationContexts = new HashSet<>();

    public AuthenticationContextRegistry() {
        // Defaults are present even in an instance built by the unmarshaller through this
        // no-argument constructor.
        addMissingDefaultAuthenticationContexts();
    }

    /**
     * Default authentication contexts, each with its own authentication level and authentication context class reference.
     */
    public static AuthenticationContext INVALID = new AuthenticationContext("INVALID", -2, null);
    public static AuthenticationContext NONE = new AuthenticationContext("NONE", -1, null);
    public static AuthenticationContext PASSWORD = new AuthenticationContext("Password", 15, "PasswordProtectedTransport");

    public static AuthenticationContext REMEMBER_ME_COOKIE = new AuthenticationContext("RememberMeCookie", 8, "PreviousSession", Arrays.asList(15));


    @XmlElement(name = "AuthenticationContext")
    public Set<AuthenticationContext> getSupportedAuthenticationContexts() {
        return supportedAuthenticationContexts;
    }

    public void setSupportedAuthenticationContexts(Set<AuthenticationContext> supportedAuthenticationContexts) {
        this.supportedAuthenticationContexts = supportedAuthenticationContexts;
        // The defaults are added into the given set itself, so that set is modified, and an
        // unmodifiable set makes this throw.
        addMissingDefaultAuthenticationContexts();
    }

    /**
     * Adds a default set of authentication contexts, if not specified in the config file.
     */
    private void addMissingDefaultAuthenticationContexts() {
        // A default is added only when no equal context is already present, so a configured
        // context equal to a default is kept instead.
        if(!supportedAuthenticationContexts.contains(NONE)) {
            supportedAuthenticationContexts.add(NONE);
        }
        if(!supportedAuthenticationContexts.contains(INVALID)) {
            supportedAuthenticationContexts.add(INVALID);
        }
        if(!supportedAuthenticationContexts.contains(PASSWORD)) {
            supportedAuthenticationContexts.add(PASSWORD);
        }
        if(!supportedAuthenticationContexts.contains(REMEMBER_ME_COOKIE)) {
            supportedAuthenticationContexts.add(REMEMBER_ME_COOKIE);
        }
    }

    /**
     * Resolves a context by the name configured as attribute field of the &lt;AuthenticationContext&gt; element in the
     * authenticationContexts.xml configuration file.
     * 
     * @param authContextName A name corresponding to one of the supported authentication contexts configured in the authenticationContexts.xml
     *                        configuration file.
     * @return The authentication context object found for the given name; returns the INVALID context if the name cannot
     * be found in the list of configured authentication contexts.
     */
    public AuthenticationContext getAuthenticationContextByName(String authContextName) {
        // Linear scan with a case-sensitive name match; a null name matches nothing and yields
        // INVALID.
        for(AuthenticationContext authCtx : getSupportedAuthenticationContexts()) {
            if (authCtx.getName().equals(authContextName)){
                return authCtx;
            }
        }
        logger.error("Cannot resolve the authentication context name '{}' to one of the configured authentication contexts, returning 'INVALID' instead.", authContextName);
        // Never returns null; callers get INVALID at level -2 for unknown names.
        return INVALID;
    }



    @Override
    public String toString() {
        return "SupportedAuthenticationContexts{" +
          "supportedAuthenticationContexts=" + supportedAuthenticationContexts +
          '}';
    }

    public static AuthenticationContextRegistry load(InputStream xmlInputStream) {
        try {
            JAXBContext jbc = JAXBContext.newInstance(AuthenticationContextRegistry.class, AuthenticationContext.class);
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // Both properties must be set before the reader is created. They stop the
            // configuration file from pulling in external entities or declaring a DTD.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StreamSource(xmlInputStream));
            Unmarshaller u = jbc.createUnmarshaller();
            // The root element must be AuthenticationContexts, or the cast fails.
            AuthenticationContextRegistry configuredAuthenticationContexts = (AuthenticationContextRegistry) u.unmarshal(xsr);
            // Adding again is idempotent. It ensures the defaults exist however the unmarshaller
            // filled the set.
            configuredAuthenticationContexts.addMissingDefaultAuthenticationContexts();
            return configuredAuthenticationContexts;
        } catch (JAXBException e) {
            throw new IllegalStateException("Exception when reading the authenticationContexts.xml file:" + e.getMessage(),e);
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Exception when reading the authenticationContexts.xml file:" + e.getMessage(),e);
        }
    }
}
