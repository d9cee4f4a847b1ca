package com.dalralin.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Where the server's SSL key store lies, and certificate parsing.
 */
public class SslUtil {

	/** The system property that names the key store file. */
	public static final String KEYSTORE_PROPERTY = "backup.ssl.keystore";

	/** The key store file used when the property is not set. */
	public static final String DEFAULT_KEYSTORE = "keystore";

	private SslUtil() {
	}

	/**
	 * The path of the key store that holds the server's SSL key and
	 * certificate.
	 */
	public static String getKeystore() {
		return new File(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE)).getAbsolutePath();
	}

	/**
	 * Parses an X.509 certificate given as PEM text.
	 * 
	 * @throws CertificateException if the text is not a certificate
	 */
	public static X509Certificate parseCertificate(String text) throws CertificateException {
		if (text == null) {
			throw new CertificateException("no certificate");
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(
				new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.ISO_8859_1)));
	}
}
