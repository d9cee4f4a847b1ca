package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ArchiveSelectBoxesTest {

	private static List<String> values(SelectBox box) {
		List<String> values = new ArrayList<String>();
		for (Option option : box) {
			values.add(option.getValue());
		}
		return values;
	}

	@Test
	public void onlySuperUsersAreOfferedTheLocalDestination() {
		User admin = new User("admin", "pw", "admin@127.0.0.1", true, true, true, false, true, true);
		User plain = new User("plain", "pw", "plain@127.0.0.1", true, false, true, false, false, false);
		assertEquals("[0, 1, 2, 3]", values(ArchiveSelectBoxes.getDestinationSelectBox(admin)).toString());
		assertEquals("[1, 2, 3]", values(ArchiveSelectBoxes.getDestinationSelectBox(plain)).toString());
	}

	@Test
	public void aSelectedValueGivesBackItsTypeAndAnUnknownOneIsRefused() throws Exception {
		for (String value : values(ArchiveSelectBoxes.getFileArchiveSelectBox())) {
			FileArchiveType type = ArchiveSelectBoxes.toFileArchiveType(Integer.valueOf(value));
			assertSame(FileArchiveType.values()[Integer.parseInt(value)], type);
		}
		assertSame(DestinationType.CIFS, ArchiveSelectBoxes.toDestinationType(3));
		try {
			ArchiveSelectBoxes.toFileArchiveType(FileArchiveType.values().length);
			fail("unknown archive type");
		} catch (ServerException expected) {
		}
		try {
			ArchiveSelectBoxes.toDestinationType(-1);
			fail("unknown destination");
		} catch (ServerException expected) {
		}
	}
}
