package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.WebDisplayErrorException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The e-mail report form turns the request's parameters into a task and
 * refuses a bad value. (The parameter names are hidden and so all blank: one
 * parameter answers every field.)
 */
public class SendEmailReportTaskUtilTest {

	private static BackupRequest request(final String value) {
		final Map<String, String[]> params = Collections.singletonMap("", new String[] { value });
		HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(
				SendEmailReportTaskUtilTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getParameterValues":
						return params.get(args[0]);
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		return new BackupRequest(servletRequest, null, null);
	}

	@Test
	public void parametersBecomeTheTask() throws Exception {
		BackupRequest request = request("587");
		SendEmailReportTaskUtil form = new SendEmailReportTaskUtil("admin", null, null, null, request);
		form.validateTask(false);
		assertTrue(request.getErrors().toString(), request.getErrors().isEmpty());
		SendEmailReportTask task = (SendEmailReportTask) form.getTask();
		assertEquals(587, task.getSmtpPort());
		assertEquals("587", task.getSmtpHost());
		assertEquals("587", task.getFromEmailAddress());
	}

	@Test
	public void portOutOfRangeIsRefused() throws Exception {
		BackupRequest request = request("70000");
		SendEmailReportTaskUtil form = new SendEmailReportTaskUtil("admin", null, null, null, request);
		form.validateTask(false);
		assertEquals(1, request.getErrors().size());
		try {
			form.handleErrors();
			fail("a bad port passed");
		} catch (WebDisplayErrorException expected) {
		}
	}
}
