package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.DefaultSessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets configuration values from ServletContext init parameters which are either configured in the
 * {@literal web.xml} or gathered in a ServletContext listener.
 */
public class ContextInitParamsFedletConfigurationSource implements FedletConfigurationSource {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected final ServletContext servletContext;

	public ContextInitParamsFedletConfigurationSource(ServletContext context) {
		super();
		this.servletContext = context;
	}

	/**
	 * Gets the fedlet configuration directory name from either a ServletContext init parameter, the system property
	 * or the default directory in the user home.
	 */
	@Override
	public String getFedletConfigDir() {
		// Resolved and verified again on each call. Throws IllegalStateException if the directory
		// is missing, unreadable or empty.
		String fedletConfigDir = new FedletConfigDirResolver(servletContext).fromContextParamSystemPropertyOrDefault();
		logger.info("Using the fedlet configuration directory '{}'.", new File(fedletConfigDir).getAbsolutePath());
		return fedletConfigDir;
	}

	/**
	 * Null is allowed by the interface when only one configuration is used.
	 */
	@Override
	public String getConfigName() {
		// no config name needed, cause the ContextInitParamsFedletConfigurationSource reads the config from its
		// "default" locations
		return null;
	}

	@Override
	public String getSAMLErrorUrl() {
		// Null when the init parameter is not set.
		return servletContext.getInitParameter("fedlet.saml2.error.url");
	}

	/**
	 * Gets the required ServletContext init parameter with the name 'UserSessionAdapterClass' which specifies a class
	 * that implements the {@link UserSessionAdapter} interface.
	 */
	@Override
	public UserSessionAdapter getUserSessionAdapter() {
		// Unlike the session store adapter there is no default. A missing parameter fails here,
		// and an empty value fails below in Class.forName.
		String userSessionAdapterClass = servletContext.getInitParameter("UserSessionAdapterClass");
		if (userSessionAdapterClass == null) {
			throw new IllegalStateException(
					"The servlet " + this.getClass().getName() + " misses the required "
							+ "ServletContext init parameter 'UserSessionAdapterClass'. "
							+ "Please configure it in web.xml");
		}

		try {
			// A new instance is created on every call. The class needs a public no-argument
			// constructor and must be visible to the class loader of this class. A class that does
			// not implement UserSessionAdapter fails with a ClassCastException, which is wrapped
			// as well.
			return (UserSessionAdapter) Class.forName(userSessionAdapterClass).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(
					"You configured a custom implementation class for the UserSessionAdapter interface in web.xml, but this class is not instantiable: "
							+ userSessionAdapterClass, e);
		}
	}

	/**
	 * Creates a {@link SessionStoreAdapter} object. If the ServletContext parameter 'SessionStoreAdapterClass' is
	 * configured, then this class is created. If the parameter is not configured, then
	 * {@link DefaultSessionStoreAdapter} is created and returned.
	 */
	@Override
	public SessionStoreAdapter getSessionStoreAdapter() {
		String sessionStoreAdapterClass = servletContext.getInitParameter("SessionStoreAdapterClass");
		// An empty value counts as unset and selects the default adapter.
		if (sessionStoreAdapterClass != null && !sessionStoreAdapterClass.isEmpty()) {
			try {
				return (SessionStoreAdapter) Class.forName(sessionStoreAdapterClass).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(
						"You configured a custom implementation class for the SessionStoreAdapter interface in web.xml, but this class is not instantiable: "
								+ sessionStoreAdapterClass, e);
			}
		} else {
			return new DefaultSessionStoreAdapter();
		}
	}
}
