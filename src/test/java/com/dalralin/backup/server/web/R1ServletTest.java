package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.download.ArchiveDownloadPage;
import com.dalralin.util.web.ServletRequests;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebRedirect;
import com.dalralin.util.web.WebRequest;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the running web server (WebServerFixture, on 127.0.0.1)
 * reach the front controller, which hands them to the screen they name.
 */
public class R1ServletTest {

	private static WebServerFixture server;

	/** Writes the value of its parameter back. */
	public static class EchoScreen implements ScreenHandler {
		@Override
		public void handle(WebRequest request) throws WebException {
			try {
				request.getResponse().getWriter().print("echo:" + request.getParameters().getString("value"));
			} catch (IOException e) {
				throw new WebException(e);
			}
			request.setFinished(true);
		}
	}

	/** Sends the browser on. */
	public static class RedirectScreen implements ScreenHandler {
		@Override
		public void handle(WebRequest request) {
			request.setRedirect(new WebRedirect("/elsewhere"));
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		R1Servlet.register("echo", EchoScreen.class);
		R1Servlet.register("redirect", RedirectScreen.class);
		server = new WebServerFixture();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	public void requestReachesTheScreenItNames() throws Exception {
		HttpURLConnection c = get("/?screen=echo&value=42");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertEquals("echo:42", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		c = get("/echo?value=7");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertEquals("echo:7", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void screenWithoutLoggedInUserIsRefused() throws Exception {
		// the first-commit screens (their names are blank) refuse a request without a logged-in user
		assertEquals(403, get("/?screen=").getResponseCode());
	}

	@Test
	public void unknownScreenIsNotFound() throws Exception {
		assertEquals(404, get("/?screen=nosuchscreen").getResponseCode());
	}

	@Test
	public void redirectOfTheScreenIsSent() throws Exception {
		HttpURLConnection c = get("/?screen=redirect");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/elsewhere"));
	}

	@Test
	public void errorsOfAScreenWithoutFormAreSentAsBadRequest() throws Exception {
		// the archive download's second step stops at the missing host (before the database)
		User user = new User("admin", "pw", "admin@127.0.0.1", true, true, true, false, true, true);
		BackupRequest first = new BackupRequest(ServletRequests.withParameters(new HashMap<String, String[]>()), null, user);
		new ArchiveDownloadPage().handle(first);
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put(Transaction.ID_PARAM, new String[] { (String) first.getContext().get(Transaction.ID_PARAM) });
		final int[] status = { 200 };
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendError")) {
						status[0] = (Integer) args[0];
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		BackupRequest second = new BackupRequest(ServletRequests.withParameters(params), resp, user);
		new ArchiveDownloadPage().handle(second);
		new R1Servlet().send(second, resp);
		assertEquals(400, status[0]);
	}
}
