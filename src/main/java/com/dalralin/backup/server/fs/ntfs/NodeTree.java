/*
 * Resolves the attribute list of one root record into a map from a type-plus-name key to the
 * attribute match. readEntries reads list entries from the root's type-32 attribute. For each
 * entry it calls loadNode to fetch the referenced record and finds the attribute there by type and
 * id. loadNode caches records by number, starting with the root, and reads new ones from source.
 * readEntries may swap source for a merged stream partway through, so records loaded after that
 * come from the new stream.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.block.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the attribute list of a record and collects the attributes it
 * refers to, loading the referenced records as needed.
 */
public class NodeTree {

	private static Logger log = Logger.getLogger(NodeTree.class.getName());
	private static final String[] messages=new String[]{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};

	protected FsContext root;
	protected Source source;
	/**
	 * Record number as Long to FsContext; seeding it with the root means entries pointing back at
	 * the root reuse that object.
	 */
	protected Map nodeCache;

	// -- text constants are kept XOR-masked with a five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 0) return "";
		int n = 0;
		do {
			int key;
			switch (n % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 28;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 8;
				break;
			default:
				key = 60;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	public NodeTree(FsContext root, Source source) {
		this.root = root;
		this.source = source;
		nodeCache = new HashMap();
		nodeCache.put(new Long(root.getRecordNumber()), root);
	}
 
	public Map readEntries() throws FsException, IOException {
		boolean debug = AbstractRecord.debugMode;
		Map entries = new HashMap();
		List list = new ArrayList();
		// Returns null rather than an empty map when the root has no type-32 attribute.
		RecordMatch match = root.findAttribute(32, "");
		if (match == null) {
			return null;
		}
		Source data = match.openLeft();

		int offset = 0;
		// Entries are read back to back until their summed lengths reach the attribute length,
		// e.g. entries of 32, 32 and 40 bytes against a length of 104 give three.
		while (offset < match.getHeader().getLength()) {
			NodeEntry ent = new NodeEntry();
			ent.setRecord(root.getRecord());
			ent.load(data);
			offset += ent.getLength();
			list.add(ent);
			if (debug) {
				break;
			}
		}
		for (Iterator iter = list.iterator() ; iter.hasNext() ;) {
			NodeEntry nodeEntry = (NodeEntry) iter.next();
			FsContext file = loadNode(nodeEntry.getRecordNumber());
			RecordMatch indexMatch = file.findAttributeById((int) (nodeEntry.getType()), nodeEntry.getAttributeId());
			if (indexMatch == null) {
				// -- inconsistent
				throw new FsException(messages[2] + nodeEntry.getType()
						+ messages[0] + nodeEntry.getAttributeId()
						+ messages[4] + nodeEntry.getRecordNumber());
			}
			// The key joins the type number and the attribute name, so same-named attributes of
			// different types stay apart.
			String key = Long.toString(indexMatch.getType()) + "" + indexMatch.getName();
			if (indexMatch instanceof FileMatch) {
				Object entry = entries.get(key);
				// A first occurrence is stored as is. A later FileMatch with the same key is
				// merged into the stored one, and a stored value that is not a FileMatch throws.
				if (entry == null) {
					// -- first occurrence
				} else {
					FileNode fn = null;
					if (entry instanceof FileMatch) {
						FileMatch fm = (FileMatch) entry;
						fn = (FileNode) file.getLayout();
						// A record whose base record differs from the root is only logged and is
						// still merged.
						if (fn.getBaseRecord() != root.getRecordNumber()) {
							log.warn(messages[1]
									+ fn.getBaseRecord()
									+ messages[0]
									+ root.getRecordNumber()
									+ messages[0]
									+ key
									+ "");
						}
						fm.merge((FileMatch) indexMatch);
						// For record 0's unnamed type-128 stream, the merged match becomes source
						// for every later loadNode. In debug mode the loop then falls through and
						// stores the new match under the key.
						if ( root.getRecordNumber()==0
									&& fm.getType() == 128L
									&& fm.getHeader().getNameLength() == 0
									) {
							// -- the merged stream of record 0 becomes the source for loading records
							source = fm.openLeft();
							if (!debug) {
								continue;
							}
						} else {
							continue;
						}
					} else {
						throw new FsException(messages[3]);
					}
				}
			}
			entries.put(key, indexMatch);
			if (debug) {
				break;
			}

		}
		return entries;
	}

	// -- loads a record by number, caching it
	private FsContext loadNode(long offset) throws FsException, IOException {
		// Cache hits return the same FsContext, so several entries pointing at one record share
		// one load.
		FsContext file = (FsContext) nodeCache.get(new Long(offset));
		if (file != null) {
			// -- already loaded
			return file;
		}
		// -- create
		file = new FsContext(root.getFormat(), root.getDevice(), offset);
		file.setRecord(root.getRecord());
		// The argument is a record number read at number times the root's block size, e.g. record
		// 5 with 1024-byte blocks starts at 5120; source must be a Node2 for the cast below.
		source.seek(offset * root.getBlockSize());
		file.load((Node2) source);
		nodeCache.put(new Long(offset), file);
		return file;
	}
}
