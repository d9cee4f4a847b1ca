package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.block.Node2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A symbolic link whose target is held in a data block.
 */
public class SlowSymlink implements FileEntry {
	protected String target;

	public SlowSymlink(DataNode content) throws IOException {
		Node2 in = content.getNode2();
		byte[] data = new byte[(int) in.getLength()];
		int read = 0;
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		this.target = new String(data, 0, read, StandardCharsets.UTF_8);
	}

	@Override
	public String getLinkTarget() {
		return this.target;
	}
}
