package com.dalralin.util.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.web.ServletRequests;
import com.dalralin.util.web.WebRequest;
import com.dalralin.util.web.WebUser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A form in steps (the archive download) goes on to its next step only when
 * the request carries the id of the user's transaction; otherwise it starts
 * again at step 0.
 */
public class TransactionTest {

	private final Parameters session = new Parameters();

	private final WebUser user = new WebUser() {
		@Override
		public boolean authorize(String password) {
			return false;
		}

		@Override
		public boolean isAuthorized() {
			return true;
		}

		@Override
		public Parameters getSessionParams() {
			return session;
		}

		@Override
		public void setSessionParams(Parameters sessionParams) {
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public String getInvalidMessage() {
			return null;
		}
	};

	private WebRequest request(String transactionId) {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		if (transactionId != null) {
			params.put(Transaction.ID_PARAM, new String[] { transactionId });
		}
		WebRequest request = new WebRequest(ServletRequests.withParameters(params), null, user);
		request.setPageName("download");
		return request;
	}

	@Test
	public void stepGoesOnOnlyWithTheTransactionId() {
		WebRequest first = request(null);
		Transaction t = Transaction.get(first, "download");
		assertEquals(0, t.getStep());
		t.update(first, 1);
		String id = (String) first.getContext().get(Transaction.ID_PARAM);

		WebRequest next = request(id);
		assertTrue(next.isTransactionValid());
		assertEquals(1, Transaction.get(next, "download").getStep());

		WebRequest stale = request("not-the-id");
		assertFalse(stale.isTransactionValid());
		assertEquals(0, Transaction.get(stale, "download").getStep());
	}
}
