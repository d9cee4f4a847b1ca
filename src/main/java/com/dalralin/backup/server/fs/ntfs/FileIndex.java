/*
 * Builds a name-to-position index for one FsContext record from its attributes, looked up by
 * numeric type and the shared label. The constructor runs loadLists first, which gathers the raw
 * entries of attribute 144 and, when present, of attribute 160 into two lists that openLeft and
 * openRight wrap for the volume's device. It then runs buildIndex, which reads records again from
 * attribute 144 itself. When that attribute's header says so, it also reads the blocks of
 * attribute 160 that the bitmap in attribute 176 marks. The result fills pageMap, which getEntries
 * returns.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.block.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileIndex implements FsDirectory {
	protected FsContext volume;
	/**
	 * Left-side entries of attribute 144 followed by those of attribute 160; rightEntries holds
	 * the right sides in the same order.
	 */
	protected List leftEntries;
	protected List rightEntries;
	/**
	 * Payload name to BlockRef of the record offset, or BlockRef(-1) for names seen only by the
	 * collectors.
	 */
	protected Map pageMap;
	private static final String label = decode("");

	// -- text constants are kept XOR-masked with a five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 0) return "";
		int n = 0;
		// Each character is XORed with the key picked by its position modulo 5, and the result is
		// interned.
		do {
			int key;
			switch (n % 5) {
			case 0:
				key = 77;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 33;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 47;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	public FileIndex(FsContext root) throws FsException, IOException {
		this.volume = root;

		loadLists();
		buildIndex();
		
	}
	
	private void loadLists() {
		// In debug mode every loop in this class stops after its first item.
		boolean debug=AbstractRecord.debugMode;
		
		leftEntries = new ArrayList();
		rightEntries = new ArrayList();
		RecordMatch match;
		Iterator iter;
		iter = volume.findAttribute(144, label).openLeft()
				.entryIterator();
		while (iter.hasNext()) {
			leftEntries.add(iter.next());
			
			if(debug){
				break;
			}
		}
		iter = volume.findAttribute(144, label).openRight().entryIterator();
		while (iter.hasNext()) {
			rightEntries.add(iter.next());
			if(debug){
				break;
			}
		}

		// Attribute 160 is optional; without it the lists keep only the entries of attribute 144.
		match = volume.findAttribute(160, label);
		if (match == null) {
			return;
		}

		iter = match.openLeft().entryIterator();
		while (iter.hasNext()) {
			leftEntries.add(iter.next());
			
			if(debug){
				break;
			}
		}
		iter = match.openRight().entryIterator();
		while (iter.hasNext()) {
			rightEntries.add(iter.next());
			if(debug){
				break;
			}
		}
	}
	
	/**
	 * Records are keyed by a BlockRef of their offset. A new record replaces the stored one only
	 * when the stored payload state is 2; otherwise the first record seen for that offset stays.
	 */
	private void addIfNewer(Map map, RecordHeader newVal) {
		BlockRef key = new BlockRef(newVal.getOffset());
		RecordHeader rh = (RecordHeader) map.get(key);
		if (rh == null
				|| rh.getPayload().getState() 
						== 2) {
			map.put(key, newVal);
		}
	}

	private void buildIndex() throws FsException, IOException {
		boolean debug=AbstractRecord.debugMode;
		
		pageMap = new HashMap();
		Map map = new HashMap();
		Set pageMapIndex = new HashSet();
		
		Source rootData = volume.findAttribute(144, label).openLeft();
		AttributeReader sprReader = new AttributeReader();
		sprReader.setRecord(volume.getRecord());
		sprReader.load(rootData);
		RecordHeader rh;
		
		for (Iterator iter = sprReader.getRecords().iterator();
				iter.hasNext();) {
			rh = (RecordHeader) iter.next();
			// Only records with flag bit 2 clear are indexed, e.g. flags 1 is kept and flags 3 is
			// skipped.
			if ((rh.getFlags() & 2) == 0) {
				addIfNewer(map, rh);
			}
			
			if(debug){
				break;
			}
		}
		// Flag bit 1 on the root header means more records sit in index blocks of attribute 160,
		// with attribute 176 marking which blocks to read.
		if ((sprReader.getHeader().getFlags() 
				& 1) != 0) {
			// -- large dataset, there are multiple entries
			Source allocation = volume.findAttribute(160, label).openLeft();
			Node2 bmpNode = volume.findAttribute(176, label).openLeft();
			int bit = 0;
			int index = -1;
			// Each bitmap byte covers eight blocks, lowest bit first, and index counts bits from 0
			// across all bytes. For bytes 0x05 then 0x01, blocks 0, 2 and 8 are read, at 0, 8192
			// and 32768 with a 4096-byte index block size.
			while ((bit = bmpNode.read()) != -1) {
				int bitIndex = 0;
				while (bitIndex < 8) {
					index++;
					if ((bit & (1 << bitIndex)) != 0) {
						// -- find the offset, then get the entry from the file
						RecordCollector sp = new RecordCollector(volume.getFormat());
						sp.setRecord(volume.getRecord());
						// All collectors add names into the same set, which the final loop checks
						// against pageMap.
						sp.setNames(pageMapIndex);
						long pos = index * sprReader.getIndexBlockSize();
						allocation.seek(pos);
						sp.load(allocation);
						for (Iterator iter
								= sp
										.getRecords().iterator();
								iter.hasNext();) {
							rh = (RecordHeader) iter.next();
							if ((rh.getFlags() 
									& 2) == 0) {
								addIfNewer(map, rh);
							}
							if(debug){
								break;
							}
						}
					}
					bitIndex++;
					if(debug){
						break;
					}
				}
				if(debug){
					break;
				}
			}
		}
		
		// When two kept records share a payload name, whichever the HashMap yields later wins.
		for (Iterator iter = map.values().iterator();
				iter.hasNext();) {
			rh = (RecordHeader) iter.next();
			pageMap.put(rh.getPayload().getName(),
					new BlockRef(rh.getOffset()));
			if(debug){
				break;
			}
		}
		for (Iterator iter = pageMapIndex.iterator();
				iter.hasNext();) {
			String name = (String) iter.next();
			Object o = pageMap.get(name);
			if (o == null) {
				// -- insert orphan name
				pageMap.put(name, 
						new BlockRef(-1L));
			}
			if(debug){
				break;
			}
		}
	}


	public int getDepth() {
		
		return 0;
	}

	public String getName() {
		return "";
	}

	public Node2 openLeft() {
		return new Node2(volume.getDevice(),
				leftEntries);
	}

	public Node2 openRight() {
		return new Node2(volume.getDevice(),
				rightEntries);
	}

	@Override
	public Map getEntries() {
		// Returns the live map, so changes by callers alter this index.
		return pageMap;
	}

}
