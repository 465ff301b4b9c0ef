/*
 * Builds one FedletConfiguration when the web application starts and stores it as a servlet
 * context attribute for later lookup by that name. contextInitialized gets a source from the
 * overridable getFedletConfigurationSource hook, builds the configuration from it, then stores it;
 * any failure is logged and rethrown as IllegalStateException.
 */
package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the {@link ServletContextListener} interface and initializes and stores the Fedlet
 * configuration under the servlet context attribute {@link FedletConfiguration#SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG}.
 */
public class FedletConfigurationServletContextListener implements ServletContextListener {

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext context = sce.getServletContext();

		try {

			FedletConfiguration fedletConfiguration = new FedletConfiguration(getFedletConfigurationSource(context));

			// Reached only if construction succeeded, so a failed load leaves the attribute unset.
			context.setAttribute(FedletConfiguration.SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG, fedletConfiguration);

		} catch (Exception e) {
			logger.error("Error while loading fedlet's configuration: " + e.getMessage(), e);
			// Only the message is passed on; the stack trace is kept in the log entry above.
			throw new IllegalStateException("Error while loading fedlet's configuration: " + e.getMessage());
		}
	}

	/**
	 * Subclasses override this to change where settings come from;
	 * NamedFedletConfigurationServletContextListener returns an
	 * AppendContextNameFedletConfigurationSource.
	 */
	protected FedletConfigurationSource getFedletConfigurationSource(ServletContext context) {
		return new ContextInitParamsFedletConfigurationSource(context);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
