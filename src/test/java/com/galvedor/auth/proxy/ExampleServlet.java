/*
 * Shows AutoProxy behind a servlet: doGet passes the switcher and pangzhengURL query parameters
 * straight to doProxy, and main runs it in an embedded Jetty server on localhost:8080. Any
 * exception, from parsing or from AutoProxy, becomes a 500 plain-text reply carrying the exception
 * message.
 */
package com.galvedor.auth.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: a servlet that hands each request to AutoProxy, served on http://localhost:8080/
 * Call it as /?switcher=1, /?switcher=2&amp;pangzhengURL=a=1::b=2 or /?switcher=3
 */
public class ExampleServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			// A missing or non-numeric switcher makes parseInt throw before AutoProxy runs, which
			// lands in the catch below.
			AutoProxy.doProxy(Integer.parseInt(req.getParameter("switcher")), res, req.getParameter("pangzhengURL"));
		} catch (Exception e) {
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			res.setContentType("text/plain;charset=UTF-8");
			res.getWriter().println(e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ExampleServlet.class, "/");
		server.setHandler(context);
		server.start();
		// Blocks the main thread until the server stops.
		server.join();
	}

}
