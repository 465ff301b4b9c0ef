package com.velvalio.atlantic.fedlet.servlet;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the fedlet.home directory in this order:
 * <ol>
 * <li>ServletContext init parameter 'com.sun.identity.fedlet.home' which can be configured in the web.xml. This
 * configuration is intended to be used for multi-tenant environments, to use different configurations for different
 * webapps on the same JVM.</li>
 * <li>System property 'com.sun.identity.fedlet.home'. It is only used if the ServletContext init parameter is not
 * set.</li>
 * <li>User home directory. This appends the default directory name 'fedlet' to the user home directory ($HOME in *nix)
 * and uses this as the configuration directory.</li>
 * </ol>
 */
public class FedletConfigDirResolver {

	/** The name of the JVM system property and ServletContext init parameter which supplies the directory where to read the Fedlet client configuration */
	private static final String SYSPROP_AND_INITPARAM_FEDLET_HOME = "com.sun.identity.fedlet.home";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final ServletContext servletContext;

	/**
	 * Creates an instance which resolves the fedlet configuration directory using the provided
	 * ServletContext.
	 */
	public FedletConfigDirResolver(ServletContext context) {
		super();
		this.servletContext = context;
	}

	/**
	 * Gets the configured fedlet configuration directory name from either a ServletContext init parameter
	 * or, if not set, the system property or, else, the default in the user home directory. If neither the
	 * ServletContext init parameter nor the system property is set, the default value is {@code $HOME/fedlet} where
	 * $HOME is the home directory of the process's user.
	 * <p>
	 * Throws an IllegalStateException if the resolved config directory does not exist, is not accessible or is empty.
	 */
	public String fromContextParamSystemPropertyOrDefault() {
		// The context parameter wins over the system property, so each webapp on one JVM can point
		// to its own directory. The user home is used only when neither is set.
		String fedletConfigDir = getFedletConfigDirFromContextParam();
		if (fedletConfigDir == null) {
			fedletConfigDir = getFedletConfigDirFromJVMProperty();
		}
		if (fedletConfigDir == null) {
			fedletConfigDir = getDefaultFedletConfigDirInUserHome();
		}

		// Every source is verified, including the default, so a missing directory surfaces here as
		// an IllegalStateException.
		verifyConfigDirectory(fedletConfigDir);
		
		return fedletConfigDir;
	}

	private void verifyConfigDirectory(String fedletConfigurationDir) {
		File fedletDirectory = new File(fedletConfigurationDir);
		// listFiles() returns null when the path is not a directory or cannot be read, so the null
		// check covers inaccessible directories. A directory with no entries counts as missing
		// configuration.
		if (!fedletDirectory.exists() || !fedletDirectory.isDirectory() || fedletDirectory.listFiles() == null
				|| fedletDirectory.listFiles().length == 0) {
			throw new IllegalStateException("Missing, inaccessible or empty configuration directory, please make sure the following directory exists, can be opened and contains configuration files: " +
					fedletDirectory.getAbsolutePath());
		}
		
		logger.info("Verified that the config directory exists, is accessible and is not empty.");
	}

	/**
	 * Gets the configured fedlet configuration directory from the JVM system property {@link #SYSPROP_AND_INITPARAM_FEDLET_HOME}.
	 * 
	 * @return The system property value without a trailing slash or null, if it does not exist.
	 */
	public String getFedletConfigDirFromJVMProperty() {
		String fedletHomeJVMProperty = System.getProperty(SYSPROP_AND_INITPARAM_FEDLET_HOME);
		if (fedletHomeJVMProperty == null) {
			return null;
		}

		// cut trailing slash
		if (fedletHomeJVMProperty.endsWith("/")) {
			// Only one trailing '/' is removed: '/opt/fedlet/' becomes '/opt/fedlet', while
			// '/opt/fedlet//' becomes '/opt/fedlet/'. A trailing backslash is kept.
			fedletHomeJVMProperty = fedletHomeJVMProperty.substring(0, fedletHomeJVMProperty.length() - 1);
		}

		logger.info("Found the fedlet configuration directory specified in system property '{}': '{}'.",
				SYSPROP_AND_INITPARAM_FEDLET_HOME, new File(fedletHomeJVMProperty).getAbsolutePath());

		return fedletHomeJVMProperty;
	}

	/**
	 * Gets the configured fedlet configuration directory from the ServletContext init parameter
	 * {@link #SYSPROP_AND_INITPARAM_FEDLET_HOME}.
	 * 
	 * @return The init parameter value without a trailing slash or null, if it does not exist.
	 */
	public String getFedletConfigDirFromContextParam() {
		// Relative values are resolved against the working directory of the JVM, as the logged
		// absolute path shows.
		String fedletHomeContextInitParam = servletContext.getInitParameter(SYSPROP_AND_INITPARAM_FEDLET_HOME);
		if (fedletHomeContextInitParam == null) {
			return null;
		}

		// cut trailing slash
		if (fedletHomeContextInitParam.endsWith("/")) {
			fedletHomeContextInitParam = fedletHomeContextInitParam.substring(0,
					fedletHomeContextInitParam.length() - 1);
		}

		logger.info("Found the fedlet configuration base directory specified in context init parameter '{}': '{}'.",
				SYSPROP_AND_INITPARAM_FEDLET_HOME, new File(fedletHomeContextInitParam).getAbsolutePath());

		return fedletHomeContextInitParam;
	}

	/**
	 * Gets the default fedlet configuration directory name in the user's home directory,
	 * concatenating {@code $HOME/fedlet}.
	 */
	public String getDefaultFedletConfigDirInUserHome() {
		// if not set, initialize default directory in user home directory
		String fedletDefaultDirInHome = System.getProperty("user.home") + File.separator + "fedlet";
		// Example: a user.home of '/home/app' on a Unix system gives '/home/app/fedlet'. Existence
		// is checked by the caller, not here.
		logger.info("Fallback to the default fedlet configuration directory in user home: '{}'.",
				new File(fedletDefaultDirInHome).getAbsolutePath());

		return fedletDefaultDirInHome;
	}

}
