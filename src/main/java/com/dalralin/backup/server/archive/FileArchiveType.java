package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.BooleanUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An archive format. Each format names the writer class and the input options
 * whose names are that class's fields. The ordinal is the value of the
 * archive select box.
 */
public enum FileArchiveType {
	TAR("TAR", TarArchiveOutputStream.class,
			new BooleanUIInputOption("tarUseCompression")),
	ZIP("ZIP", ZipArchiveOutputStreamWrapper.class,
			new IntegerUISelectOption("zipCompressionLevel", false, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }));

	private final String description;
	private final Class<? extends FileArchiveOutputStreamWrapper> outputStreamClass;
	private final List<UIInputOption> inputOptions;

	private FileArchiveType(String description, Class<? extends FileArchiveOutputStreamWrapper> outputStreamClass,
			UIInputOption... inputOptions) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		this.inputOptions = Collections.unmodifiableList(Arrays.asList(inputOptions));
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the writer class, made by its no-argument constructor
	 */
	public Class<? extends FileArchiveOutputStreamWrapper> getOutputStreamClass() {
		return outputStreamClass;
	}

	/**
	 * @return the {@link UIInputOption}s asked for this format
	 */
	public List<UIInputOption> getInputOptions() {
		return inputOptions;
	}
}
