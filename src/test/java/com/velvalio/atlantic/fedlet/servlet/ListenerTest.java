/*
 * Runs the configuration listeners through contextInitialized on a Mockito ServletContext and
 * inspects the FedletConfiguration they store as a context attribute. context builds the mock with
 * a fedlet home, a context path and init parameters; start runs a listener on it and captures the
 * stored value, and ListenerFailureTest reuses context. The tests cover values parsed from the
 * example directory, the named listener's choice of subdirectory, and adapter classes read from
 * init parameters, including the refusal when the user-session adapter parameter resolves to null.
 */
package com.velvalio.atlantic.fedlet.servlet;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.velvalio.atlantic.fedlet.adapter.DefaultSessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.DefaultUserSessionAdapter;
import com.velvalio.atlantic.fedlet.saml.SAMLMetaData;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/** The context listeners on a test ServletContext, with the example's fedlet configuration. */
class ListenerTest {

    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final Path EXAMPLE = Paths.get("src/example/fedlet");

    @TempDir
    Path dir;

    @Test
    void startUpParsesTheMetadataAndStoresTheConfiguration() throws Exception {
        FedletConfiguration configuration = start(new FedletConfigurationServletContextListener(), EXAMPLE.toString(), "/shop",
                Collections.emptyMap());

        SAMLMetaData metadata = configuration.getSamlMetadata();
        assertEquals(EXAMPLE.toString(), metadata.getFedletConfigDir());
        assertEquals("http://localhost:8080/sp", metadata.getSpEntityId());
        assertEquals("/sp", metadata.getSpMetaAlias());
        assertEquals("http://localhost:8080", metadata.getSpBaseUrl());
        assertEquals(Collections.singletonList("http://localhost:8090/idp"), metadata.getConfiguredIDPEntities());
        assertEquals("/idp", metadata.getSelectedIdpMetaAlias());
        assertEquals("http://localhost:8090/idp", metadata.getSelectedIdpBaseUrl());
        assertEquals("http://localhost:8080/index.html", metadata.getDefaultRelayState());
        assertEquals(15, configuration.getConfiguredAuthenticationContexts().getAuthenticationContextByName("Password").getAuthLevel());
        assertInstanceOf(DefaultUserSessionAdapter.class, configuration.getUserSessionAdapter());
        assertInstanceOf(DefaultSessionStoreAdapter.class, configuration.getSessionStoreAdapter());
        // Two calls give the same instance, so the configuration holds one session store adapter
        // instead of creating one per call.
        assertSame(configuration.getSessionStoreAdapter(), configuration.getSessionStoreAdapter());
    }

    @Test
    void namedStartUpReadsTheDirectoryOfTheContextName() throws Exception {
        // The assertion below expects an empty context path to select the subdirectory named
        // default under the fedlet home.
        Path named = Files.createDirectory(dir.resolve("default"));
        // File::isFile keeps subdirectories out of the copy.
        for (File file : EXAMPLE.toFile().listFiles(File::isFile)) {
            Files.copy(file.toPath(), named.resolve(file.getName()));
        }

        FedletConfiguration configuration = start(new NamedFedletConfigurationServletContextListener(), dir.toString(), "", Collections.emptyMap());
        assertEquals(named.toString(), configuration.getSamlMetadata().getFedletConfigDir());
    }

    @Test
    void adaptersComeFromTheContextParams() {
        FedletConfiguration configuration = start(new FedletConfigurationServletContextListener(), EXAMPLE.toString(), "",
                Map.of("SessionStoreAdapterClass", ConfigurationSourceTest.CustomSessionStoreAdapter.class.getName()));
        assertInstanceOf(ConfigurationSourceTest.CustomSessionStoreAdapter.class, configuration.getSessionStoreAdapter());

        // An empty value makes context() stub null for this parameter, which overrides the default
        // adapter class; the listener must then throw, and its message must name the parameter.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> new FedletConfigurationServletContextListener()
                .contextInitialized(new ServletContextEvent(context(EXAMPLE.toString(), "", Map.of("UserSessionAdapterClass", "")))));
        assertTrue(refused.getMessage().contains("UserSessionAdapterClass"), refused.getMessage());
    }

    /**
     * verify fails unless setAttribute was called exactly once with this attribute name, Mockito's
     * default count; the captured value is then the stored configuration.
     */
    static FedletConfiguration start(FedletConfigurationServletContextListener listener, String fedletHome, String contextPath, Map<String, String> params) {
        ServletContext context = context(fedletHome, contextPath, params);
        listener.contextInitialized(new ServletContextEvent(context));
        ArgumentCaptor<Object> stored = ArgumentCaptor.forClass(Object.class);
        verify(context).setAttribute(eq(FedletConfiguration.SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG), stored.capture());
        return (FedletConfiguration) stored.getValue();
    }

    static ServletContext context(String fedletHome, String contextPath, Map<String, String> params) {
        ServletContext context = mock(ServletContext.class);
        when(context.getContextPath()).thenReturn(contextPath);
        when(context.getInitParameter("com.sun.identity.fedlet.home")).thenReturn(fedletHome);
        // Every context gets this default, because with the parameter null the listener refuses to
        // start, as adaptersComeFromTheContextParams shows.
        when(context.getInitParameter("UserSessionAdapterClass")).thenReturn(DefaultUserSessionAdapter.class.getName());
        // These stubbings run after the default, and the later stubbing wins, so params can
        // replace the default or, with an empty value, hide it as null.
        params.forEach((name, value) -> when(context.getInitParameter(name)).thenReturn(value.isEmpty() ? null : value));
        return context;
    }
}
