package com.dalralin.backup.server.web.tree.xml;

import com.dalralin.backup.server.filelayer.blockfile.BlockFileWriter;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads the MySQL configuration document a backup kept for a MySQL instance
 * of a host: the document the partition backup wrote, after its header
 * block, into the instance's file in the set's directory.
 */
public class DocumentLoader {

	private final Host host;

	/**
	 * @param user the user asking; the document is the same for every user
	 * @param host the host the MySQL instance belongs to
	 */
	public DocumentLoader(User user, Host host) {
		this.host = host;
	}

	/** The document of the instance's latest finished backup in the host's active set. */
	public Document load(String mysqlInstanceID) throws ServerException {
		return load(mysqlInstanceID, this.host.getActiveSetID(), -1L);
	}

	/**
	 * The document of a backup of a MySQL instance.
	 * 
	 * @param mysqlInstanceID the instance
	 * @param setID the set the backup belongs to
	 * @param mysqlIncrementalID the backup's incremental; -1 for the latest finished one
	 */
	public Document load(String mysqlInstanceID, long setID, long mysqlIncrementalID) throws ServerException {
		MYSQLIncremental found = null;
		try {
			UUID instance = new UUID(mysqlInstanceID);
			Iterator records = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient()
					.doGetAllByInstanceHostSet(instance.getMostSignificantBits(), instance.getLeastSignificantBits(),
							this.host.getHostID().getMostSignificantBits(), this.host.getHostID().getLeastSignificantBits(),
							setID, 0, Integer.MAX_VALUE).iterator();
			while (records.hasNext()) {
				MYSQLIncremental candidate = (MYSQLIncremental) records.next();
				long id = candidate.getIncremental().getIncrementalID();
				if (mysqlIncrementalID >= 0L ? id == mysqlIncrementalID
						: candidate.isIncrementalFinished() && (found == null || id > found.getIncremental().getIncrementalID())) {
					found = candidate;
				}
			}
		} catch (UUIDFormatException e) {
			throw new ServerException(mysqlInstanceID, e);
		} catch (OMException e) {
			throw new ServerException(e);
		} catch (OMNotFoundException e) {
			found = null;
		}
		if (found == null) {
			throw new ServerException(mysqlInstanceID);
		}
		Set set = found.getIncremental().getSet();
		File setDir = PartitionFileLayer.getSetDir(this.host, set, set.getStorageDisk(), false);
		File[] files = setDir.listFiles();
		String name = found.getFileName();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(name)) {
				return parse(files[i]);
			}
		}
		throw new ServerException(new File(setDir, name).getPath());
	}

	/** Parses the document held after the file's header block, less the zeros padding its last block. */
	private static Document parse(File file) throws ServerException {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			int end = bytes.length;
			while (end > BlockFileWriter.BLOCK_SIZE && bytes[end - 1] == 0) {
				end--;
			}
			byte[] xml = Arrays.copyOfRange(bytes, Math.min(BlockFileWriter.BLOCK_SIZE, end), end);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new ServerException(file.getPath(), e);
		}
	}
}
