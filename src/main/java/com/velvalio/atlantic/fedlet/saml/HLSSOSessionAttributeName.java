/*
 * Maps each constant to the literal attribute key used in the SAML assertion map; toString returns
 * that key, and stringValues gathers every key into a new set.
 */
package com.velvalio.atlantic.fedlet.saml;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides names for attributes stored and added to the SSO session.
 */
public enum HLSSOSessionAttributeName implements Serializable{
    HMG_USER_ID("HMGUSERID"),
    SSO_TOKEN("SSOToken"),
    EMAIL("Email"),
    HUID("huid"),
    SALUTATION("Salutation"),
    TITLE("Title"),
    FIRST_NAME("FirstName"),
    LAST_NAME("LastName"),
    USER_TYPE("UserType"),
    AUTH_LEVEL("AuthLevel"),
    ANONYMOUS_USERID("ANONYMOUS_USERID");

    /**
     * The literal key, such as "AuthLevel" for AUTH_LEVEL, which SAMLAssertionAttributes.get looks
     * up in the assertion map.
     */
    private String value;

    HLSSOSessionAttributeName(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Builds a new HashSet on each call, so callers may change it freely; with eleven distinct
     * keys it always holds eleven strings.
     */
    public static Set<String> stringValues() {
        Set<String> stringValues = new HashSet<String>();
        for (HLSSOSessionAttributeName value : values()) {
            stringValues.add(value.toString());
        }
        return stringValues;
    }
}
