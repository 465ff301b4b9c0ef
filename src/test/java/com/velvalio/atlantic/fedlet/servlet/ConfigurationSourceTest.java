package com.velvalio.atlantic.fedlet.servlet;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.velvalio.atlantic.fedlet.adapter.DefaultSessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.DefaultUserSessionAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationSourceTest {

    private static final String FEDLET_HOME = "com.sun.identity.fedlet.home";

    @TempDir
    Path dir;

    @AfterEach
    void clearSystemProperty() {
        System.clearProperty(FEDLET_HOME);
    }

    @Test
    void configDirComesFromContextParamThenSystemPropertyThenHome() throws Exception {
        Path fromParam = configDir("param");
        Path fromProperty = configDir("property");
        System.setProperty(FEDLET_HOME, fromProperty + "/");

        assertEquals(fromParam.toString(), new FedletConfigDirResolver(context(fromParam + "/", null)).fromContextParamSystemPropertyOrDefault());
        assertEquals(fromProperty.toString(), new FedletConfigDirResolver(context(null, null)).fromContextParamSystemPropertyOrDefault());
        System.clearProperty(FEDLET_HOME);
        assertEquals(System.getProperty("user.home") + File.separator + "fedlet", new FedletConfigDirResolver(context(null, null)).getDefaultFedletConfigDirInUserHome());
    }

    @Test
    void missingOrEmptyConfigDirIsRefused() throws Exception {
        Path empty = Files.createDirectory(dir.resolve("empty"));
        assertThrows(IllegalStateException.class, () -> new FedletConfigDirResolver(context(empty.toString(), null)).fromContextParamSystemPropertyOrDefault());
        assertThrows(IllegalStateException.class, () -> new FedletConfigDirResolver(context(dir.resolve("missing").toString(), null)).fromContextParamSystemPropertyOrDefault());
    }

    @Test
    void namedConfigDirAppendsTheContextName() throws Exception {
        configDir("shop");
        configDir("default");
        assertEquals(dir + File.separator + "shop", source("/shop").getFedletConfigDir());
        assertEquals(dir + File.separator + "default", source("").getFedletConfigDir());
        assertEquals(dir.resolve("shop").toString(), new AppendContextNameFedletConfigurationSource(context(dir.resolve("shop").toString(), "/shop")).getFedletConfigDir());
    }

    @Test
    void adaptersAreCreatedFromContextParams() {
        ServletContext context = context(null, null);
        ContextInitParamsFedletConfigurationSource source = new ContextInitParamsFedletConfigurationSource(context);
        assertThrows(IllegalStateException.class, source::getUserSessionAdapter);
        assertInstanceOf(DefaultSessionStoreAdapter.class, source.getSessionStoreAdapter());

        when(context.getInitParameter("UserSessionAdapterClass")).thenReturn(DefaultUserSessionAdapter.class.getName());
        when(context.getInitParameter("SessionStoreAdapterClass")).thenReturn(CustomSessionStoreAdapter.class.getName());
        assertInstanceOf(DefaultUserSessionAdapter.class, source.getUserSessionAdapter());
        assertInstanceOf(CustomSessionStoreAdapter.class, source.getSessionStoreAdapter());

        when(context.getInitParameter("SessionStoreAdapterClass")).thenReturn(String.class.getName());
        assertThrows(IllegalStateException.class, source::getSessionStoreAdapter);
        when(context.getInitParameter("UserSessionAdapterClass")).thenReturn(String.class.getName());
        assertTrue(assertThrows(IllegalStateException.class, source::getUserSessionAdapter).getMessage().contains("for the UserSessionAdapter interface"));
    }

    @Test
    void sessionStoreAllowsOnlyFedletAttributeNames() {
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("fedlet.returnToUrl")).thenReturn("http://sp/app");
        when(session.getAttribute("other")).thenReturn("x");
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        when(request.getSession(false)).thenReturn(session);
        DefaultSessionStoreAdapter store = new DefaultSessionStoreAdapter();

        store.setAttribute(request, "LAST_SESSIONCHECK", 1L);
        verify(session).setAttribute("LAST_SESSIONCHECK", 1L);
        assertThrows(IllegalStateException.class, () -> store.setAttribute(request, "other", "x"));
        assertThrows(IllegalStateException.class, () -> store.getAttribute(request, "Fedlet.returnToUrl"));
        assertThrows(IllegalStateException.class, () -> store.removeAttribute(request, "other"));
        assertEquals(Collections.singletonMap("fedlet.returnToUrl", "http://sp/app"), store.getSessionAttributes(request));
    }

    public static class CustomSessionStoreAdapter extends DefaultSessionStoreAdapter {
    }

    private AppendContextNameFedletConfigurationSource source(String contextPath) {
        return new AppendContextNameFedletConfigurationSource(context(dir.toString(), contextPath));
    }

    private Path configDir(String name) throws Exception {
        Path configDir = Files.createDirectories(dir.resolve(name));
        Files.write(configDir.resolve("sp.xml"), new byte[0]);
        return configDir;
    }

    private static ServletContext context(String fedletHome, String contextPath) {
        ServletContext context = mock(ServletContext.class);
        when(context.getInitParameter(FEDLET_HOME)).thenReturn(fedletHome);
        when(context.getContextPath()).thenReturn(contextPath);
        return context;
    }
}
