package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;

/**
 * The front controller of the web UI. It takes the logged-in user from the
 * HTTP session (logging one in when the request carries a user name and
 * password), picks the screen the request names, lets it serve a
 * {@link BackupRequest}, and then sends what the screen asked for: nothing
 * more when it wrote the response itself, a redirect, a view, or its Velocity
 * template (for a {@link ScreenState} screen, the one its page type names)
 * merged with the request's context; a screen that stopped at errors of the
 * request with no form to show them in gets them sent as a bad request.
 */
public class R1Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(R1Servlet.class.getName());

	/** The request parameter that names the screen; else the path after the servlet's names it. */
	public static final String SCREEN_PARAM = "screen";
	/** The request parameters that log a user in. */
	public static final String USERNAME_PARAM = "username";
	public static final String PASSWORD_PARAM = "password";
	/** The session attribute that holds the logged-in user. */
	public static final String USER_ATTRIBUTE = User.class.getName();

	private static final Map<String, Class<? extends ScreenHandler>> screens = new LinkedHashMap<String, Class<? extends ScreenHandler>>();

	static {
		register(com.dalralin.backup.server.web.download.ArchiveDownloadPage.pageName,
				com.dalralin.backup.server.web.download.ArchiveDownloadPage.class);
		register(com.dalralin.backup.server.web.download.ArchiveDownloadPageBase.pageName,
				com.dalralin.backup.server.web.download.ArchiveDownloadPageBase.class);
		register(com.dalralin.backup.server.web.screens.SupportBundleScreen.screenName,
				com.dalralin.backup.server.web.screens.SupportBundleScreen.class);
		register(com.dalralin.backup.server.web.taskrun.TaskRunScreen.screenName,
				com.dalralin.backup.server.web.taskrun.TaskRunScreen.class);
	}

	/**
	 * Makes a screen reachable under its name.
	 */
	public static void register(String name, Class<? extends ScreenHandler> screen) {
		synchronized (screens) {
			screens.put(name, screen);
		}
	}

	/**
	 * @return the screen of that name, or null
	 */
	public static Class<? extends ScreenHandler> getScreen(String name) {
		synchronized (screens) {
			return screens.get(name);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String name = req.getParameter(SCREEN_PARAM);
		if (name == null) {
			String path = req.getPathInfo();
			name = path == null ? "" : path.replaceFirst("^/", "");
		}
		Class<? extends ScreenHandler> screenClass = getScreen(name);
		if (screenClass == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		BackupRequest request = new BackupRequest(req, resp, getUser(req));
		request.setPageName(name);
		ScreenHandler screen;
		try {
			screen = screenClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		try {
			screen.handle(request);
		} catch (WebDisplayErrorException e) {
			// the errors to show are in the request's error table
			request.setDisplayError(true);
		} catch (InvalidUserException e) {
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage());
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (WebException e) {
			log.error(e.getMessage(), e);
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}
		if (request.getTemplate() == null && screen instanceof ScreenState) {
			// a screen of the ScreenState kind is rendered with the template its page type names
			request.setTemplate(((ScreenState) screen).getPageType());
		}
		send(request, resp);
	}

	/**
	 * The user of the session; a request with a user name and password logs that user in first.
	 */
	protected User getUser(HttpServletRequest req) {
		HttpSession session = req.getSession(true);
		String username = req.getParameter(USERNAME_PARAM);
		String password = req.getParameter(PASSWORD_PARAM);
		if (username != null && password != null) {
			session.removeAttribute(USER_ATTRIBUTE);
			try {
				User user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
				if (user.authorize(password)) {
					// a new session at login, so an id known before it doesn't carry the login
					session.invalidate();
					session = req.getSession(true);
					session.setAttribute(USER_ATTRIBUTE, user);
				}
			} catch (OMNotFoundException e) {
				// no such user: not logged in
			} catch (OMException e) {
				log.error(e.getMessage(), e);
			} catch (ServerException e) {
				log.error(e.getMessage(), e);
			}
		}
		return (User) session.getAttribute(USER_ATTRIBUTE);
	}

	/**
	 * Sends what the screen left to send.
	 */
	protected void send(BackupRequest request, HttpServletResponse resp) throws IOException, ServletException {
		if (request.isFinished() || resp.isCommitted()) {
			return;
		}
		if (request.isDisplayError() && request.getTemplate() == null && request.getView() == null) {
			// the screen stopped at errors of the request and has no form to show them in
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, StringUtils.join(request.getErrors().values().iterator(), " "));
			return;
		}
		if (!request.isRender()) {
			return;
		}
		if (request.getRedirect() != null) {
			resp.sendRedirect(request.getRedirect().getLocation());
			return;
		}
		try {
			if (request.getView() != null) {
				request.getView().render(request);
				return;
			}
			if (request.getTemplate() != null) {
				resp.setContentType("text/html; charset=" + WebServerManager.defaultCharset);
				Writer writer = resp.getWriter();
				Velocity.mergeTemplate(request.getTemplate(), WebServerManager.defaultCharset, request.getContext(), writer);
				writer.flush();
			}
		} catch (WebException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
