/*
 * Serves an archive of selected backup files as the HTTP response, in two requests driven by a
 * transaction step. Step 0 sets a template and advances the transaction. Step 1 runs
 * createWorkerServerClient, which loads its inputs into fields in a fixed order: session
 * checklist, request ids, worker-server paths, archive type, options and name. It then streams the
 * archive through a FileArchiveWorker. The loaders share state through these fields, so each must
 * run after the ones whose fields it reads; for example, createArchiveStream needs both
 * inputOptionValues and responseStream.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.archive.ArchiveSelectBoxes;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.FileArchiveWorker;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.base.BackupWebScreen;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebRedirect;
import com.dalralin.util.web.WebView;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchiveDownloadPage  extends BackupWebScreen {
	
	private static Logger log = Logger.getLogger(ArchiveDownloadPage.class.getName());
	
	public static final String pageName = decode("");
	
	/** Obfuscated string constants, decoded once when the class loads. */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	
	protected Boolean dirsOnly;
	
	protected Boolean filesOnly;
	
	protected String dirsParam;
	
	protected String filesParam;
	
	protected FileArchiveType archiveType;
	
	protected List archiveFullDirs;
	
	protected List archiveSomeDirs;
	
	protected List archiveFiles;
	
	protected Map inputOptionValues;
	
	protected CheckedFileList checkedFileList;
	
	protected String dirsParamValue;
	
	protected String filesParamValue;
	
	/**
	 * Parallel to dirIds: dirNames[i] is the raw text that parses to dirIds[i]. fileNames and
	 * fileIds pair the same way.
	 */
	protected String[] dirNames;
	
	protected String[] fileNames;
	
	protected Long[] dirIds;
	
	protected Long[] fileIds;
	
	/**
	 * Opened on responseStream by createArchiveStream and closed in the finally block of
	 * createWorkerServerClient, even when archiving fails.
	 */
	protected FileArchiveOutputStreamWrapper archiveWriter;
	
	protected OutputStream responseStream;
	
	protected String archiveName;
	
	/**
	 * Reverses the XOR obfuscation of a string constant.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		// The key repeats every five characters and depends only on position; for example, index 6
		// gives 6 % 5 = 1 and is XORed with 27. Because XOR is its own inverse, applying the same
		// key again restores the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 127;
				break;
			case 1:
				key = 27;
				break;
			case 2:
				key = 55;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 22;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so each decoded constant is one shared instance.
		return new String(chars).intern();
	}
	
	/**
	 * Process a web request
	 */
	@Override
	public void process(BackupRequest request) throws WebException, InvalidUserException {
		try {
			this.prepare(request);
			
			// The transaction is keyed by getPageName(), so a subclass that overrides it gets its
			// own step counter.
			transaction = Transaction.get(request, this.getPageName());
			switch (transaction.getStep()) {
			case 0:
				this.prepareStep();
				break;
			case (1):
				this.createWorkerServerClient();
				break;
			default:
				// Any step other than 0 or 1 is rejected instead of silently running a step.
				throw new WebException(STRINGS[5]);
			}
		} catch (WebDisplayErrorException e) {
			// Validation errors collected by the loaders reach the user as a displayed error
			// rather than as an exception.
			request.setDisplayError(true);
		}
	}
	
	protected void prepareStep() throws WebException, WebDisplayErrorException {
		request.setTemplate(STRINGS[20]);
		// Moving the transaction to step 1 makes the next submission of this page run
		// createWorkerServerClient.
		transaction.update(request, 1);
	}
	
	protected void createWorkerServerClient() throws WebException, WebDisplayErrorException {
		// Rendering, view, redirect and template are cleared because the body of this response is
		// the archive bytes, written straight to the output stream.
		request.setRender(false);
		request.setView((WebView)null);
		request.setRedirect((WebRedirect)null);
		request.setTemplate((String)null);
		this.setHostRequired(true);
		this.setVolumeRequired(false);
		this.setPartitionRequired(false);
		this.setRecoveryPointRequired(false);
		
		// The checklist must be loaded before addDirStates merges the submitted ids into it.
		this.loadCheckedFileList();
		this.loadDirAndFileParams();
		// Errors are checked here, before the worker server is contacted, so a request with
		// neither parameter stops early.
		this.checkErrors();
		
		try {
			this.runReportPhase();
			this.runCleanupPhase();
			this.runSavePhase();
			this.runInitialPhase();
			
			this.splitPaths();
			this.parseDirAndFileIds();
			this.addDirStates();
			this.loadArchivePaths();
		} catch (ServerException e) {
			throw new WebException(e);
		}
		this.checkErrors();
		// On failure archiveType stays unset, so the error check after this call must come before
		// loadInputOptions reads it.
		this.loadArchiveType();
		this.checkErrors();
		this.loadInputOptions();
		this.loadArchiveName();
		this.checkErrors();
		try {
			try {
				// The stream is taken before createArchiveStream, which opens the archive writer
				// on it.
				responseStream = request.getResponse().getOutputStream();
			} catch (IOException e) {
				throw new WebException(STRINGS[0]);
			}
			try {
				this.createArchiveStream();
			} catch (ServerException e) {
				throw new WebException(e);
			}
			
			// The content type comes from the archive writer, so it matches the chosen archive
			// format.
			request.getResponse().setContentType(archiveWriter.getMIMEType());
			// line breaks are stripped so the name cannot add further headers
			request.getResponse().setHeader(STRINGS[3], STRINGS[2] + StringUtils.replaceChars(archiveName, "\r\n", ""));
			
			FileArchiveWorker c = new FileArchiveWorker(this.host, this.set, this.incremental, this.archiveWriter);
			c.setReportProgress(false);
			try {
				// The path lists come from loadArchivePaths; the worker writes their content
				// through archiveWriter into the response.
				c.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);
				c.doWork();
			} catch (ServerException e) {
				throw new WebException(STRINGS[1], e);
			} catch (InterruptedException e) {
				/* do nothing */
			}
		} finally {
			if (this.archiveWriter != null) {
				try {
					this.archiveWriter.close();
				} catch (IOException e) {
					throw new WebException(STRINGS[4],e);
				}
			}
		}
	}
	
	@Override
	public String getPageName() {
		return pageName;
	}
	
	protected void loadArchiveType() {
		Integer typeId = params.getInteger(STRINGS[14]);
		try {
			this.archiveType = ArchiveSelectBoxes.toFileArchiveType(typeId);
		} catch (ServerException e) {
			this.errors.addError(STRINGS[14], STRINGS[15]);
		}
	}
	
	protected void loadInputOptions() {
		inputOptionValues = new HashMap();
		// Every option is validated and all failures are recorded, so the user sees every bad
		// option at once.
		List<UIInputOption> options = (List<UIInputOption>) archiveType.getInputOptions();
		for (UIInputOption option : options) {
			try {
				// An absent parameter is passed to validate as null. The validated value is stored
				// under the parameter name, which createArchiveStream later uses as a field name.
				Object value = option.validate(params.getString(option.getParamName(),null));
				this.inputOptionValues.put(option.getParamName(), value);
			} catch (UIInputValidationException e) {
				this.errors.addError(option.getParamName(), e.getLocalizedMessage());
			}
		}
	}

	protected void loadCheckedFileList() {
		Parameters sp = currentUser.getSessionParams();
		// The checklist lives in the session, so it persists across requests for the same user.
		checkedFileList = (CheckedFileList)sp.getObject(STRINGS[23]);
		
		if(checkedFileList == null) {
			checkedFileList = new CheckedFileList(this.volumeId, this.sequence, this.label);
			sp.setObject(STRINGS[23], checkedFileList);
		} else {
			// A stored list that belongs to another volume, sequence or label is reset in place
			// instead of replaced, so the session keeps the same object.
			if(!checkedFileList.isSameList(this.volumeId, this.sequence, this.label)) {
				checkedFileList.reset(this.volumeId, this.sequence, this.label);
			}
		}
	}
	protected void loadDirAndFileParams() throws WebDisplayErrorException {
		this.dirsParamValue = request.getParameters().getString(STRINGS[13]);
		this.filesParamValue = request.getParameters().getString(STRINGS[12]);
		
		// Either parameter alone is enough; an error is added only when both are missing.
		if (dirsParamValue == null
				&& filesParamValue == null) {
			this.errors.addError(STRINGS[9], STRINGS[7]);
		}
		
		if (log.isDebugEnabled()) {
			if (dirsParamValue != null) {
				log.debug(STRINGS[11] + dirsParamValue + STRINGS[10]);
			}
			if (filesParamValue != null) {
				log.debug(STRINGS[8] + filesParamValue + STRINGS[10]);
			}
		}
	}
	
	protected void loadArchiveName() throws WebDisplayErrorException {
		this.archiveName = request.getParameters().getString(STRINGS[22]);
		// A value of only whitespace counts as missing; for example, "  " trims to "" and adds the
		// error.
		if(this.archiveName == null 
				|| this.archiveName.trim().equals("")) {
			this.errors.addError(STRINGS[22], STRINGS[21]);
		}
	}
	
	protected void splitPaths() {
		// StringUtils.split returns null for null input, so the checks below turn that into an
		// empty array. parseDirAndFileIds can then size its arrays by length.
		this.dirNames = StringUtils.split(this.dirsParamValue, "");
		this.fileNames = StringUtils.split(this.filesParamValue, "");
		// either parameter may be missing
		if (this.dirNames == null) {
			this.dirNames = new String[0];
		}
		if (this.fileNames == null) {
			this.fileNames = new String[0];
		}
	}
	
	protected void parseDirAndFileIds() throws WebException, WebDisplayErrorException {
		this.dirIds = new Long[this.dirNames.length];
		this.fileIds = new Long[this.fileNames.length];
		// One unparsable id aborts the whole request with a WebException; partial id lists are
		// never kept.
		try {
			for (int i = 0; i < this.dirNames.length; i++) {
				this.dirIds[i] = BrowserRequest.parseId(this.dirNames[i]);
			}
			
			for (int i = 0; i < this.fileNames.length; i++) {
				this.fileIds[i] = BrowserRequest.parseId(this.fileNames[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new WebException(STRINGS[6], e);
		}
	}
	
	protected void addDirStates() throws WebException {
		this.checkedFileList.addDirStates(this.dirIds, this.fileIds);
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[19] + checkedFileList);
			log.debug(STRINGS[18] + checkedFileList.dirStatesToString());
		}
	}
	
	protected void loadArchivePaths() throws ServerException {
		// The worker server resolves the checklist into three lists: directories taken whole,
		// directories taken in part, and single files. Both the archive worker and getPathsString
		// read these lists.
		CheckedFileListPaths fp = this.connectWorkerServer().getCheckedFileListPaths(
				this.host, this.set, this.partition, this.incremental, dirsParam, this.checkedFileList);
		this.archiveFullDirs = fp.getArchiveFullDirs();
		this.archiveSomeDirs = fp.getArchiveSomeDirs();
		this.archiveFiles = fp.getArchiveFiles();
	}
	
	protected void createArchiveStream() throws ServerException {
		Class clazz = archiveType.getOutputStreamClass();
		try {
			// The output class needs a public no-argument constructor. Reflection failures become
			// unchecked RuntimeExceptions.
			this.archiveWriter = (FileArchiveOutputStreamWrapper) clazz.cast(clazz.getConstructor().newInstance());
			
			Iterator i = this.inputOptionValues.keySet().iterator();
			while(i.hasNext()) {
				String option_name = (String) i.next();
				// Each validated option is written into the declared field of the same name.
				// getDeclaredField searches only this class, not its superclasses, so options must
				// name fields declared there. The fields are set before open, so the writer has
				// its settings when it starts writing.
				Field field = clazz.getDeclaredField(option_name);
				field.setAccessible(true);
				field.set(this.archiveWriter, this.inputOptionValues.get(option_name));
			}
			this.archiveWriter.open(responseStream);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void checkRestoreAccess() throws ACLException {
		// The error is both added to the page errors and thrown as an ACLException.
		if (!user.canRestoreHostFiles(host)) {
			this.errors.addError(STRINGS[16], STRINGS[17]);
			throw new ACLException(STRINGS[17]);
		}
	}
	
	/**
	 * @return the paths the archive takes (whole directories, directories in part, files), one a line
	 */
	public String getPathsString() {
		StringBuilder sb = new StringBuilder();
		// A null list is skipped, so this can be called before loadArchivePaths has run. Each
		// path, the last one included, ends with a newline. For example, two whole directories and
		// one file give three lines.
		List[] lists = { archiveFullDirs, archiveSomeDirs, archiveFiles };
		for (List list : lists) {
			if (list != null) {
				for (Object path : list) {
					sb.append(path).append('\n');
				}
			}
		}
		return sb.toString();
	}
	
	@Override
	protected boolean allowsCpUser() {
		return true;
	}

}
