/*
 * Checks AutoProxy's choice of redirect target by opening plain loopback ServerSockets on the two
 * configured ports, so that a port with a listener counts as a reachable server and a port without
 * one counts as down. Each test opens its own listeners through listen, and closeServers releases
 * them after every test so the fixed ports are free for the next one.
 */
package com.galvedor.auth.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/**
 * Runs against the shipped proxyConfig.xml: main server on localhost:8081, back server on localhost:8082.
 */
public class AutoProxyTest {

	private static final String MAIN = "http://localhost:8081/auth/";
	private static final String BACK = "http://localhost:8082/auth/";
	/**
	 * Query suffix expected on login and logout redirects, which take no caller-supplied part.
	 */
	private static final String RETURN = "returnUrl=http://localhost:8080/";

	/**
	 * Mocked response: tests check only which sendRedirect call it received, or that it received
	 * none.
	 */
	private final HttpServletResponse res = mock(HttpServletResponse.class);
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

	private void listen(int port) throws IOException {
		// A backlog of 50 lets connections queue without accept being called, so a probe can
		// connect while the test thread is busy; binding to loopback matches the localhost URLs.
		servers.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	@After
	public void closeServers() throws IOException {
		for(ServerSocket server : servers){
			server.close();
		}
	}

	@Test
	public void loginGoesToMainServer() throws Exception {
		listen(8081);
		listen(8082);
		AutoProxy.doProxy(1, res, null);
		verify(res).sendRedirect(MAIN + "front?action=login&" + RETURN);
	}

	@Test
	public void pangzhengJoinsPartsWithAmpersand() throws Exception {
		listen(8081);
		listen(8082);
		// The '::' separator is turned into '&', so sn=42::returnUrl=... becomes
		// sn=42&returnUrl=... after the pangzheng path.
		AutoProxy.doProxy(2, res, "sn=42::returnUrl=http://localhost:8080/done");
		verify(res).sendRedirect(MAIN + "pangzheng?sn=42&returnUrl=http://localhost:8080/done");
	}

	@Test
	public void logoutGoesToMainServer() throws Exception {
		listen(8081);
		listen(8082);
		AutoProxy.doProxy(3, res, null);
		verify(res).sendRedirect(MAIN + "front?action=logout&" + RETURN);
	}

	@Test
	public void unreachableMainFallsBackToBackServer() throws Exception {
		listen(8082);
		AutoProxy.doProxy(1, res, null);
		verify(res).sendRedirect(BACK + "front?action=login&" + RETURN);
		// a failing redirect to the main server falls back too, and closes the main probe
		listen(8081);
		HttpServletResponse failing = mock(HttpServletResponse.class);
		// The first call (to the main server) throws and the second (to the back server) succeeds,
		// so the redirect succeeds only if the exception path retries with BACK.
		doThrow(IOException.class).doNothing().when(failing).sendRedirect(anyString());
		AutoProxy.doProxy(1, failing, null);
		verify(failing).sendRedirect(BACK + "front?action=login&" + RETURN);
		// servers.get(1) is the 8081 listener, opened after 8082; reading -1 from the queued probe
		// shows AutoProxy closed it, and the one-second timeout turns a socket left open into a
		// failure instead of a hang.
		try(Socket probe = servers.get(1).accept()){
			probe.setSoTimeout(1000);
			assertEquals(-1, probe.getInputStream().read());
		}
	}

	@Test
	public void errors() throws Exception {
		// No listeners exist yet, so both servers are down; only the message prefix is checked.
		Exception e = assertThrows(Exception.class, () -> AutoProxy.doProxy(1, res, null));
		assertTrue(e.getMessage().startsWith("认证服务主、备选服务器均无法访问"));
		// With the main server up, the next failures come from the arguments: no pangzheng part
		// for switcher 2, and the unknown switcher 4.
		listen(8081);
		assertThrows(IllegalArgumentException.class, () -> AutoProxy.doProxy(2, res, null));
		assertThrows(IllegalArgumentException.class, () -> AutoProxy.doProxy(4, res, null));
		Path config = Paths.get(AutoProxy.class.getClassLoader().getResource("proxyConfig.xml").toURI());
		byte[] original = Files.readAllBytes(config);
		// Strips the timeout element from the classpath copy of the config; '.*' does not cross
		// line breaks, so this relies on the element being on one line.
		Files.write(config, new String(original, UTF_8).replaceAll("<timeout>.*</timeout>", "").getBytes(UTF_8));
		try{
			e = assertThrows(Exception.class, () -> AutoProxy.doProxy(1, res, null));
			assertTrue(e.getMessage().startsWith("无法得到timeout配置信息"));
		}finally{
			// Restores the file even when an assertion fails, so later tests read the intact
			// config.
			Files.write(config, original);
		}
		// None of the failing calls may have touched the response.
		verifyNoInteractions(res);
	}

}
