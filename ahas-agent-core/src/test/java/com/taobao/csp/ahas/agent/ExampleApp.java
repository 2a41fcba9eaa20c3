/*
 * Starts an embedded Tomcat on a free port with one servlet that answers "hello" at /hello; get
 * fetches a path from it over HTTP. main prints what the agent tests look for, while
 * ServletContextPluginTest builds an instance directly to inspect its context.
 */
package com.taobao.csp.ahas.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * A small web application: an embedded Tomcat serving "hello" at /hello. Its main prints the filters
 * of its context and the answer of one request, then stays up for the given milliseconds.
 */
public class ExampleApp {

    final Tomcat tomcat = new Tomcat();
    final Context context;

    ExampleApp() throws IOException, LifecycleException {
        tomcat.setBaseDir(Files.createTempDirectory("example-app").toString());
        // Port 0 lets the system choose a port; get reads the real port from the connector.
        tomcat.setPort(0);
        context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("hello");
            }
        });
        context.addServletMappingDecoded("/hello", "hello");
        // Creates the default connector, without which start would open no HTTP port.
        tomcat.getConnector();
        tomcat.start();
    }

    String get(String path) throws IOException {
        InputStream in = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openStream();
        try {
            byte[] body = new byte[64];
            // Does a single read into 64 bytes, so the 5-byte "hello" fits. An empty body reads
            // -1, which Math.max turns into an empty string.
            return new String(body, 0, Math.max(in.read(body), 0), "UTF-8");
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ExampleApp app = new ExampleApp();
        System.out.println("example app filters: " + app.context.getServletContext().getFilterRegistrations().keySet());
        System.out.println("example app answer: " + app.get("/hello"));
        // Prints pts.agentHome as it is set in this JVM, or null when nothing sets it.
        System.out.println("example app agent home: " + System.getProperty("pts.agentHome"));
        Thread.sleep(Long.parseLong(args[0]));
        app.tomcat.stop();
    }
}
