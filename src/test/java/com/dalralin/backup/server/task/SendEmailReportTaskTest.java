package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * The email report as SendEmailReportTask builds and sends it (to an SMTP listener on 127.0.0.1): a
 * summary of the run states counted, then a line for each task run, in HTML or plain text.
 */
public class SendEmailReportTaskTest {

	@Test(timeout = 30000)
	public void htmlReportCountsTheStatesThenListsEachRun() throws Exception {
		MimeMessage mail = sendReport(true, new ScheduledTask("nightly", null, new SendEmailReportTask(), new Recurrence(), true));
		assertTrue(mail.getSubject().contains("nightly"));
		assertEquals("[admin@localhost]", Arrays.toString(mail.getAllRecipients()));
		String body = text(mail.getContent()).replace("\r\n", "\n");
		assertTrue(body.startsWith("<html><body>\n"));
		assertTrue(body.contains("<th colspan=\"2\">3</th></tr>\n<tr><td></td><td>2</td></tr>\n<tr><td></td><td>1</td></tr>\n</table><br>\n<table"));
		assertEquals(3, body.split("<tr><td></td><td></td><td>EchoTestTask</td>", -1).length - 1);
		assertTrue(body.endsWith("</body></html>\n"));
	}

	/** A report run by hand, not from a schedule, is sent too. */
	@Test(timeout = 30000)
	public void plainReportCountsTheStatesThenListsEachRun() throws Exception {
		String body = text(sendReport(false, null).getContent());
		assertTrue(body.startsWith("\t321\t\tEchoTestTask\t"));
		assertEquals(3, body.split("\t\tEchoTestTask\t", -1).length - 1);
	}

	/**
	 * Reports two finished runs and one that failed; returns the mail the SMTP listener got.
	 */
	private static MimeMessage sendReport(boolean html, ScheduledTask scheduled) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		FutureTask<String> received = new FutureTask<String>(() -> receiveOneMail(server));
		new Thread(received).start();
		try {
			SendEmailReportTask task = new SendEmailReportTask();
			task.setTaskRun(new TaskRun(null, task, "", TaskRun.STATE_STARTED, "", scheduled));
			task.getSignal();
			task.setHtmlEmail(html);
			task.setFromEmailAddress("backup@localhost");
			task.setEmailAddresses(new String[] { " admin@localhost ", " " });
			task.setSmtpHost("127.0.0.1");
			task.setSmtpPort(server.getLocalPort());
			task.setRunStates(new int[] { TaskRun.STATE_FINISHED, TaskRun.STATE_ERROR });
			task.generateTaskRunFilter();
			Records runs = new Records();
			runs.add(new TaskRun(null, new EchoTestTask(), "", TaskRun.STATE_FINISHED, ""));
			runs.add(new TaskRun(null, new EchoTestTask(), "", TaskRun.STATE_ERROR, ""));
			runs.add(new TaskRun(null, new EchoTestTask(), "", TaskRun.STATE_FINISHED, ""));
			task.sendReport(runs);
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(received.get().getBytes("ISO-8859-1")));
		} finally {
			server.close();
		}
	}

	private static String receiveOneMail(ServerSocket server) throws Exception {
		try (Socket socket = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
			StringBuilder data = new StringBuilder();
			out.write("220 ready\r\n");
			out.flush();
			for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
				if (line.equals("DATA")) {
					out.write("354 go on\r\n");
					out.flush();
					for (line = in.readLine(); !line.equals("."); line = in.readLine()) {
						data.append(line).append("\r\n");
					}
				}
				out.write("250 ok\r\n");
				out.flush();
			}
			out.write("221 bye\r\n");
			out.flush();
			return data.toString();
		}
	}

	private static String text(Object content) throws Exception {
		if (!(content instanceof Multipart)) {
			return content.toString();
		}
		StringBuilder b = new StringBuilder();
		Multipart parts = (Multipart) content;
		for (int i = 0; i < parts.getCount(); i++) {
			b.append(text(parts.getBodyPart(i).getContent()));
		}
		return b.toString();
	}
}
