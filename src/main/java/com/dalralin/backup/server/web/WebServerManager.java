/*
 * Builds, starts and later reconfigures a web server held in httpServer. start initialises
 * Velocity, reads ports, thread limits and flags from system properties, creates an SSL connector,
 * a plain connector or both, and attaches two contexts that share one resource handler plus a
 * third, constraint-only context before starting the server and publishing itself in instance. The
 * refresh and apply methods re-read settings through PropertyConfig and change the connector,
 * security and resource handler fields that start assigned, so start must run first. Nearly every
 * key and many values come from the strings table, which decode builds at class load.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.handler.ErrorHandler;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.util.SslUtil;
import com.dalralin.util.web.ConfigurableExpiryHandler;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.VelocityLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rb.Rz;
import org.mortbay.Rc.Ra.Re;
import org.mortbay.Rc.Ra.Rs;

public class WebServerManager {

	private static Logger log = Logger.getLogger(WebServerManager.class.getName());
	public static final String defaultCharset = decode(toChars(""));
	public static final String velocityResourcePath = decode(toChars(""));
	public static final String dataFileName = decode(toChars(""));
	public static final String webAppPath = decode(toChars(""));
	public static final String servletClassName = R1Servlet.class.getName();
	public static final String velocityLoggerClassName = VelocityLogger.class.getName();
	/**
	 * Equals 50 × 1024 × 1024; start writes it as a decimal string into a system property before
	 * any connector is built.
	 */
	public static final Long maxUploadSize = 52428800L;
	public static final boolean ENABLED = true;
	public static final boolean DISABLED = false;
	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_SUFFIX = "";
	public static final String velocityLogFile = decode(toChars(""));

	/**
	 * Passed as one array to the SSL connector that start creates.
	 */
	public static final String[] sslKeyAliases = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
	};

	/**
	 * Assigned only at the very end of a successful start, so a failed start leaves it null or
	 * pointing at an earlier manager.
	 */
	public static WebServerManager instance;

	/**
	 * These fields are set in start and reused later; the apply methods use securityHandler and
	 * resourceHandler without null checks, so calling them before start throws
	 * NullPointerException.
	 */
	private Rhb httpServer;
	private Rib httpConnector;
	private Rs securityHandler;
	private Rz resourceHandler;
	private Rmb sslConnector;

	// decoded string table
	private static final String[] strings = {
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
	};

	public void initVelocity() throws Exception {
		Properties velocityProperties = new Properties();
		velocityProperties.setProperty(strings[49], strings[53]);
		velocityProperties.setProperty(strings[58], velocityLoggerClassName);
		velocityProperties.setProperty(strings[55], velocityLogFile);
		velocityProperties.setProperty(strings[54], "");
		velocityProperties.setProperty(strings[50], velocityResourcePath);
		velocityProperties.setProperty(strings[57], "");
		// Windows with a zero flag gets keys 52 and 56 set to entries 51 and 42; every other case
		// ends with them swapped to 42 and 51.
		if (PlatformUtil.isWindows()) {
			velocityProperties.setProperty(strings[52], strings[51]);
			velocityProperties.setProperty(strings[56], strings[42]);
			// setProperty replaces the values just written, so a nonzero flag makes Windows match
			// the other platforms.
			if (BackupRequest.flag != 0) {
				velocityProperties.setProperty(strings[52], strings[42]);
				velocityProperties.setProperty(strings[56], strings[51]);
			}
		} else {
			velocityProperties.setProperty(strings[52], strings[42]);
			velocityProperties.setProperty(strings[56], strings[51]);
		}

		// Velocity.init configures the static Velocity singleton, so these settings apply to the
		// whole process.
		Velocity.init(velocityProperties);
	}

	public void start() throws WebException {
		// Captured once so both connector branches below test the same value.
		int push = BackupRequest.flag;
		Boolean.getBoolean(strings[38]);
		try {
			initVelocity();
		} catch (Exception ex) {
			// A Velocity failure is wrapped before any server object exists, so stop will find
			// httpServer null.
			throw new WebException(strings[36], ex);
		}
		System.setProperty(strings[37], new Long(maxUploadSize).toString());
		// read set properties
		int httpPort = Integer.getInteger(strings[8], -1);
		int sslPort = Integer.getInteger(strings[31], -1);
		int minThreads = Integer.getInteger(strings[6], 10);
		int maxThreads = Integer.getInteger(strings[5], 500);
		int sessionTimeout = Integer.getInteger(strings[0], -1);

		// Boolean.getBoolean is true only when the property equals true ignoring case; a missing
		// property counts as false.
		boolean secureFlag = Boolean.getBoolean(strings[38]);
		boolean sslEnabled = Boolean.getBoolean(strings[34]);
		boolean httpEnabled = Boolean.getBoolean(strings[3]);
		httpServer = new Rhb();
		// The SSL connector gets the port, both thread limits, the keystore from SslUtil and the
		// same table entry as key and store password.
		if (sslEnabled) {
			sslConnector = new Rmb();
			sslConnector.Ra(sslPort);
			sslConnector.Rb(minThreads);
			sslConnector.Rc(maxThreads);

			sslConnector.setKeyPassword(strings[12]);
			sslConnector.Ri(SslUtil.getKeystore());
			sslConnector.Rj(strings[40]);
			sslConnector.setPassword(strings[12]);
			sslConnector.Rb(strings[22]);
			sslConnector.Ra(sslKeyAliases);

			httpServer.Ra(sslConnector);
			log.info(strings[13] + sslPort);
			if (push != 0) {
				ScreenState.counter++;
				log.info(strings[27]);
			}
		} else {
			log.info(strings[27]);
		}
		// A plain connector is built when HTTP is enabled or SSL is not, so at least one connector
		// always exists; HTTP false with SSL true yields only the SSL one.
		if (httpEnabled || sslEnabled == false) {
			if (httpEnabled == false) {
				// Reached only when both flags are false; the port is re-read with 80 instead of
				// -1 as its default.
				httpPort = Integer.getInteger(strings[8], 80);
				log.warn(strings[33] + httpPort);
			}
			httpConnector = new Rib();
			// backup.web.port, when set to an integer, overrides the port chosen above; otherwise
			// httpPort is kept.
			httpPort = Integer.getInteger("backup.web.port", httpPort);
			httpConnector.Ra(httpPort);
			httpConnector.Rb(minThreads);
			httpConnector.Rc(maxThreads);
			httpConnector.Rb(strings[10]);
			httpServer.Ra(httpConnector);
			log.info(strings[26] + httpPort);
			if (push != 0) {
				log.info(strings[28]);
			}
		} else {
			log.info(strings[28]);
		}

		// This one resource handler is attached to both contexts below, so applyResourceCacheTime
		// affects both; an unset base property puts the text null into the path.
		resourceHandler = new Rz();
		resourceHandler.Ra(System.getProperty(strings[24]) + File.separator + dataFileName);
		resourceHandler.Ra(PropertyConfig.getIntegerProperty(strings[1]));
		Rgb contextHandler = httpServer.Rb(strings[35]);
		// Session timeout and secure flag come from the system properties read above; the apply
		// methods later overwrite them from PropertyConfig.
		securityHandler = new Rs();
		securityHandler.Ra(new Re(new SecureRandom()));
		securityHandler.Ra(sessionTimeout);
		securityHandler.Rb(secureFlag);
		contextHandler.Ra(securityHandler);
		securityHandler.Rc(true);

		securityHandler.Rb(webAppPath, strings[16], servletClassName);
		securityHandler.Rb(com.dalralin.backup.server.web.rpc.ClusterRpcServlet.class.getName(), "/rpc/*", com.dalralin.backup.server.web.rpc.ClusterRpcServlet.class.getName());
		// Both contexts receive the same sequence, ending with the shared resource handler.
		contextHandler.Ra(new org.mortbay.Rb.Rb.Ri());
		contextHandler.Ra(strings[21], new ErrorHandler());
		contextHandler.Ra(resourceHandler);

		Rgb fileContextHandler = httpServer.Rb(strings[23]);
		// The base is read from a system property once, here; later changes to that property have
		// no effect.
		fileContextHandler.Rr(System.getProperty(strings[15]));
		fileContextHandler.Ra(new ConfigurableExpiryHandler(new String[]{strings[14], strings[11]}));

		org.mortbay.Rb.Rb.Rm noCacheHandler = new org.mortbay.Rb.Rb.Rm();
		noCacheHandler.Ra(false);
		fileContextHandler.Ra(noCacheHandler);

		fileContextHandler.Ra(new org.mortbay.Rb.Rb.Ri());
		fileContextHandler.Ra(strings[21], new ErrorHandler());
		fileContextHandler.Ra(resourceHandler);

		// Unlike the two contexts above, this one is constructed directly and passed to
		// httpServer.Ra only after its constraint is complete.
		Rgb noMethodContext = new Rgb();

		noMethodContext.Rb(EMPTY_TEXT);

		org.mortbay.Rb.Rb.Re noMethodConstraint = new org.mortbay.Rb.Rb.Re();
		noMethodConstraint.Ra(strings[20], strings[32]);
		noMethodConstraint.Ra(strings[39], strings[32]);
		noMethodConstraint.Ra(strings[41], strings[30]);
		noMethodConstraint.Ra(strings[18], strings[30]);

		noMethodConstraint.Ra(strings[17], strings[43]);
		noMethodConstraint.Ra(strings[16], strings[29]);

		noMethodConstraint.Rb_4(strings[29]);
		noMethodConstraint.Ra(true);
		noMethodContext.Ra(noMethodConstraint);
		httpServer.Ra(noMethodContext);

		// Set after every handler is attached and just before httpServer.Ra() is called.
		System.setProperty(strings[19], strings[42]);
		try {
			httpServer.Ra();
		} catch (Exception e) {
			log.error(strings[44], e);
			throw new WebException(strings[25], e);
		}
		instance = this;
	}

	public void stop() {
		if (httpServer != null) {
			try {
				httpServer.Rb_3();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Port comes from PropertyConfig but the enabled flag from a system property.
	 */
	protected void refreshHttpConnector() throws Exception {
		Rib newConnector = null;
		int httpPort = PropertyConfig.getIntegerProperty(strings[8]);
		boolean httpEnabled = Boolean.getBoolean(strings[3]);
		// True when no connector exists yet or the configured port differs from the one the
		// current connector reports.
		boolean httpPortDiff = (httpConnector == null || httpPort != httpConnector.Rc_3()) ? true : false;
		// E.g. current 8080, configured 8081, enabled: a connector for 8081 is built, Ra() is
		// called on it and it goes to httpServer before the 8080 one is touched.
		if (httpPortDiff && httpEnabled) {
			log.warn(strings[4] + httpPort);

			newConnector = new Rib();
			newConnector.Rb(strings[10]);
			newConnector.Ra(httpPort);
			newConnector.Rb(PropertyConfig.getIntegerProperty(strings[6]));
			newConnector.Rc(PropertyConfig.getIntegerProperty(strings[5]));
			newConnector.Ra();

			httpServer.Ra(newConnector);
			log.warn(strings[9] + newConnector.Rc_3());
		}
		if (!httpEnabled) {
			log.warn(strings[2]);
		}
		// When HTTP is disabled newConnector stays null, so the old connector is passed to
		// httpServer.Rb and the field becomes null; same port and enabled changes nothing.
		if (httpPortDiff || !httpEnabled) {
			if (httpConnector != null) {
				try {
					// Only InterruptedException is ignored; any other exception propagates after
					// the new connector is already attached, leaving httpConnector unchanged.
					httpConnector.Rb_3();
				} catch (InterruptedException e) {
				}
				httpServer.Rb(httpConnector);
				log.warn(strings[7] + httpConnector.Rc_3());
			}
			httpConnector = newConnector;
		}
	}

	protected void refreshSslConnector() throws Exception {
		Rmb newConnector = null;
		int sslPort = PropertyConfig.getIntegerProperty(strings[31]);
		boolean sslEnabled = Boolean.getBoolean(strings[34]);
		// Same rule as the HTTP version: no SSL connector yet, or its reported port differs from
		// the configured one.
		boolean sslPortDiff = (sslConnector == null || sslPort != sslConnector.Rc_3()) ? true : false;
		if (sslPortDiff && sslEnabled == true) {
			log.warn(strings[47] + sslPort);
			newConnector = new Rmb();
			newConnector.Rb(strings[22]);
			newConnector.Ra(sslPort);
			configureSslConnector(newConnector);
			newConnector.Ra();
			httpServer.Ra(newConnector);
			log.warn(strings[48] + newConnector.Rc_3());
		}

		if (sslEnabled == false) {
			log.warn(strings[45]);
		}

		// Mirrors the HTTP replacement: the old SSL connector is detached after the new one is
		// attached, and the field becomes null when SSL is disabled.
		if (sslPortDiff || sslEnabled == false) {

			if (sslConnector != null) {
				try {
					sslConnector.Rb_3();
				} catch (InterruptedException e) {
				}
				httpServer.Rb(sslConnector);
				log.warn(strings[46] + sslConnector.Rc_3());
			}

			sslConnector = newConnector;
		}
	}

	/**
	 * Thread limits are read through PropertyConfig here; the keystore and password entries match
	 * those start uses.
	 */
	private void configureSslConnector(Rmb newConnector) {
		newConnector.Rb(PropertyConfig.getIntegerProperty(strings[6]));

		newConnector.Rc(PropertyConfig.getIntegerProperty(strings[5]));

		newConnector.setKeyPassword(strings[12]);
		newConnector.Ri(SslUtil.getKeystore());
		newConnector.Rj(strings[40]);
		newConnector.setPassword(strings[12]);

	}

	/**
	 * Each connector is checked for null, so this works with either or both present.
	 */
	protected void applyConnectorLimits() {
		int minThreads = PropertyConfig.getIntegerProperty(strings[6]);
		int maxThreads = PropertyConfig.getIntegerProperty(strings[5]);
		if (httpConnector != null) {
			httpConnector.Rb(minThreads);
			httpConnector.Rc(maxThreads);
		}
		if (sslConnector != null) {
			sslConnector.Rb(minThreads);
			sslConnector.Rc(maxThreads);
		}
	}

	protected void applySessionTimeout() {
		int sessionTimeout = PropertyConfig.getIntegerProperty(strings[0]);
		securityHandler.Ra(sessionTimeout);
	}

	/**
	 * start read this flag from a system property; here it comes from PropertyConfig, so the two
	 * sources can differ.
	 */
	protected void applySessionSecureFlag() {
		boolean secure = PropertyConfig.getBooleanProperty(strings[38]);
		securityHandler.Rb(secure);
	}

	protected void applyResourceCacheTime() {
		resourceHandler.Ra(PropertyConfig.getIntegerProperty(strings[1]));
	}

	/**
	 * Only a one-character input is pre-masked with 0x6c; decode then applies key 74 at index 0,
	 * so that character is XORed with both.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6c;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index mod 5; e.g. index 7 gives 7 % 5 = 2
	 * and key 57. Applying the same cycle twice restores the input, and the result is interned so
	 * equal outputs share one instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 108;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
