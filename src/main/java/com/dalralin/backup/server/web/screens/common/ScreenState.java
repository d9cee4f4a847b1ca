package com.dalralin.backup.server.web.screens.common;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebRequest;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.velocity.context.Context;

/**
 * The base of the web screens: the request being served and what the screen
 * reads from it (parameters, the user's kept values, the errors) and fills
 * for its template. The front controller keeps one instance per screen and
 * recycles it after each request.
 */
public abstract class ScreenState {

	/** Opaque counters and flags that the code reads; they stay 0 unless set. */
	public static int flagCounter;
	public static int counter;
	public static int instanceCount;
	public static int incrementalCount;
	public static int triggerCount;

	protected BackupRequest request;
	protected User currentUser;
	protected Parameters params;
	protected Parameters preferences;
	protected Errortable errors;
	protected Context templateValues;
	protected String pageType;
	protected String title;

	/**
	 * @return the name the screen is requested by
	 */
	public abstract String getName();

	public String getPageType() {
		return pageType;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Serves a request passed on by the front controller.
	 */
	public void handle(WebRequest request) throws WebException {
		process((BackupRequest) request);
	}

	protected void process(BackupRequest request) throws WebException, InvalidUserException {
		loadScreen(request);
	}

	/**
	 * Takes the request's user, parameters, errors and template context; a request
	 * without a logged-in user is refused.
	 */
	public void initFromRequest(BackupRequest request) throws WebException, InvalidUserException {
		this.request = request;
		this.currentUser = request.getUser();
		if (currentUser == null) {
			throw new InvalidUserException("Not logged in.");
		}
		this.params = request.getParameters();
		this.preferences = currentUser.getSessionParams();
		this.errors = request.getErrors();
		this.templateValues = request.getContext();
	}

	/**
	 * Fills the screen's template for the request.
	 */
	public void loadScreen(BackupRequest request) throws WebException, InvalidUserException {
		initFromRequest(request);
	}

	/**
	 * Forgets the last request.
	 */
	public void recycle() throws Exception {
		this.request = null;
		this.currentUser = null;
		this.params = null;
		this.preferences = null;
		this.errors = null;
		this.templateValues = null;
		this.pageType = null;
	}
}
