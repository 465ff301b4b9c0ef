package com.velvalio.atlantic.fedlet.servlet;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes and stores the Fedlet configuration like {@link FedletConfigurationServletContextListener},
 * but reads the configuration using the {@link AppendContextNameFedletConfigurationSource}.
 */
public class NamedFedletConfigurationServletContextListener extends FedletConfigurationServletContextListener {

	Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	protected FedletConfigurationSource getFedletConfigurationSource(ServletContext context) {
		// Only the configuration source differs. Creating the FedletConfiguration and storing it
		// as a context attribute stay in the parent listener.
		return new AppendContextNameFedletConfigurationSource(context);
	}

}
