package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * The options a file browser tree is built with.
 */
public class OptionSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Opaque flag that the code reads; stays false. */
	public static boolean singlePass;

	private final EnumSet<FileBrowserTreeOption> options = EnumSet.noneOf(FileBrowserTreeOption.class);

	public void add(FileBrowserTreeOption option) {
		options.add(option);
	}

	public boolean contains(FileBrowserTreeOption option) {
		return options.contains(option);
	}

	/**
	 * @return whether any of the options is set
	 */
	public boolean containsAny(EnumSet<FileBrowserTreeOption> any) {
		for (FileBrowserTreeOption option : any) {
			if (options.contains(option)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return options.toString();
	}
}
