package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;

/**
 * Interface for reading Fedlet configuration from various sources. 
 */
public interface FedletConfigurationSource {

	/**
	 * The name of this specific Fedlet configuration, if multiple configurations are supported.
	 * If this mechanism is not needed, then this method can return <code>null</code>.
	 */
	String getConfigName();


	/**
	 * The directory where the Fedlet's configuration is read from.
	 */
	String getFedletConfigDir();

	
	/**
	 * A URL which is used when a SAML transaction fails.
	 */
	String getSAMLErrorUrl();

	
	/**
	 * Creates a {@link UserSessionAdapter}.
	 */
	UserSessionAdapter getUserSessionAdapter();

	
	/**
	 * Creates a {@link SessionStoreAdapter}.
	 */
    public SessionStoreAdapter getSessionStoreAdapter();

    
}
