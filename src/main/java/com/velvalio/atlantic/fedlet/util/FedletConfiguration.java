/*
 * Builds the fedlet's runtime configuration once from a FedletConfigurationSource and makes it
 * available to request handling through a servlet context attribute. The constructor parses SAML
 * metadata from the configured directory, copies the error URL and both adapters, loads the
 * authentication context registry from the classpath, and then creates the SAMLRequestSender with
 * the new instance. The static getInstance methods only read the attribute, so the instance must
 * be stored under SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG at startup, before any request calls
 * them.
 */
package com.velvalio.atlantic.fedlet.util;

import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;
import com.velvalio.atlantic.fedlet.saml.SAMLMetaData;
import com.velvalio.atlantic.fedlet.saml.SAMLRequestSender;
import com.velvalio.atlantic.fedlet.servlet.FedletConfigurationSource;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the context of the fedlet configuration.
 *
 */
public class FedletConfiguration {

    /**
     * Key that getInstance reads; the code that stores the configuration in the servlet context
     * must use the same name.
     */
    public static String SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG = "fedletConfig";

    private static Logger logger = LoggerFactory.getLogger(FedletConfiguration.class);

    private final SAMLMetaData samlMetadata;
    private final SAMLRequestSender samlRequestSender;
    private final UserSessionAdapter userSessionAdapter;
    private final SessionStoreAdapter sessionStoreAdapter;
    private final AuthenticationContextRegistry supportedAuthenticationContexts;
    private final String samlErrorUrl;

    /**
     * Convenience method to retrieve the fedlet configuration as attribute in the servlet context.
     *
     * @param request
     */
    public static FedletConfiguration getInstance(HttpServletRequest request) {
        return getInstance(request.getServletContext());
    }

    /**
     * Convenience method to retrieve the fedlet configuration as attribute in the servlet context.
     *
     * @param servletContext
     */
    public static FedletConfiguration getInstance(ServletContext servletContext) {
        // The cast throws ClassCastException if some other type is stored under this key; a
        // missing attribute gives null and is handled below.
        FedletConfiguration fedletConfiguration = (FedletConfiguration) servletContext.getAttribute(SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG);

        if (fedletConfiguration == null) {
            throw new IllegalStateException("FedletConfiguration cannot be found in the servlet context as attribute." +
                    "Please make sure that it is initialized at application startup, e.g. by use of the fedlet's ServletContextListener.");
        }

        return fedletConfiguration;
    }

    public FedletConfiguration(FedletConfigurationSource fedletConfigSource) {
        try {
            // Metadata is parsed first, and any exception is logged and rethrown, so no instance
            // is ever created without metadata.
            samlMetadata = new SAMLMetaData(fedletConfigSource.getFedletConfigDir());
        } catch (Exception e) {
            String errorMsg = "Error parsing SAML Metadata, fedlet will be inoperable.";
            logger.error(errorMsg, e);
            throw new IllegalStateException(errorMsg, e);
        }

        samlErrorUrl = fedletConfigSource.getSAMLErrorUrl();
        userSessionAdapter = fedletConfigSource.getUserSessionAdapter();
        sessionStoreAdapter = fedletConfigSource.getSessionStoreAdapter();
        // The registry is read from a classpath resource, not from the configuration source, so it
        // is the same for every deployment that uses the same jar.
        supportedAuthenticationContexts = loadConfiguredAuthenticationContexts();

        // Keep this assignment last: the sender receives this before the constructor has finished,
        // so every field it might read is already assigned here.
        samlRequestSender = new SAMLRequestSender(this);

        // toString calls getClass() on userSessionAdapter, so a null adapter from the source makes
        // this line throw NullPointerException.
        logger.info("Loaded fedletConfiguration: " + this.toString());
    }

    private AuthenticationContextRegistry loadConfiguredAuthenticationContexts() {
        // The leading slash resolves the name from the classpath root rather than from this
        // class's package; the result is null when the resource is absent.
        InputStream authenticationContextRegistryConfig = getClass().getResourceAsStream("/authenticationContexts.xml");

        if (authenticationContextRegistryConfig == null) {
            throw new IllegalStateException("/authenticationContexts.xml configuration file cannot be loaded from the classloader. " +
                    "It expected to be included in the hmg-fedlet-lib jar file, please have a look.");
        }

        return AuthenticationContextRegistry.load(authenticationContextRegistryConfig);
    }

    public SAMLMetaData getSamlMetadata() {
        return samlMetadata;
    }

    public SAMLRequestSender getSamlRequestSender() {
        return samlRequestSender;
    }

    public String getSamlErrorUrl() {
        return samlErrorUrl;
    }

    public UserSessionAdapter getUserSessionAdapter() {
        return userSessionAdapter;
    }

    public SessionStoreAdapter getSessionStoreAdapter() {
        return sessionStoreAdapter;
    }

    public AuthenticationContextRegistry getConfiguredAuthenticationContexts() {
        return supportedAuthenticationContexts;
    }

    @Override
    public String toString() {
        return "FedletConfiguration{" +
                "samlMetadata=" + samlMetadata +
                ", userSessionAdapter=" + userSessionAdapter.getClass().getName() +
                ", supportedAuthenticationContexts=" + supportedAuthenticationContexts +
                '}';
    }
}
