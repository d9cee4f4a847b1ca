/*
 * Variant of the archive download page with its own page name, and so its own transaction. It
 * clears the inherited storagePool just before the archive name is loaded. Otherwise it reuses the
 * parent flow; getPathsString and recycle only delegate.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.util.web.WebDisplayErrorException;

import org.apache.log4j.Logger;

public class ArchiveDownloadPageBase  extends ArchiveDownloadPage {
	
	private static Logger log = Logger.getLogger(ArchiveDownloadPageBase.class.getName());
	
	/**
	 * This field hides the parent's pageName. The getPageName override below returns it, so
	 * process keys this page's transaction separately.
	 */
	public static final String pageName = decode("");
	
	/**
	 * Reverses the XOR obfuscation of a string constant.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 65;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 72;
				break;
			}
			// Same scheme as the parent's decoder, but with its own five-key cycle; for example,
			// index 7 gives 7 % 5 = 2 and is XORed with 65.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.web.download.ArchiveDownloadPage#loadArchiveName()
	 */
	@Override
	protected void loadArchiveName() throws WebDisplayErrorException {
		// In createWorkerServerClient, this runs after loadArchivePaths and before
		// createArchiveStream, so storagePool is null from that point to the end of the request.
		this.storagePool = null;
		super.loadArchiveName();
	}

	@Override
	public String getPageName() {
		return pageName;
	}
	
	@Override
	public String getPathsString() {
		return super.getPathsString();
	}
	
	@Override
	public void recycle() throws Exception {
		super.recycle();
	}
}
