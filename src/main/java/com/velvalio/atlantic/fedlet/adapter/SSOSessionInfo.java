package com.velvalio.atlantic.fedlet.adapter;

import com.velvalio.atlantic.fedlet.saml.HLSSOSessionAttributeName;
import com.velvalio.atlantic.fedlet.saml.SAMLAssertionAttributes;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Encapsulates the provided SSO session information passed via the SAML SSO token from the identity provider.
 */
public class SSOSessionInfo implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 6845500218712838924L;

    /**
     * Authentication level of this SSO session.
     */
    private final int authLevel;
    /**
     * Full SSO token returned by the Identity provider with this response.
     */
    private final String ssoToken;
    /**
     * SAML "sessionIndex" parameter of the AuthnStatement element in the SAML assertion.
     * Is needed for the logout SAML request.
     */
    private final String samlSessionIndex;

    /**
     * SAML "nameidentifier" parameter in the SAML assertion.
     * Is needed for the logout SAML request.
     */
    private final String samlNameId;

    /**
     * The time when the SSO session was created via an SSO token.
     */
    private final Date authenticationDate;

    /**
     * Helper property containing the name/value pairs that are provided in the SAML assertions
     * AttributeStatement element, indexed by their name.
     * Contains all attributes, including the standard ones.
     */
    private final SAMLAssertionAttributes ssoAttributes;

    /**
     * This is the authentication date of the SSO session, formatted
     * according to the local settings.
     */
    private final String formattedAuthenticationDate;


    /**
     * ssoAttributes is dereferenced first and must be non-null. authenticationDate must be
     * non-null too, since SimpleDateFormat.format throws NullPointerException on null. The SSO
     * token comes from the attributes, not from a parameter.
     */
    public SSOSessionInfo(int authLevel, Date authenticationDate, String samlSessionIndex, String samlNameId, SAMLAssertionAttributes ssoAttributes) {
        this.ssoToken = ssoAttributes.get(HLSSOSessionAttributeName.SSO_TOKEN);
        // Without a token no instance is ever built, so getSsoToken never returns null.
        if (ssoToken == null) {
            throw new IllegalArgumentException("Missing ssoToken session attribute.");
        }
        this.ssoAttributes = ssoAttributes;
        this.authenticationDate = authenticationDate;
        // Formatted once with the default pattern and locale of the JVM; toString reuses this text
        // rather than formatting again.
        this.formattedAuthenticationDate = new SimpleDateFormat().format(authenticationDate);
        this.authLevel = authLevel;
        this.samlSessionIndex = samlSessionIndex;
        this.samlNameId = samlNameId;
    }

    /**
     * Gets the authLevel defining the depth of user authentication.
     * 
     * @return The authentication level of this SSO session.
     */
    public int getAuthLevel() {
        return authLevel;
    }

    /**
     * Gets the date when this SSO session was initially authenticated.
     */
    public Date getAuthenticationDate() {
        return authenticationDate;
    }

    /**
     * These getters read the assertion attributes on each call; no value is copied into a field.
     */
    public String getEmail() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.EMAIL);
    }

    public String getHmgUserId() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.HMG_USER_ID);
    }

    /**
     * Full SSO token, as retrieved from the identity provider.
     * 
     * @return The SSO token.
     */
    public String getSsoToken() {
        return ssoToken;
    }

    public String getHssiUserId() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.HUID);
    }

    public String getFirstName() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.FIRST_NAME);
    }

    public String getLastName() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.LAST_NAME);
    }

    public String getSalutation() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.SALUTATION);
    }

    public String getTitle() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.TITLE);
    }

    public String getUserType() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.USER_TYPE);
    }

    public String getAnonymousUserId() {
        return this.ssoAttributes.get(HLSSOSessionAttributeName.ANONYMOUS_USERID);
    }

    /**
     * Gets the value for the "sessionIndex" parameter that needs to be provided in the
     * request to perform single logout with the provider.
     * 
     * @return The sessionIndex parameter of the SAML assertion, needed to send the logout request.
     */
    public String getSamlSessionIndex() {
        return samlSessionIndex;
    }

    /**
     * Gets the value for the "nameIdentifier" parameter that needs to be provided in the
     * request to perform single logout with the provider.
     *
     * @return The nameId parameter of the SAML assertion, needed to send the logout request.
     */
    public String getSamlNameId() {
        return samlNameId;
    }

    /**
     * Custom SSO session attributes, in addition to the standard ones exposed by the getters above.
     * @return The session attributes besides the standard ones.
     */
    public Map<String,String> getCustomSsoSessionAttributes() {
        // The standard names are removed from this map, so callers see only attributes that have
        // no dedicated getter. The map is built again on every call.
        final Map<String, String> ssoAttributeMap = this.ssoAttributes.createSimpleStringMap();
        // remove standard session attributes because those are found above.
        ssoAttributeMap.keySet().removeAll(HLSSOSessionAttributeName.stringValues());
        return ssoAttributeMap;
    }

    @Override
    public String toString() {
        // Rebuilds the custom attribute map on each call and includes the SSO token and personal
        // attributes in the resulting text.
        return "SSOSessionInfo{" +
          "authLevel=" + authLevel +
          ", ssoToken='" + ssoToken + '\'' +
          ", samlSessionIndex='" + samlSessionIndex + '\'' +
          ", samlNameId='" + samlNameId + '\'' +
          ", authenticationDate='" + formattedAuthenticationDate + '\'' +
          ", hmgUserId='" + getHmgUserId() + '\'' +
          ", hssiUserId='" + getHssiUserId() + '\'' +
          ", email='" + getEmail() + '\'' +
          ", salutation='" + getSalutation() + '\'' +
          ", title='" + getTitle() + '\'' +
          ", firstName='" + getFirstName() + '\'' +
          ", lastName='" + getLastName() + '\'' +
          ", anonymousUserId='" + getAnonymousUserId() + '\'' +
          ", userType='" + getUserType() + '\'' +
          ", customSsoSessionAttributes=" + getCustomSsoSessionAttributes() +
          '}';
    }

}
