/*
 * Accepts a multi-line value only if it passes the inherited checks and then parses as a
 * certificate through SslUtil. The rejection message is unmasked once, in the static block.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.SslUtil;

import java.security.cert.CertificateException;

public class X509CertificateConfigOptionValidator extends MultiLineConfigOptionValidator {
	private static final String invalidCertificateMessage;
	
	private static final long serialVersionUID = 1L;

	// Unmasks the error message literal.
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			// Masks repeat every five characters: 59, 119, 42, 16, 39.
			switch (i % 5) {
			case 0:
				mask = 59;
				break;
			case 1:
				mask = 119;
				break;
			case 2:
				mask = 42;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		invalidCertificateMessage = new String(chars).intern();
	}

	@Override
	public boolean isValidValue(String value, long minLength, long maxLength) {
		// Parsing runs only after the inherited checks pass.
		if (!super.isValidValue(value, minLength, maxLength))
			return false;

		try {
			SslUtil.parseCertificate(value);
		} catch (CertificateException e) {
			setErrorMessage(invalidCertificateMessage);
			return false;
		}
		return true;
	}
}
