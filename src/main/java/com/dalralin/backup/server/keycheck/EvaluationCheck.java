package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.LicenseKeyStore;

import java.util.Date;

/**
 * Stand-in for the evaluation check. The real check asks the licence service
 * at the evaluation address whether this server's evaluation period still
 * runs; that service can't be had, so the evaluation is always expired and
 * never valid, whatever the key store, the settings or the date.
 */
public class EvaluationCheck {

	/**
	 * @param keyStore the key store the evaluation belongs to
	 * @param count the evaluations allowed
	 * @param featureId the feature that carries the evaluation period
	 * @param url the evaluation address of the licence service
	 */
	public EvaluationCheck(LicenseKeyStore keyStore, long count, long featureId, String url) {
	}

	/** Sets the evaluation up: there is no service to set it up with. */
	public void initEvaluation() {
	}

	/** Asks the service again: it can't be reached. */
	public void updateEvaluation() {
	}

	public boolean isExpired() {
		return true;
	}

	public boolean isEvaluationValid() {
		return false;
	}

	/** The date the evaluation ends: none is known. */
	public Date getEvaluationDate() {
		return null;
	}
}
