package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.download.ArchiveDownloadPage;
import com.dalralin.util.web.ServletRequests;
import com.dalralin.util.web.WebDisplayErrorException;

import org.junit.Test;

/**
 * The task forms turn the request's parameters into a task and refuse a bad
 * value. (The parameter names are hidden and so all blank: one parameter
 * answers every field.)
 */
public class TaskFormsTest {

	private static BackupRequest request(String value) {
		return new BackupRequest(ServletRequests.withBlankNamedParameter(value), null, null);
	}

	@Test
	public void emailReportParametersBecomeTheTask() throws Exception {
		BackupRequest request = request("587");
		SendEmailReportTaskUtil form = new SendEmailReportTaskUtil("admin", null, null, null, request);
		form.validateTask(false);
		assertTrue(request.getErrors().toString(), request.getErrors().isEmpty());
		SendEmailReportTask task = (SendEmailReportTask) form.getTask();
		assertEquals(587, task.getSmtpPort());
		assertEquals("587", task.getSmtpHost());
		assertEquals("587", task.getFromEmailAddress());
	}

	/** The form records exactly one error and so is refused. */
	private static void assertRefused(TaskUtil form, BackupRequest request) throws Exception {
		form.validateTask(false);
		assertEquals(1, request.getErrors().size());
		try {
			form.handleErrors();
			fail("a bad form passed");
		} catch (WebDisplayErrorException expected) {
		}
	}

	@Test
	public void emailReportPortOutOfRangeIsRefused() throws Exception {
		BackupRequest request = request("70000");
		assertRefused(new SendEmailReportTaskUtil("admin", null, null, null, request), request);
	}

	@Test
	public void backupOfNoDeviceIsRefused() throws Exception {
		// neither all active devices nor any partition or disk named (naming one needs the database)
		BackupRequest request = request(null);
		assertRefused(new BackupTaskUtil("admin", null, null, null, request), request);
	}

	@Test
	public void archiveOfAnUnknownOrMissingArchiveAndDestinationTypeIsRefused() throws Exception {
		for (String value : new String[] { "-1", null }) {
			try {
				// a screen is the form's context
				new ArchiveFilesTaskUtil("admin", null, null, new ArchiveDownloadPage(), request(value)).validateTask(false);
				fail("a bad form passed");
			} catch (WebDisplayErrorException expected) {
			}
		}
	}
}
