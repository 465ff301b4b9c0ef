package com.velvalio.atlantic.fedlet.saml;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.AuthnStatement;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.Response;
import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;

import java.util.*;

import org.junit.jupiter.api.Test;

class SamlRulesTest {

    @Test
    void shippedAuthenticationContextsHoldTheDefaultsAndResolveByName() {
        AuthenticationContextRegistry registry = AuthenticationContextRegistry.load(getClass().getResourceAsStream("/authenticationContexts.xml"));

        assertEquals(new HashSet<>(Arrays.asList(AuthenticationContextRegistry.NONE, AuthenticationContextRegistry.INVALID,
                AuthenticationContextRegistry.PASSWORD, AuthenticationContextRegistry.REMEMBER_ME_COOKIE)), registry.getSupportedAuthenticationContexts());
        AuthenticationContext password = registry.getAuthenticationContextByName("Password");
        assertEquals(15, password.getAuthLevel());
        assertEquals("PasswordProtectedTransport", password.getAuthnContextClassRef());
        assertEquals(Collections.singletonList(15), registry.getAuthenticationContextByName("RememberMeCookie").getAlsoSupportedAuthLevels());
        assertSame(AuthenticationContextRegistry.INVALID, registry.getAuthenticationContextByName("password"));
    }

    @Test
    void assertionWithoutARequiredValueIsRefused() {
        assertThrows(IllegalStateException.class, () -> new SAMLAssertion(responseAttributes(attributes(null))));
        assertThrows(IllegalStateException.class, () -> new SAMLAssertion(responseAttributes(attributes("high"))));

        Map withoutSessionIndex = responseAttributes(attributes("15"));
        withoutSessionIndex.put("SessionIndex", "");
        assertThrows(SAML2Exception.class, () -> new SAMLAssertion(withoutSessionIndex));

        Map withoutNameId = responseAttributes(attributes("15"));
        withoutNameId.remove("NameID");
        assertThrows(SAML2Exception.class, () -> new SAMLAssertion(withoutNameId));
    }

    @Test
    void ssoSessionInfoSeparatesCustomAttributesFromStandardOnes() throws Exception {
        Map<String, Object> attributes = attributes("15");
        attributes.put("Email", Collections.singleton("ada@example.org"));
        attributes.put("Department", Collections.singleton("Analytics"));

        SSOSessionInfo info = new SAMLAssertion(responseAttributes(attributes)).createSsoSessionInfo();

        assertEquals(15, info.getAuthLevel());
        assertEquals("ada@example.org", info.getEmail());
        assertEquals("token-1", info.getSsoToken());
        assertEquals("s-1", info.getSamlSessionIndex());
        assertEquals("name-1", info.getSamlNameId());
        assertEquals(Collections.singletonMap("Department", "Analytics"), info.getCustomSsoSessionAttributes());
    }

    private static Map<String, Object> attributes(String authLevel) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("SSOToken", Collections.singleton("token-1"));
        if (authLevel != null) {
            attributes.put("AuthLevel", Collections.singleton(authLevel));
        }
        return attributes;
    }

    private static Map responseAttributes(Map<String, Object> attributeMap) {
        AuthnStatement statement = mock(AuthnStatement.class);
        when(statement.getAuthnInstant()).thenReturn(new Date());
        Assertion assertion = mock(Assertion.class);
        when(assertion.getAuthnStatements()).thenReturn(Collections.singletonList(statement));
        NameID nameId = mock(NameID.class);
        when(nameId.getValue()).thenReturn("name-1");

        Map map = new HashMap();
        map.put("Response", mock(Response.class));
        map.put("Assertion", assertion);
        map.put("NameID", nameId);
        map.put("SessionIndex", "s-1");
        map.put("attributeMap", attributeMap);
        return map;
    }
}
