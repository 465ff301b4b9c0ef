/*
 * Builds a snapshot of a successful SAML single sign-on from a map of response values keyed by
 * strings such as "Response", "Assertion", "NameID" and "attributeMap". The constructor reads the
 * protocol objects, entity IDs, name ID, session index and relay state, wraps the user attributes
 * in SAMLAssertionAttributes, parses the AuthLevel attribute and reads the first authentication
 * instant. Any required piece that is absent makes construction fail, so a built object always has
 * a response, assertion, name ID, non-empty session index, attribute map and integer
 * authentication level. createSsoSessionInfo passes the level, date, session index, name ID and
 * attributes on to SSOSessionInfo.
 */
package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.AuthnStatement;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.assertion.Subject;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.Response;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Java Bean to encapsulate all relevant data of a SAML assertion.
 */
public class SAMLAssertion implements Serializable {

    private static final long serialVersionUID = -3215210941291463556L;

    private final Response response;
    private final Assertion assertion;
    private final Subject responseSubject;
    private final String responseIDPentityID;
    private final String responseSPEntityID;

    private final String nameIdFormat;
    private final String nameId;
    private final String sessionIndex;
    private final String relayState;
    private final SAMLAssertionAttributes samlAssertionAttributes;

    private final int authenticationLevel;
    private final Date authenticationDate;

    /**
     * A missing response, assertion or AuthLevel, a non-numeric AuthLevel or an assertion without
     * AuthnStatement throws IllegalStateException, while a missing NameID, an empty session index
     * or an absent attribute map throws the checked SAML2Exception; subject, entity IDs and relay
     * state may stay null.
     */
    public SAMLAssertion(Map samlResponseAttributes) throws SAML2Exception {
        this.response = (Response) samlResponseAttributes.get("Response");
        if (response == null) {
            throw new IllegalStateException("Missing required SAML response.");
        }
        this.assertion = (Assertion)  samlResponseAttributes.get("Assertion");
        if (assertion == null) {
            throw new IllegalStateException("Missing required SAML assertion.");
        }
        this.responseSubject = (Subject) samlResponseAttributes.get("Subject");
        this.responseIDPentityID = ((String) samlResponseAttributes.get("idpEntityID"));
        this.responseSPEntityID = ((String) samlResponseAttributes.get("spEntityID"));

        NameID aNameId = (NameID) samlResponseAttributes.get("NameID");
        if (aNameId == null) throw new SAML2Exception("Missing the required attribute 'nameId' in the SAML assertion.");
        this.nameId = aNameId.getValue();
        this.nameIdFormat = aNameId.getFormat();

        this.sessionIndex = ((String) samlResponseAttributes.get("SessionIndex"));
        // An empty string counts as missing just like null.
        if (sessionIndex == null || sessionIndex.length() == 0)
            throw new SAML2Exception("Missing the required attribute 'sessionIndex' in the SAML assertion.");

        this.relayState = (String) samlResponseAttributes.get("RelayState");


        // Throws SAML2Exception if "attributeMap" is absent, so the AuthLevel lookup below never
        // runs against a null map.
        this.samlAssertionAttributes = new SAMLAssertionAttributes((Map) samlResponseAttributes.get("attributeMap"));

        // When the attribute holds a set, its first value is used, e.g. {"3"} gives "3" and an
        // authentication level of 3.
        String authLevelNumberString = samlAssertionAttributes.get(HLSSOSessionAttributeName.AUTH_LEVEL);
        int authLevel;
        if (authLevelNumberString == null) {
            throw new IllegalStateException("Missing AuthLevel attribute in SAML assertion.");
        }
        try {
            // Integer.parseInt accepts an optional sign but no spaces or decimals, so " 3" or
            // "3.0" end in the IllegalStateException below.
            authLevel = Integer.parseInt(authLevelNumberString);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("AuthLevel attribute in session is not a number.");
        }
        this.authenticationLevel = authLevel;

        // Runs after the attribute checks, so a missing AuthnStatement is only reported once the
        // other required values are present.
        this.authenticationDate = getAuthenticationDate(assertion);
    }

    public Response getResponse() {
        return response;
    }

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * Takes the AuthnInstant of the first AuthnStatement only and ignores any further ones; an
     * empty list throws IllegalStateException.
     */
    private Date getAuthenticationDate(Assertion assertion) {
        List<AuthnStatement> authnStatements = assertion.getAuthnStatements();
        if (authnStatements.isEmpty()) {
            throw new IllegalStateException("Did not find an authentication statement in the SAML assertion.");
        }
        AuthnStatement authnStatement = authnStatements.get(0);
        return authnStatement.getAuthnInstant();
    }

    public Subject getResponseSubject() {
        return responseSubject;
    }

    public String getResponseIDPentityID() {
        return responseIDPentityID;
    }

    public String getResponseSPEntityID() {
        return responseSPEntityID;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getRelayState() {
        return relayState;
    }

    public int getAuthenticationLevel() {
        return authenticationLevel;
    }

    /**
     * Builds a new SSOSessionInfo on each call and hands it this object's own
     * SAMLAssertionAttributes instance.
     */
    public SSOSessionInfo createSsoSessionInfo() {
        return new SSOSessionInfo(authenticationLevel, authenticationDate, sessionIndex, nameId, samlAssertionAttributes);
    }

    /**
     * Shows only level, date and the simplified attributes, leaving out name ID, session index,
     * relay state and the raw response.
     */
    @Override
    public String toString() {
        return "SAMLAssertion{" +
                "authenticationLevel=" + authenticationLevel +
                ", authenticationDate=" + authenticationDate +
                ", assertionAttributes=" + samlAssertionAttributes +
                '}';
    }
}
