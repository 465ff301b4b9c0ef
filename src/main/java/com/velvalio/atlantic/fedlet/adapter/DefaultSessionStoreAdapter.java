package com.velvalio.atlantic.fedlet.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Default adapter based on the simple servlet API. It accesses the attributes from the
 * (local) session data store, which has the disadvantage that the attributes are
 * local to the current node.
 */
public class DefaultSessionStoreAdapter extends SessionStoreAdapter {

	@Override
	public void setAttribute(HttpServletRequest request, String attributeName, Object value) {
		// The name check runs before the session is touched, so an unknown name throws without
		// ever creating a session.
		verifyIsFedletAttribute(attributeName);
		// getSession() creates a session when none exists, so a set always leaves a session
		// behind.
		request.getSession().setAttribute(attributeName, value);
	}

	@Override
	public Object getAttribute(HttpServletRequest request, String attributeName) {
		verifyIsFedletAttribute(attributeName);
		// getSession(false) keeps a read from creating a session; with no session every name reads
		// as null.
		if(request.getSession(false) == null) {
			// no local session active
			return null;
		} else {
			return request.getSession().getAttribute(attributeName);
		}
	}

	@Override
	public void removeAttribute(HttpServletRequest request, String attributeName) {
		verifyIsFedletAttribute(attributeName);
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(attributeName);
		}
	}

	@Override
	public void invalidateSsoSession(HttpServletRequest request) {
		// delete the local SSO session, if there is one
		if (request.getSession(false) != null) {
			request.getSession().invalidate();
		}
	}


}
