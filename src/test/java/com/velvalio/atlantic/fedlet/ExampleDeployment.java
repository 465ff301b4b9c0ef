package com.velvalio.atlantic.fedlet;

import idp.IdentityProviderStandIn;

import java.nio.file.Paths;

import javax.servlet.Servlet;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The running deployment as the README starts it: the identity provider stand-in of stubs/ and the example web
 * application of src/example in Jetty on http://localhost:8080, once per test JVM.
 */
public final class ExampleDeployment {

    public static final String SP = "http://localhost:8080";

    private static Server server;

    private ExampleDeployment() {
    }

    /** Starts both, with an application servlet of the test at /caller. */
    public static synchronized void start(Class<? extends Servlet> caller) throws Exception {
        if (server != null) {
            return;
        }
        new IdentityProviderStandIn(Paths.get("src/example/fedlet"), Paths.get("stubs/idp")).start();
        WebAppContext webapp = new WebAppContext("src/example/webapp", "/");
        webapp.setParentLoaderPriority(true);
        // the library's classes are on the test classpath; scan them for @WebServlet as a container scans WEB-INF/classes
        webapp.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/target/classes/?");
        webapp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(), new AnnotationConfiguration()});
        webapp.addServlet(caller, "/caller");
        server = new Server(8080);
        server.setHandler(webapp);
        server.start();
        if (!webapp.isAvailable()) {
            throw new IllegalStateException("The example web application did not start.", webapp.getUnavailableException());
        }
    }
}
