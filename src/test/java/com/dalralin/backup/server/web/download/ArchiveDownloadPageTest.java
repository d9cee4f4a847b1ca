package com.dalralin.backup.server.web.download;

import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.ServletRequests;
import com.dalralin.util.web.util.Transaction;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The archive download's second step reads the recovery point the request
 * names into the logged-in user's checked file list, and refuses a request
 * that names no host before it goes to the database.
 */
public class ArchiveDownloadPageTest {

	private static BackupRequest request(Map<String, String[]> params, User user) {
		return new BackupRequest(ServletRequests.withParameters(params), null, user);
	}

	@Test
	public void downloadWithoutHostIsRefusedWithItsErrors() throws Exception {
		User user = new User("admin", "pw", "admin@127.0.0.1", true, true, true, false, true, true);
		BackupRequest first = request(new HashMap<String, String[]>(), user);
		new ArchiveDownloadPage().handle(first);
		String transactionId = (String) first.getContext().get(Transaction.ID_PARAM);

		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put(Transaction.ID_PARAM, new String[] { transactionId });
		params.put("set", new String[] { "5" });
		params.put("incremental", new String[] { "7" });
		params.put("device", new String[] { "/dev/sda1" });
		BackupRequest second = request(params, user);
		new ArchiveDownloadPage().handle(second);

		assertTrue(second.isDisplayError());
		assertTrue(second.getErrors().toString(), second.getErrors().containsKey("host"));
		// kept in the session under its hidden (so blank) name
		CheckedFileList list = (CheckedFileList) user.getSessionParams().getObject("");
		assertTrue(list.isSameList(5L, 7L, "/dev/sda1"));
	}
}
