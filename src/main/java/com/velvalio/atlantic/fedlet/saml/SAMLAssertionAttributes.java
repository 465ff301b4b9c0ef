/*
 * Wraps the raw attribute map of a SAML response, where a value may be a single String or a Set of
 * values, and reads it as single strings. get takes the first element a Set's iterator yields, and
 * createSimpleStringMap applies the same rule to every String key to build a plain map, which
 * toString prints.
 */
package com.velvalio.atlantic.fedlet.saml;

import com.sun.identity.saml2.common.SAML2Exception;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of attributes contained in a SAML assertion.
 * The raw attributes are kept in a map, as provided in the SAML response.
 */
public class SAMLAssertionAttributes implements Serializable {

    private static final long serialVersionUID = 5167118885170657009L;

    /**
     * Held as given rather than copied, so later changes to the map by its owner show through
     * every read.
     */
    private final Map assertionAttributeMap;

    public SAMLAssertionAttributes(Map assertionAttributes) throws SAML2Exception {
        if (assertionAttributes == null) {
            throw new SAML2Exception("Missing attributes in the SAML assertion.");
        }
        this.assertionAttributeMap = assertionAttributes;
    }

    public String get(HLSSOSessionAttributeName attrName) {
        return get(attrName.toString());
    }

    /**
     * Returns null for an absent key, an empty Set or a value of any other type; for a Set with
     * several elements the result follows the Set's iteration order, so a HashSet {"a","b"} may
     * yield either.
     */
    public String get(String attrName) {
        Object value = assertionAttributeMap.get(attrName);
        if (value == null) return null;
        if (value instanceof Set) {
            Set setValue = (Set) value;
            if(setValue.isEmpty()) return null;
           return (String)setValue.iterator().next();
        }
        if (value instanceof String) {
            return (String)value;
        }

        return null;
    }

    /**
     * Skips non-String keys, null values, empty Sets and values of other types; unlike get, a Set
     * element is turned into text with toString instead of being cast to String.
     */
    public Map<String, String> createSimpleStringMap() {

        Map<String, String> simplerMap = new HashMap<String, String>();

        for (Object key : assertionAttributeMap.keySet()) {
            if (!(key instanceof String)) continue;

            Object value = assertionAttributeMap.get(key);
            if (value == null) continue;

            if (value instanceof Set) {
                Set valueSet = (Set)assertionAttributeMap.get(key);
                if (!valueSet.isEmpty()) {
                    simplerMap.put((String)key, valueSet.iterator().next().toString());
                }
            } else if (value instanceof String) {
                simplerMap.put((String)key, (String)value);
            }
        }
        return simplerMap;
    }

    @Override
    public String toString() {
        // The result looks like {{AuthLevel=3}}, since HashMap's own toString already adds a pair
        // of braces.
        return "{" + createSimpleStringMap() + '}';
    }
}
