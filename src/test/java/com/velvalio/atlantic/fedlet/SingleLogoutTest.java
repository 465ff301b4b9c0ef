package com.velvalio.atlantic.fedlet;

import static com.velvalio.atlantic.fedlet.ExampleDeployment.SP;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single logout, SP- and IdP-initiated, through the running example deployment and the identity provider stand-in. */
class SingleLogoutTest {

    @BeforeAll
    static void start() throws Exception {
        ExampleDeployment.start(SingleSignOnTest.CallerServlet.class);
    }

    @Test
    void serviceProviderLogoutEndsBothSessionsAndReturnsToTheRelayState() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/").logIn("ada", "lovelace", false);

        browser.open(SP + "/fedletSloSender");
        assertTrue(browser.visitedIdentityProvider());
        assertEquals(SP + "/index.html?noSessionCheck", browser.url);
        assertEquals("Identity provider stand-in", browser.open(SP + "/protected/").title());

        browser.logIn("ada", "lovelace", false).open(SP + "/caller?send=logout&RelayState=" + SP + "/sessioncheck/");
        assertEquals(SP + "/sessioncheck/?noSessionCheck", browser.url);
        assertEquals("Identity provider stand-in", browser.open(SP + "/protected/").title());
    }

    @Test
    void identityProviderLogoutEndsTheLocalSessionAndGetsASuccessResponse() throws Exception {
        Browser browser = new Browser().open(SP + "/protected/").logIn("ada", "lovelace", false);

        browser.open("http://localhost:8090/idp/logout");
        assertTrue(browser.visited.contains(SP + "/fedletSloProcessor?" + browser.visited.get(1).split("\\?")[1]));
        assertTrue(browser.body.contains("<span id=\"status\">urn:oasis:names:tc:SAML:2.0:status:Success</span>"), browser.body);
        assertEquals("Identity provider stand-in", browser.open(SP + "/protected/").title());
    }

    @Test
    void logoutWithoutASessionOrAMessageIsRefused() throws Exception {
        Browser browser = new Browser().open(SP + "/sessioncheck/");
        browser.open(SP + "/fedletSloSender");
        assertFalse(browser.visitedIdentityProvider());
        assertEquals(SP + "/index.html", browser.url);
        assertTrue(browser.open(SP + "/sessioncheck/").visitedIdentityProvider());

        assertEquals(500, browser.open(SP + "/fedletSloProcessor").status);
    }
}
