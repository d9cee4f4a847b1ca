package com.dalralin.backup.server;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.TaskManager;
import com.dalralin.backup.server.filelayer.quota.usage.QuotaTrackerRegistry;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.web.WebServerManager;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServer;

/**
 * The backup server's start. The server type comes from the setting
 * {@code backup.server.type} (a system property: STAND_ALONE_SERVER,
 * CONTROL_SERVER, WORKER_SERVER or WEB_SERVER, or their short names);
 * {@link #main(String[])} starts the server's parts in order and stops them in
 * the reverse order when the JVM shuts down.
 */
public class BUServer {

	/** The setting that names the server type. */
	public static final String SERVER_TYPE_PROPERTY = "backup.server.type";

	/** The setting for agent encryption: "enabled", "disabled" or unset (the agent chooses). */
	public static final String ENCRYPTION_PROPERTY = "backup.encryption";

	private static final Logger logger = Logger.getLogger(BUServer.class);

	/** The product this build installs: none, so no edition's rights apply. */
	private static final long INSTALLED_PRODUCT_CODE = 0L;

	/** The licence key type this build expects. */
	private static final long KEY_TYPE = 0L;

	private static volatile ServerType serverType = ServerType.STAND_ALONE_SERVER;

	private static final CountDownLatch stopped = new CountDownLatch(1);

	private static volatile boolean running;

	private static WebServerManager webServer;

	private static RpcServiceProviderApiServer apiServer;

	private static boolean databaseStarted;

	private BUServer() {
	}

	public static void main(String[] args) throws Exception {
		if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		try {
			start(ServerType.fromSetting(System.getProperty(SERVER_TYPE_PROPERTY)));
		} catch (Exception e) {
			logger.fatal(e.toString(), e);
			stop();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(BUServer::stop));
		stopped.await();
	}

	/**
	 * Starts the server's parts for the given role.
	 */
	public static synchronized void start(ServerType type) throws Exception {
		serverType = type;
		logger.info("Starting " + getServerTypeName(type, true));
		running = true;
		PropertyConfigurator.initProperties();
		if (isClusterMember()) {
			ClusterProperties.getInstance();
		}
		LicenseChecker.getInstance();
		if (isStandalone() || isControlServer()) {
			DataEngine.start();
			databaseStarted = true;
		}
		if (isControlServer()) {
			ClusterMonitor.getInstance();
		}
		webServer = new WebServerManager();
		webServer.start();
		apiServer = new RpcServiceProviderApiServer();
		apiServer.start();
		TaskManager.getInstance().start();
	}

	/**
	 * Stops what {@link #start(ServerType)} set going, in the reverse order.
	 */
	public static synchronized void stop() {
		if (!running) {
			stopped.countDown();
			return;
		}
		running = false;
		logger.info("Stopping " + getServerTypeName(serverType, true));
		TaskManager.getInstance().stop(45000);
		QuotaTrackerRegistry.shutdown();
		LicenseChecker.stop();
		if (apiServer != null) {
			try {
				apiServer.stop();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			apiServer = null;
		}
		if (webServer != null) {
			webServer.stop();
			webServer = null;
		}
		if (databaseStarted) {
			DataEngine.stop();
			databaseStarted = false;
		}
		stopped.countDown();
	}

	public static boolean isRunning() {
		return running;
	}

	public static ServerType getServerType() {
		return serverType;
	}

	public static boolean isStandalone() {
		return serverType == ServerType.STAND_ALONE_SERVER;
	}

	public static boolean isControlServer() {
		return serverType == ServerType.CONTROL_SERVER;
	}

	public static boolean isWorkerServer() {
		return serverType == ServerType.WORKER_SERVER;
	}

	/** Whether this server is a node of a cluster (not a standalone server). */
	public static boolean isClusterMember() {
		return serverType != ServerType.STAND_ALONE_SERVER;
	}

	public static String getServerTypeName(ServerType type) {
		return getServerTypeName(type, true);
	}

	/**
	 * @param full the full name, or the short one
	 */
	public static String getServerTypeName(ServerType type, boolean full) {
		return full ? type.getName() : type.getShortName();
	}

	/** Whether the server runs without a valid licence. */
	public static boolean isUnlicensed() {
		return !LicenseChecker.getInstance().isValid();
	}

	public static long getInstalledProductCode() {
		return INSTALLED_PRODUCT_CODE;
	}

	public static long getKeyType() {
		return KEY_TYPE;
	}

	public static boolean isFullEdition() {
		return false;
	}

	public static boolean isServerEdition() {
		return false;
	}

	public static boolean isApplianceEdition() {
		return false;
	}

	public static boolean isDiskUsageLicensed() {
		return false;
	}

	public static boolean isDiskUsageMetered() {
		return false;
	}

	public static boolean isLicenseImportAllowed() {
		return !isApplianceEdition();
	}

	public static boolean isStoragePoolChangeAllowed() {
		return !isApplianceEdition();
	}

	/** A standalone server makes a default storage pool, volume and disk in a new database. */
	public static boolean isDefaultStorageEnabled() {
		return isStandalone();
	}

	public static boolean isEncryptionEnabled() {
		return "enabled".equalsIgnoreCase(System.getProperty(ENCRYPTION_PROPERTY));
	}

	public static boolean isEncryptionDisabled() {
		return "disabled".equalsIgnoreCase(System.getProperty(ENCRYPTION_PROPERTY));
	}
}
