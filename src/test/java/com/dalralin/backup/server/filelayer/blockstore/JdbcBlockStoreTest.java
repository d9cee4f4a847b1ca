package com.dalralin.backup.server.filelayer.blockstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Revisions of a block store in SQLite: SqliteBlockStore's driver name and
 * URL prefix are hidden (blank), so the store is reached through a subclass
 * naming the SQLite driver.
 */
public class JdbcBlockStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static class Store extends SqliteJDBCBlockStore {
		Store(File file) {
			super(file, 4096, VacuumMode.VACUUM_MODE_INCREMENTAL,
					new StoreContext(512));
		}

		Store(File file, StoreContext context) {
			super(file, context);
		}

		@Override
		public String getStoreType() {
			return "sqlite";
		}

		@Override
		protected String getDriverClassName() {
			return "org.sqlite.JDBC";
		}

		@Override
		protected String getConnectionUrl() {
			return "jdbc:sqlite:" + path;
		}
	}

	private static BlockData block(long offset, int value) {
		byte[] data = new byte[] { (byte) value, 1, 2 };
		return new BlockData(offset, new byte[] { (byte) value }, false, data, 0);
	}

	@Test
	public void aRevisionReadsUnchangedBlocksFromEarlierOnes() throws Exception {
		Store store = new Store(new File(folder.getRoot(), "blocks.db"));
		store.connect();
		store.formatStore(1L << 20, "", 0, EncryptionType.NONE);

		BlockHandle first = store.createBlock(3, CompressionType.ZLIB);
		first.writeBlock(block(0, 10));
		first.writeBlock(block(1, 11));
		first.close(true);
		BlockHandle second = store.createBlock(3, CompressionType.ZLIB);
		second.writeBlock(block(1, 21));
		second.close(true);

		BlockStoreReader one = store.loadBlock(1);
		assertEquals(3, one.getBlockCount());
		assertEquals(11, one.readBlock(1)[0]);
		one.close();
		BlockStoreReader two = store.loadBlock(2);
		assertEquals(10, two.readBlock(0)[0]);
		assertEquals(21, two.readBlock(1)[0]);
		assertNull(two.readBlock(2));
		assertArrayEquals(new byte[] { 21 }, store.findBlock(2, 1).getHash());
		two.close();

		try {
			store.loadBlock(3);
			fail();
		} catch (BlockStoreException expected) {
		}
		store.close();
	}

	@Test
	public void anOpenedStoreHasTheBlockSizeItWasFormattedWith() throws Exception {
		File file = new File(folder.getRoot(), "blocks.db");
		Store store = new Store(file);
		store.connect();
		store.formatStore(0L, null, 0, EncryptionType.NONE);
		store.close();

		// as BlockStoreManager opens a store: no block size known yet
		Store opened = new Store(file, new StoreContext(0));
		opened.connect();
		opened.initializeStore();
		assertEquals(512, opened.getBlockSize());
		opened.close();
	}
}
