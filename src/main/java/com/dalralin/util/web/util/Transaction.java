package com.dalralin.util.web.util;

import com.dalralin.util.web.WebRequest;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The state of a form a user goes through in steps. It is kept in the user's
 * session values under the page's name; a request continues it only when it
 * carries the transaction's id, else the form starts again at step 0.
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The request parameter (and template value) that carries the transaction id. */
	public static final String ID_PARAM = "transactionId";

	private static final String KEY_PREFIX = "transaction.";

	private static final SecureRandom random = new SecureRandom();

	private final String id;
	private int step;

	private Transaction() {
		this.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * The transaction of the page that the request continues, or a new one at step 0.
	 */
	public static Transaction get(WebRequest request, String pageName) {
		Parameters session = request.getWebUser().getSessionParams();
		String key = KEY_PREFIX + pageName;
		Object stored = session.getObject(key);
		String given = request.getParameters().getString(ID_PARAM);
		Transaction transaction;
		if (stored instanceof Transaction && ((Transaction) stored).id.equals(given)) {
			transaction = (Transaction) stored;
		} else {
			transaction = new Transaction();
			session.setObject(key, transaction);
		}
		request.getContext().put(ID_PARAM, transaction.id);
		return transaction;
	}

	/**
	 * @return whether the request carries the id of a transaction of the page
	 */
	public static boolean isValid(WebRequest request, String pageName) {
		Object stored = request.getWebUser().getSessionParams().getObject(KEY_PREFIX + pageName);
		return stored instanceof Transaction
				&& ((Transaction) stored).id.equals(request.getParameters().getString(ID_PARAM));
	}

	public String getId() {
		return id;
	}

	public int getStep() {
		return step;
	}

	/**
	 * Moves the transaction on to the step the next request of the form performs.
	 */
	public void update(WebRequest request, int step) {
		this.step = step;
		request.getContext().put(ID_PARAM, id);
	}
}
