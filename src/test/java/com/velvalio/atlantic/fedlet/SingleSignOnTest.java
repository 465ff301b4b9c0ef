package com.velvalio.atlantic.fedlet;

import static com.velvalio.atlantic.fedlet.ExampleDeployment.SP;
import static org.junit.jupiter.api.Assertions.*;

import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;
import com.velvalio.atlantic.fedlet.saml.SAMLRequestSender;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single sign-on through the running example deployment and the identity provider stand-in. */
class SingleSignOnTest {

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        System.setErr(new PrintStream(console, true));
        ExampleDeployment.start(CallerServlet.class);
    }

    @Test
    void protectedPageSendsTheBrowserToTheIdentityProviderAndBack() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/");
        assertEquals("Identity provider stand-in", browser.title());

        browser.logIn("ada", "lovelace", false);
        assertEquals(SP + "/protected/", browser.url);
        assertEquals("Protected page", browser.title());
        assertFalse(browser.open(SP + "/protected/").visitedIdentityProvider());
    }

    @Test
    void wrongPasswordShowsTheLoginFormAgain() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/").logIn("ada", "wrong", false);
        assertTrue(browser.body.contains("Wrong user name or password."));
        assertEquals("Protected page", browser.logIn("ada", "lovelace", false).title());
    }

    @Test
    void forceLoginAsksForOneInteractiveLoginPerSession() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/").logIn("ada", "lovelace", false);

        assertEquals("Identity provider stand-in", browser.open(SP + "/forced/").title());
        assertEquals("Forced login page", browser.logIn("ada", "lovelace", false).title());
        assertFalse(browser.open(SP + "/forced/").visitedIdentityProvider());
    }

    @Test
    void assertionConsumerKeepsTheSessionOfTheSameOrAnAnonymousUserAndRenewsItForAnotherUser() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/").logIn("guest", "guest", false);
        String session = browser.cookie("JSESSIONID");
        browser.open(SP + "/forced/").logIn("ada", "lovelace", false);
        assertEquals(session, browser.cookie("JSESSIONID"));
        assertEquals("Protected page", browser.open(SP + "/caller?send=login&returnTo=" + SP + "/protected/").title());
        assertEquals(session, browser.cookie("JSESSIONID"));

        browser.dropCookie("idpSession");
        browser.open(SP + "/caller?send=login&returnTo=" + SP + "/protected/").logIn("alan", "turing", false);
        assertEquals("Protected page", browser.title());
        assertNotEquals(session, browser.cookie("JSESSIONID"));
    }

    @Test
    void assertionConsumerRefusesHeadAndSendsAReplayedResponseToTheDefaultRelayState() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/");
        browser.submitForms = false;
        Map<String, String> samlResponse = browser.logIn("ada", "lovelace", false).fields();
        browser.submitForms = true;
        assertEquals(405, browser.send("HEAD", SP + "/assertionConsumerService", null).status);

        assertEquals(SP + "/protected/", browser.post(SP + "/assertionConsumerService", samlResponse).url);
        assertEquals(SP + "/index.html?noSessionCheck", browser.post(SP + "/assertionConsumerService", samlResponse).url);
    }

    @Test
    void sessionCheckTakesOverTheIdentityProviderSessionOncePerSession() throws Exception {
        Browser browser = new Browser().open(SP + "/sessioncheck/");
        assertTrue(browser.visitedIdentityProvider());
        assertEquals(SP + "/sessioncheck/", browser.url);
        assertFalse(browser.open(SP + "/sessioncheck/").visitedIdentityProvider());
        assertTrue(browser.open(SP + "/sessioncheck/?doSessionCheck=1").visitedIdentityProvider());
        assertEquals(SP + "/sessioncheck/", browser.url);

        browser.open(SP + "/protected/").logIn("ada", "lovelace", false);
        browser.dropCookie("JSESSIONID");
        assertFalse(browser.open(SP + "/sessioncheck/?noSessionCheck").visitedIdentityProvider());
        assertEquals("Session check page", browser.open(SP + "/sessioncheck/").title());
        assertTrue(browser.visitedIdentityProvider());
        assertFalse(browser.open(SP + "/protected/").visitedIdentityProvider());
    }

    @Test
    void periodicSessionCheckRepeatsAfterItsInterval() throws Exception {
        Browser browser = new Browser();
        assertTrue(browser.open(SP + "/periodic/").visitedIdentityProvider());
        assertFalse(browser.open(SP + "/periodic/").visitedIdentityProvider());
        Thread.sleep(4500);
        assertTrue(browser.open(SP + "/periodic/").visitedIdentityProvider());
        assertEquals("Periodic session check page", browser.title());
    }

    @Test
    void permanentLoginIsTakenOverAtItsOwnLevel() throws Exception {
        Browser browser = new Browser().open(SP + "/permanent/");
        assertTrue(browser.visited.get(1).startsWith("http://localhost:8090/idp/UI/Login?service=hmgPermanentLogin&goto="));
        assertEquals(SP + "/permanent/", browser.url);

        browser.open(SP + "/protected/").logIn("ada", "lovelace", true);
        browser.dropCookie("JSESSIONID");
        browser.dropCookie("idpSession");
        assertEquals("Permanent login page", browser.open(SP + "/permanent/").title());
        assertFalse(browser.open(SP + "/permanent/").visitedIdentityProvider());
        assertEquals("Identity provider stand-in", browser.open(SP + "/protected/").title());
    }

    @Test
    void requestsWithoutCookiesAreRefusedAtTheAssertionConsumer() throws Exception {
        assertEquals(400, new Browser().post(SP + "/assertionConsumerService", Map.of("SAMLResponse", "x")).status);
    }

    @Test
    void samlErrorsReachTheErrorPageThatRedirectsToTheDefaultRelayState() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/");
        assertEquals(SP + "/index.html", browser.post(SP + "/assertionConsumerService", Map.of("SAMLResponse", "PHgvPg==")).url);
        assertEquals(405, browser.open(SP + "/saml2error?errorcode=notSupportedHTTPMethod").status);
    }

    @Test
    void fedletLibraryAndLibraryLogReachTheConsole() throws Exception {
        new Browser().open(SP + "/protected/").logIn("ada", "lovelace", false);
        String log = console.toString();
        assertTrue(log.contains("INFO fedlet.access.SAML2 - SUCCESS_FED_SSO"), log);
        assertTrue(log.contains("established local session with data from SSO session, authLevel=15."), log);
        assertFalse(log.contains("ssoToken=") || log.contains("Lovelace"), log);
    }

    @Test
    void applicationCodeSendsItsOwnRequests() throws Exception {
        Browser browser = new Browser().open(SP + "/caller?send=login").logIn("ada", "lovelace", false);
        assertEquals("Home", browser.title());
        browser.dropCookie("JSESSIONID");
        assertEquals(SP + "/sessioncheck/", browser.open(SP + "/caller?send=passive&returnTo=" + SP + "/sessioncheck/").url);
        assertFalse(browser.open(SP + "/protected/").visitedIdentityProvider());
        assertEquals("Identity provider stand-in", browser.open(SP + "/caller?send=forced").title());

        Browser anonymous = new Browser().open(SP + "/caller?send=sessionCheck&returnTo=" + SP + "/index.html");
        assertTrue(anonymous.visitedIdentityProvider());
        assertEquals(SP + "/index.html", anonymous.url);
    }

    /** An application servlet that sends its own requests through SAMLRequestSender. */
    public static class CallerServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
            SAMLRequestSender sender = FedletConfiguration.getInstance(request).getSamlRequestSender();
            String returnTo = request.getParameter("returnTo");
            switch (request.getParameter("send")) {
                case "login":
                    if (returnTo == null) {
                        sender.sendAuthnRequest(request, response);
                    } else {
                        sender.sendAuthnRequestForAuthenticationContextReturnTo(request, response, AuthenticationContextRegistry.PASSWORD, returnTo);
                    }
                    break;
                case "forced":
                    sender.sendForcedAuthnRequestForAuthenticationContext(request, response, AuthenticationContextRegistry.PASSWORD);
                    break;
                case "passive":
                    sender.sendPassiveAuthnRequestReturnTo(request, response, returnTo);
                    break;
                case "sessionCheck":
                    sender.sendSessionCheckForAuthenticationContextReturnTo(request, response, AuthenticationContextRegistry.PASSWORD, returnTo);
                    break;
                default:
                    sender.sendSingleLogoutRequest(request, response);
            }
        }
    }
}
