package com.dalralin.util.web;

import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * One request to the web UI as the front controller hands it to a screen:
 * its parameters, the errors found, the template context, and what is to be
 * sent back (a template, a redirect, a view, or nothing when the screen wrote
 * the response itself).
 */
public class WebRequest {

	private final HttpServletRequest servletRequest;
	private final HttpServletResponse response;
	private final WebUser user;
	private final Parameters parameters;
	private final Errortable errors = new Errortable();
	private final Context context = new VelocityContext();
	private String template;
	private WebRedirect redirect;
	private WebView view;
	private boolean render = true;
	private boolean displayError;
	private boolean caching = true;
	private boolean finished;
	private boolean logging = true;
	private String pageName;

	/**
	 * @param user the logged-in user, or null
	 */
	public WebRequest(HttpServletRequest servletRequest, HttpServletResponse response, WebUser user) {
		this.servletRequest = servletRequest;
		this.response = response;
		this.user = user;
		this.parameters = new Parameters(servletRequest);
	}

	/**
	 * @return the name of the page or screen the request is dispatched to
	 */
	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * @return whether the request carries the id of its page's current transaction
	 */
	public boolean isTransactionValid() {
		return user != null && Transaction.isValid(this, pageName);
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public WebUser getWebUser() {
		return user;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public Errortable getErrors() {
		return errors;
	}

	/**
	 * @return the values the template is rendered with
	 */
	public Context getContext() {
		return context;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public WebRedirect getRedirect() {
		return redirect;
	}

	public void setRedirect(WebRedirect redirect) {
		this.redirect = redirect;
	}

	public WebView getView() {
		return view;
	}

	public void setView(WebView view) {
		this.view = view;
	}

	/**
	 * @return whether the front controller renders a response after the screen
	 */
	public boolean isRender() {
		return render;
	}

	public void setRender(boolean render) {
		this.render = render;
	}

	/**
	 * @return whether the screen stopped to show the errors in its form
	 */
	public boolean isDisplayError() {
		return displayError;
	}

	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}

	public boolean isCaching() {
		return caching;
	}

	/**
	 * Whether the browser may cache the response; set before the response is written.
	 */
	public void setCaching(boolean caching) {
		this.caching = caching;
		if (!caching && response != null) {
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		}
	}

	/**
	 * @return whether the screen has written the whole response
	 */
	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * @return whether the request is logged when served
	 */
	public boolean isLogging() {
		return logging;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}
}
