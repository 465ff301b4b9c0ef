package com.velvalio.atlantic.fedlet.servlet;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AppendContextNameFedletConfigurationSource extends ContextInitParamsFedletConfigurationSource {
	
	Logger logger = LoggerFactory.getLogger(getClass());

	public AppendContextNameFedletConfigurationSource(ServletContext context) {
		super(context);
	}

	/**
	 * Obtains the fedlet configuration base directory and appends
	 * a sub-directory according to the configuration name derived from the servlet context path. 
	 * See {@link #getConfigName()}.
	 * 
	 * @return Fedlet config dir, including configuration sub-directory, if any
	 */
	@Override
	public String getFedletConfigDir() {
		// The base dir comes from the context param, the system property, or the default, in the
		// order the resolver applies.
		String fedletBaseConfigDir = new FedletConfigDirResolver(servletContext).fromContextParamSystemPropertyOrDefault();
		String subDirectoryName = getConfigName();
		return appendSubdirectoryToBaseDir(fedletBaseConfigDir, subDirectoryName);
	}


	/**
	 * Tries to determine the fedlet configuration (sub-directory) name from servlet context path.
	 * It is assumed that the context path is of the format: <code>/ConfigName</code>.
	 * 
	 * @return Configuration name derived from servlet context path, or 'default' if the fedlet instance
	 * is deployed at the root context.
	 */
	@Override
	public String getConfigName() {
		String configName = servletContext.getContextPath();
		if ( configName.isEmpty() ) {
			configName = "default";
		}
		else {
			// Drops the leading slash: "/myapp" gives "myapp", and "/a/b" gives "a/b". The root
			// context path is "", which becomes "default".
			configName = configName.substring(1, configName.length());
		}
		logger.info("Determined the following fedlet configuration name from the servlet context path that this fedlet instance is deployed at ('default' if it is deployed in the root context): '{}'.", configName);
		return configName;
	}
	
	
	private String appendSubdirectoryToBaseDir(String fedletConfigurationDir,
			String subdirectoryName) {
		if (subdirectoryName != null && !subdirectoryName.isEmpty()) {			
			// This avoids a doubled sub-directory. For example, base "/etc/fedlet/myapp" with name
			// "myapp" stays unchanged instead of becoming ".../myapp/myapp".
			if (new File(fedletConfigurationDir).getAbsolutePath().endsWith(File.separator + subdirectoryName)) {
				logger.warn("The fedlet config dir ({}) already ends with the subdirectory ({}), not appending it again.", fedletConfigurationDir, subdirectoryName);
			}
			else {
				fedletConfigurationDir = fedletConfigurationDir	+ File.separator + subdirectoryName;
				logger.info("The subdirectory '{}' is appended resulting in the fedlet configuration directory: '{}'.", subdirectoryName, new File(fedletConfigurationDir).getAbsolutePath());
			}
		} else {
			logger.info("No separate configuration sub-directory is setup for this fedlet instance, using the configured base-directory '{}'.", fedletConfigurationDir);
		}
		return fedletConfigurationDir;
	}
}
