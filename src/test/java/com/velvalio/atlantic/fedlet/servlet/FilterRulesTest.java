package com.velvalio.atlantic.fedlet.servlet;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;
import com.velvalio.atlantic.fedlet.saml.SAMLMetaData;
import com.velvalio.atlantic.fedlet.saml.SAMLRequestSender;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** Branches of the filters and the error page that the example deployment does not reach. */
class FilterRulesTest {

    private final ServletContext context = mock(ServletContext.class);
    private final FedletConfiguration configuration = mock(FedletConfiguration.class);
    private final SessionStoreAdapter store = mock(SessionStoreAdapter.class);
    private final SAMLRequestSender sender = mock(SAMLRequestSender.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);

    FilterRulesTest() {
        when(context.getAttribute(FedletConfiguration.SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG)).thenReturn(configuration);
        when(configuration.getConfiguredAuthenticationContexts()).thenReturn(AuthenticationContextRegistry.load(getClass().getResourceAsStream("/authenticationContexts.xml")));
        when(configuration.getSessionStoreAdapter()).thenReturn(store);
        when(configuration.getSamlRequestSender()).thenReturn(sender);
        when(request.getServletPath()).thenReturn("/page");
    }

    @Test
    void aLocalLevelAboveTheAskedOneForcesAPasswordLogin() throws Exception {
        SSOSessionInfo strongerSession = mock(SSOSessionInfo.class);
        when(strongerSession.getAuthLevel()).thenReturn(20);
        when(store.getAttribute(request, "fedlet.ssoSessionInfo")).thenReturn(strongerSession);
        RequiredAuthenticationContextFilter filter = new RequiredAuthenticationContextFilter();
        filter.init(filterConfig("requiredAuthContext", "Password", "askForAuthContext", "RememberMeCookie"));

        filter.doFilter(request, response, mock(FilterChain.class));
        verify(store).setAttribute(request, "INTERACTIVE_LOGIN_WAS_DONE", Boolean.TRUE);
        verify(sender).sendForcedAuthnRequestForAuthenticationContext(request, response, AuthenticationContextRegistry.PASSWORD);
    }

    @Test
    void filtersRefuseMissingOrUnknownAuthenticationContexts() {
        assertThrows(IllegalStateException.class, () -> new SessionCheckFilter().init(filterConfig("requiredAuthContext", "Unknown")));
        assertThrows(IllegalStateException.class, () -> new RequiredAuthenticationContextFilter().init(filterConfig("requiredAuthContext", "Password")));
        assertThrows(IllegalStateException.class, () -> new RequiredAuthenticationContextFilter().init(filterConfig("requiredAuthContext", "Password", "askForAuthContext", "x")));
    }

    @Test
    void missingCookiesRedirectToTheConfiguredErrorPage() throws Exception {
        when(request.getServletContext()).thenReturn(context);
        when(context.getContextPath()).thenReturn("/app");
        DetectMissingCookieSupportFilter filter = new DetectMissingCookieSupportFilter();
        filter.init(filterConfig("noCookieSupportErrorPage", "/no-cookies.html"));

        filter.doFilter(request, response, mock(FilterChain.class));
        verify(response).sendRedirect("/app/no-cookies.html");
    }

    @Test
    void samlErrorPageStoresTheMessageAndRedirectsToTheConfiguredErrorUrl() throws Exception {
        SAMLMetaData metadata = mock(SAMLMetaData.class);
        when(configuration.getSamlMetadata()).thenReturn(metadata);
        when(configuration.getSamlErrorUrl()).thenReturn("http://sp/error.html");
        ServletConfig servletConfig = mock(ServletConfig.class);
        when(servletConfig.getServletContext()).thenReturn(context);
        SAML2ErrorServlet servlet = new SAML2ErrorServlet();
        servlet.init(servletConfig);
        when(request.getParameter("errorcode")).thenReturn("errorInSOAPCommunication");

        servlet.doGet(request, response);
        verify(store).setAttribute(eq(request), eq("fedletDisplayMessage"), startsWith("Failing SAML SSO due to error when retrieving the SAML assertion via SOAP."));
        verify(response).sendRedirect("http://sp/error.html");
    }

    private FilterConfig filterConfig(String... params) {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(context);
        for (int i = 0; i < params.length; i += 2) {
            when(config.getInitParameter(params[i])).thenReturn(params[i + 1]);
        }
        return config;
    }
}
