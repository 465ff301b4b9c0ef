package com.velvalio.atlantic.fedlet.adapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Adapter that allows to set or get session attributes from the session data store. The default implementation
 * relies on the HttpSession of the request, but custom implementations can make use of other data stores.
 */
public abstract class SessionStoreAdapter {

    /**
     * Set of supported fedlet-related session attribute names. Only these names may be read, set or removed
     * through this adapter. Names are case-sensitive!
     */
    protected final HashSet<String> fedletSessionAttributeNames = new HashSet<String>(Arrays.asList(
      "fedlet.ssoSessionInfo",
      "fedlet.returnToUrl",
      "fedlet.returnToUrlOnFailingSessioncheck",
      "INTERACTIVE_LOGIN_WAS_DONE",
      "PERM_LOGIN_COOKIE_EVALUATED",
      "PERMANENT_SESSION_WAS_TRANSFERRED",
      "FEDLET_SESSION_CHECK_DONE",
      "LAST_SESSIONCHECK",
      "fedletDisplayMessage"
    ));
    
    /**
     * Saves the attribute to the session store.
     *
     * <br>Triggers an IllegalStateException when this method is used with attribute names that are not known
     * fedlet-related session attribute names, see {@link #fedletSessionAttributeNames}.
     * @param attributeName The name of the attribute. Fedlet-related attribute
     *                      names need to be included in the set of known fedlet-related session attribute names.
     * @param value The value to be set.
     */
    public abstract void setAttribute(HttpServletRequest request, String attributeName, Object value);
    
    /**
     * Gets the attribute with the given attribute from the session store.
     * <br>Returns null if no such attribute could be obtained or if it didn't yet exist.
     * <br>Triggers an IllegalStateException when this method is used with attribute names that are not known
     * fedlet-related session attribute names, see {@link #fedletSessionAttributeNames}.
     * @param attributeName The name of the attribute. Fedlet-related attribute
     *                      names need to be included in the set of known fedlet-related session attribute names.
     * @return The value of the attribute, or null if it didn't exist or couldn't be retrieved.
     */
    public abstract Object getAttribute(HttpServletRequest request, String attributeName);

    /**
     * Removes the attribute with the given name from the user session, if it exists.
     * <br>Triggers an IllegalStateException when this method is used with attribute names that are not known
     * fedlet-related session attribute names, see {@link #fedletSessionAttributeNames}.
     * @param attributeName The name of the attribute. Fedlet-related attribute
     *                      names need to be included in the set of known fedlet-related session attribute names.
     */
    public abstract void removeAttribute(HttpServletRequest request, String attributeName);

    /**
     * Invalidates the local SSO and application functionality, usually by invalidating
     * the local Java session.
     */
    public abstract void invalidateSsoSession(HttpServletRequest request);

    /**
     * Gets a mapping from the attribute name to the stored value for all existing session attributes related
     * to fedlet function. 
     * @return A map of all known and set fedlet-related attributes, with the attribute names as keys. An empty
     * map if there are no such known attributes.
     */
    public Map<String, Object> getSessionAttributes(HttpServletRequest request) {
        HashMap<String, Object> sessionAttributes = new HashMap<String, Object>();
        // Only whitelisted names are visited; values stored under any other name never appear. The
        // result has no defined order.
        for(String sessionAttributeName : fedletSessionAttributeNames) {
            // Null values are skipped, so the map never holds a null value, and a store with none
            // of the names yields an empty map. getAttribute runs twice for each present name.
            if (getAttribute(request, sessionAttributeName) != null) {
                sessionAttributes.put(sessionAttributeName, getAttribute(request, sessionAttributeName));
            }
        }
        return sessionAttributes;
    }

    /**
     * Verifies that the attribute name which is to be read, set or removed from the user session is
     * configured as a fedlet-related session attribute name.
     * @param attributeName The attribute name to verify.
     */
    protected void verifyIsFedletAttribute(String attributeName) {
        // Exact, case-sensitive match. A null name is not in the set and also throws. A new fedlet
        // attribute must be added to the set first, or every read, write and removal of it fails.
        if (!fedletSessionAttributeNames.contains(attributeName)) {
            // The message lists the whole whitelist so a misspelled name can be spotted against
            // it.
            throw new IllegalStateException("Trying to get or set the attribute name " + attributeName + " from the session," +
                    " but it is not contained in the set of supported fedlet attribute names: "
                    + fedletSessionAttributeNames);
        }
    }

}
