package com.dalralin.backup.server.archive;

import static com.dalralin.backup.server.cron.TaskManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.util.ServerException;
import com.jcraft.jsch.JSch;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Makes destinations as the archive task does (wrapper made from its type,
 * fields filled by option name) and opens them against servers on 127.0.0.1.
 * The archive file name comes from FilenameTemplateUtil, whose patterns are
 * hidden (blank), and the SFTP channel type is hidden too, so no destination
 * gets as far as an open file: the tests cover the steps before that.
 */
public class DestinationTypeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static DestinationOutputStreamWrapper make(DestinationType type, Map<String, String> form) throws Exception {
		DestinationOutputStreamWrapper w = type.getOutputStreamClass().getConstructor().newInstance();
		for (UIInputOption option : type.getInputOptions()) {
			Field f = w.getClass().getDeclaredField(option.getParamName());
			f.setAccessible(true);
			f.set(w, option.validate(form.get(option.getParamName())));
		}
		w.setSourceDate(new Date());
		return w;
	}

	@Test
	public void everyOptionFillsAFieldOfItsWrapper() throws Exception {
		for (DestinationType type : DestinationType.values()) {
			Map<String, String> form = new HashMap<String, String>();
			for (UIInputOption option : type.getInputOptions()) {
				form.put(option.getParamName(), option instanceof IntegerUIInputOption ? "21" : "x");
			}
			make(type, form);
		}
		for (FileArchiveType type : FileArchiveType.values()) {
			Object w = type.getOutputStreamClass().getConstructor().newInstance();
			for (UIInputOption option : type.getInputOptions()) {
				Field f = w.getClass().getDeclaredField(option.getParamName());
				f.setAccessible(true);
				f.set(w, option.validate(option instanceof IntegerUISelectOption ? "6" : "on"));
			}
		}
	}

	@Test
	public void localDestinationReportsAFileItCannotMake() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("localArchivePath", new File(tmp.getRoot(), "missing").getPath());
		form.put("localArchiveName", "archive.tar");
		try {
			make(DestinationType.LOCAL, form).open().close();
			fail("opened a file in a missing directory");
		} catch (ServerException expected) {
		}
	}

	/** The share's URL carries a user name and password with reserved characters escaped, as jcifs reads them. */
	@Test
	public void cifsEscapesTheUserNameAndPasswordInTheShareUrl() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("cifsRemoteHost", "127.0.0.1");
		form.put("cifsUsername", "backup@office");
		form.put("cifsPassword", "p@ss:w/rd");
		form.put("cifsShareName", "archives");
		form.put("cifsRemotePath", "/backups");
		form.put("cifsArchiveName", "archive.zip");
		String url = ((CIFSDestinationOutputStreamWrapper) make(DestinationType.CIFS, form)).generateURL();
		assertTrue(url.contains("backup%40office") && url.contains("p%40ss%3aw%2frd"));
		assertFalse(url.contains("p@ss"));
	}

	@Test
	public void ftpLogsInWithTheFormValuesAndSwitchesToBinary() throws Exception {
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("archiver");
		user.setPassword("secret");
		user.setHomeDirectory(tmp.getRoot().getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("record", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				commands.add(request.getCommand() + (request.getCommand().equals("PASS") ? "" : " " + request.getArgument()));
				return super.beforeCommand(session, request);
			}

			@Override
			public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
				commands.add("closed");
				return super.onDisconnect(session);
			}
		});
		serverFactory.setFtplets(ftplets);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			Map<String, String> form = new HashMap<String, String>();
			form.put("ftpRemoteHost", "127.0.0.1");
			form.put("ftpRemotePort", Integer.toString(listener.getPort()));
			form.put("ftpUsername", "archiver");
			form.put("ftpPassword", "wrong");
			form.put("ftpArchiveName", "archive.zip");
			try {
				make(DestinationType.FTP, form).open();
				fail("logged in with a wrong password");
			} catch (ServerException expected) {
			}
			assertFalse(commands.contains("TYPE I"));
			waitFor(() -> commands.contains("closed"));

			commands.clear();
			form.put("ftpPassword", "secret");
			try {
				make(DestinationType.FTP, form).open().close();
			} catch (ServerException blankFileNameTemplate) {
				// the STOR line carries FilenameTemplateUtil's name, beyond the server's line length
			}
			assertEquals("[USER archiver, PASS, TYPE I]", commands.subList(0, 3).toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void sftpAuthenticatesWithTheFormValues() throws Exception {
		final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((username, password, session) -> {
			logins.add(username + ":" + password);
			return "secret".equals(password);
		});
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(tmp.getRoot().toPath()));
		sshd.start();
		// the wrapper's own session setting is a hidden (blank) name; the host key check is set aside here
		String hostKeyChecking = JSch.getConfig("StrictHostKeyChecking");
		JSch.setConfig("StrictHostKeyChecking", "no");
		try {
			Map<String, String> form = new HashMap<String, String>();
			form.put("sftpRemoteHost", "127.0.0.1");
			form.put("sftpRemotePort", Integer.toString(sshd.getPort()));
			form.put("sftpUsername", "archiver");
			form.put("sftpPassword", "wrong");
			form.put("sftpArchiveName", "archive.tar");
			try {
				make(DestinationType.SFTP, form).open();
				fail("logged in with a wrong password");
			} catch (ServerException expected) {
			}

			logins.clear();
			form.put("sftpPassword", "secret");
			try {
				make(DestinationType.SFTP, form).open().close();
			} catch (RuntimeException blankChannelType) {
				// openChannel("") gives no channel
			}
			assertEquals("[archiver:secret]", logins.toString());
			waitFor(() -> sshd.getActiveSessions().isEmpty());
		} finally {
			JSch.setConfig("StrictHostKeyChecking", hostKeyChecking);
			sshd.stop(true);
		}
	}
}
