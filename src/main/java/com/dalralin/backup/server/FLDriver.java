/*
 * Command-line driver that runs one operation per invocation over FL files: backup, restore,
 * verify, check, info, block and range dumps, block size listings, plus key pair generation,
 * private key encryption and decryption, and public key export. main configures log4j, registers
 * the BouncyCastle provider and parses the arguments with commons-cli. It then tests system
 * properties in a fixed order, and the first one that is set picks the branch. Each branch reads
 * the buffer size, checks how many positional arguments there are, echoes them and calls one
 * public method. The file methods split a path into parent directory and name, build a TestTask
 * and time it through runTimedTask, while the key methods set the property strings[9] before
 * CryptoUtils.loadKeyPair.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.page.BlockSizes;
import com.dalralin.backup.server.task.test.BackupTask;
import com.dalralin.backup.server.task.test.BlockTask;
import com.dalralin.backup.server.task.test.CheckTask;
import com.dalralin.backup.server.task.test.InfoTask;
import com.dalralin.backup.server.task.test.RangeTask;
import com.dalralin.backup.server.task.test.RestoreTask;
import com.dalralin.backup.server.task.test.TestTask;
import com.dalralin.backup.server.task.test.VerifyTask;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Driver for testing and verifying FL files. Also acts as entry point for key
 * generation and encryption/decryption flags.
 */
public class FLDriver {
	/**
	 * Handed to ByteUtil.checkOptions as the program name. It is computed during class
	 * initialization before the strings array exists, which works because decode reads only its
	 * argument.
	 */
	private static final String programName = decode("");
	/**
	 * This class's log4j logger. The branches in main use it for fatal errors, the flag readers
	 * use it for info lines, and the verify branch checks whether it has appenders of its own.
	 */
	static Logger logger = Logger.getLogger(FLDriver.class
			.getName());
	/**
	 * Buffer size used by readBufferSizeProperty when the system property strings[28] is absent.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Block size passed to the backup, restore and range tasks; the verify, info, check and block
	 * tasks are built without it.
	 */
	private static final int BLOCK_SIZE = 256;
	/**
	 * Set only by readBufferSizeProperty and read only by runBackupTask. It stays at the int
	 * default 0 if a backup is started without first calling readBufferSizeProperty, so main calls
	 * that method at the top of every branch.
	 */
	private int bufferSize;
	/**
	 * Rebuilt from scratch on every initOptions call and read by the parser and
	 * ByteUtil.checkOptions.
	 */
	private Options options;
	/**
	 * Long names of every option built without an argument, all eighteen of them, handed to
	 * ByteUtil.checkOptions.
	 */
	private String[] requiredOptions;
	/**
	 * Long names of the four options that take a value, in the order they are built below.
	 */
	private String[] requiredArgs;
	/**
	 * Assigned once in main from System.getProperties() and used only to choose which branch runs.
	 */
	private Properties systemProperties;

	/**
	 * Builds the option table and the two name lists that parseCommandLine passes on. Every flag's
	 * long name is also a key that main reads back with getProperty.
	 */
	private void initOptions() {
		requiredOptions = new String[] { strings[74], strings[52],
				strings[61], strings[63], strings[53], strings[76],
				strings[67], strings[77], strings[72], strings[50],
				strings[47], strings[41], strings[62], strings[19],
				strings[14], strings[40], strings[55], strings[86] };
		requiredArgs = new String[] { strings[13], strings[12],
				strings[16], strings[28] };
		// Each flag gets an empty short name and is known only by its long name. The false third
		// argument means the option takes no value, and the fourth argument is its help text.
		Option sync = new Option("", strings[74], false, strings[99]);
		Option restoreApp = new Option("", strings[52], false, strings[101]);
		Option checkTask = new Option("", strings[61], false, strings[97]);
		Option fileInfo = new Option("", strings[63], false, strings[98]);
		Option verify = new Option("", strings[53], false, strings[95]);
		Option readBlockTask = new Option("", strings[76], false, strings[81]);
		Option rangeTask = new Option("", strings[67], false, strings[89]);
		Option generateKeyPair = new Option("", strings[77], false, strings[94]);
		Option decryptFile = new Option("", strings[47], false, strings[51]);
		Option encryptFile = new Option("", strings[72], false, strings[82]);
		Option writePublicKey = new Option("", strings[50], false, strings[46]);
		Option writeKeyBytes = new Option("", strings[41], false, strings[96]);
		Option printPublicKey = new Option("", strings[62], false, strings[88]);
		Option compress = new Option("", strings[19], false, strings[84]);
		Option encrypt = new Option("", strings[14], false, strings[93]);
		Option blockChecksums = new Option("", strings[40], false, strings[87]);
		Option verbose = new Option("", strings[86], false, strings[100]);
		// OptionBuilder holds static state that create() consumes and resets. Each
		// withArgName/hasArg/withDescription/withLongOpt group must therefore be followed by its
		// own create call before the next group starts, or settings would leak into the next
		// option.
		OptionBuilder.withArgName(strings[13]);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(strings[85]);
		OptionBuilder.withLongOpt(strings[13]);
		Option keyFile = OptionBuilder.create("");
		OptionBuilder.withArgName(strings[12]);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(strings[92]);
		OptionBuilder.withLongOpt(strings[12]);
		Option keyPassword = OptionBuilder.create("");
		OptionBuilder.withArgName(strings[16]);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(strings[91]);
		OptionBuilder.withLongOpt(strings[16]);
		Option threadCount = OptionBuilder.create("");
		OptionBuilder.withArgName(strings[28]);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(strings[83]);
		OptionBuilder.withLongOpt(strings[28]);
		// This local Option named bufferSize shadows the int field of the same name inside this
		// method only; the field is not touched here.
		Option bufferSize = OptionBuilder.create("");
		OptionBuilder.withLongOpt(strings[55]);
		OptionBuilder.withDescription(strings[90]);
		// Built without hasArg, so it is a flag. main reads the same name through
		// Boolean.getBoolean for the verify task's compressToFile argument.
		Option check = OptionBuilder.create();
		// Every option built above is registered here. commons-cli rejects an option on the
		// command line that is not in this table, so a new option must be both built and added.
		options = new Options();
		options.addOption(sync);
		options.addOption(restoreApp);
		options.addOption(checkTask);
		options.addOption(fileInfo);
		options.addOption(verify);
		options.addOption(readBlockTask);
		options.addOption(rangeTask);
		options.addOption(generateKeyPair);
		options.addOption(decryptFile);
		options.addOption(encryptFile);
		options.addOption(writePublicKey);
		options.addOption(writeKeyBytes);
		options.addOption(printPublicKey);
		options.addOption(compress);
		options.addOption(encrypt);
		options.addOption(verbose);
		options.addOption(keyFile);
		options.addOption(keyPassword);
		options.addOption(threadCount);
		options.addOption(bufferSize);
		options.addOption(blockChecksums);
		options.addOption(check);
	}

	/**
	 * Returns the parsed command line or ends the process with status 1; it never returns null to
	 * main.
	 */
	private CommandLine parseCommandLine(String[] args) {
		CommandLine commandLine = null;
		// Must run before parsing, because both the parser and ByteUtil.checkOptions read the
		// fields it fills.
		initOptions();
		try {
			CommandLineParser parser = new PosixParser();
			try {
				// Only the positional arguments from this result are used later, through getArgs
				// in main.
				commandLine = parser.parse(options, args);
			} catch (ParseException e) {
				// A parse error prints its message and is rethrown, so the outer catch ends the
				// process. An exception from checkOptions reaches that catch without printing
				// anything here.
				System.err.println(strings[29] + e.getMessage());
				throw e;
			}

			ByteUtil.checkOptions(commandLine, options, requiredOptions,
					requiredArgs, programName);
		} catch (Exception e) {
			// Any failure in parsing or checking ends the process here with exit status 1.
			System.exit(1);
		}
		return commandLine;
	}

	/**
	 * Sets bufferSize from the system property strings[28], or to 4096 when it is unset. A value
	 * that Integer.parseInt rejects becomes a FileLayerException. Any int it accepts, including
	 * zero or a negative number, is stored as is.
	 */
	private void readBufferSizeProperty() throws FileLayerException {
		if (System.getProperty(strings[28]) == null) {
			bufferSize = DEFAULT_BUFFER_SIZE;
		} else {
			try {
				bufferSize = Integer.parseInt(System.getProperty(strings[28]));
			} catch (NumberFormatException e) {
				throw new FileLayerException(strings[27], e);
			}
		}
	}

	/**
	 * Runs the task and prints the elapsed wall-clock milliseconds between the two messages. For
	 * example, a start of 1000 and an end of 1250 prints 250. If execute throws, the exception
	 * propagates and no time is printed.
	 */
	private void runTimedTask(TestTask task) throws ServerException {
		long startTime = 0, endTime = 0;
		startTime = System.currentTimeMillis();
		task.execute();
		endTime = System.currentTimeMillis();
		System.out.println(strings[25] + new Long((endTime - startTime)).toString()
				+ strings[26]);
	}

	/**
	 * Returns null unless the system property strings[14] is set. When it is set, the properties
	 * strings[13] and strings[12] are both required, and a missing one ends the process with
	 * status 1 before any key is loaded.
	 */
	private CryptoKey loadCryptoKey() throws ServerException {
		CryptoKey key = null;
		if (System.getProperty(strings[14]) != null) {

			if (System.getProperty(strings[13]) == null) {
				System.err.println(strings[10]);
				System.exit(1);
			}

			if (System.getProperty(strings[12]) == null) {
				System.err.println(strings[15]);
				System.exit(1);
			}

			// CryptoUtils.loadKeyPair takes no arguments. The value of strings[13] is copied into
			// the property strings[9] before calling it, the same property that writePublicKey,
			// writeKeyBytes and printDecryptedKey set before their own loadKeyPair calls.
			System.setProperty(strings[9], System
					.getProperty(strings[13]));
			try {
				KeyPair keyPair = CryptoUtils.loadKeyPair();
				// The value of the property strings[12] is passed as the second argument of
				// createCryptoKey. printDecryptedKey passes its keyPath in that position.
				key = CryptoUtils.createCryptoKey(keyPair,
						System.getProperty(strings[12]));
			} catch (CryptoException e) {
				// CryptoException is wrapped so callers deal only with ServerException.
				throw new ServerException(e);
			}
		}
		// At debug level this logs either the message for no key or the key's toString on a new
		// line.
		if (logger.isDebugEnabled()) {
			if (key == null) {
				logger.debug(strings[11]);
			} else {
				logger.debug("\n" + key.toString());
			}
		}
		return key;
	}

	/**
	 * Returns 1 when the system property strings[19] is set, logging that at info level, and 0
	 * otherwise. The int result goes straight into the BackupTask constructor.
	 */
	private int checkSyncFlag() {
		if (System.getProperty(strings[19]) != null) {
			if (logger.isInfoEnabled()) {
				logger.info(strings[18]);
			}
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns 1 when the system property strings[14] is set, logging that at info level, and 0
	 * otherwise. It reads the same property that makes loadCryptoKey load a key.
	 */
	private int checkCompressFlag() {
		if (System.getProperty(strings[14]) != null) {
			if (logger.isInfoEnabled()) {
				logger.info(strings[24]);
			}
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Defaults to one thread when the property strings[16] is unset. A non-numeric value throws an
	 * unchecked NumberFormatException, which the backup branch in main catches because it catches
	 * Exception.
	 */
	private int readThreadCount() {
		int threadCount;
		if (System.getProperty(strings[16]) != null) {
			threadCount = Integer.parseInt(System
					.getProperty(strings[16]));
		} else {
			threadCount = 1;
		}
		if (logger.isInfoEnabled()) {
			logger.info(strings[17] + threadCount + "");
		}
		return threadCount;
	}

	/**
	 * Runs a backup task.
	 * 
	 * @param sourcePath The path to the source file. 
	 * @param targetPath The path to the target file.
	 * @throws ServerException If an error occurs backing up the file.
	 */
	public void runBackupTask(String sourcePath, String targetPath)
			throws ServerException, InvalidArgumentException {
		// The source file is passed whole, while the target is split into its parent directory and
		// file name for the task.
		File sourceFile = null;
		File targetFile = null;
		BackupTask task = null;
		try {
			// new File throws NullPointerException on a null path, and that is turned into a
			// ServerException here.
			sourceFile = new File(sourcePath);
			targetFile = new File(targetPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}

		// Java evaluates these arguments left to right: sync flag, thread count, compress flag,
		// then key. Their log lines appear in that order, and loadCryptoKey can end the process
		// before the task exists. getParentFile is null for a bare file name such as out.fl.
		task = new BackupTask(bufferSize,
				BLOCK_SIZE, sourceFile, targetFile
						.getParentFile(), targetFile.getName(),
				checkSyncFlag(), readThreadCount(),
				checkCompressFlag(), loadCryptoKey());
		runTimedTask(task);
	}

	/**
	 * Despite their names, both parameters are parsed as ints and handed to BlockSizes. It prints
	 * the size array in its own order, then each map entry as key, separator and value in
	 * ascending key order.
	 */
	public void printBlockChecksums(String sourcePath, String targetPath)
			throws ServerException, InvalidArgumentException {
		int[] blockSizes = null;
		// A non-numeric value throws NumberFormatException. That is unchecked, and the branch in
		// main catches it as Exception.
		int sourceValue = Integer.parseInt(sourcePath);
		int targetValue = Integer.parseInt(targetPath);
		blockSizes = BlockSizes.getSizes(sourceValue,
				targetValue);
		System.out.println(strings[34]);
		for (int i = 0; i < blockSizes.length; i++) {
			System.out.println(blockSizes[i]);
		}
		// A raw Map is returned, so the copy into List<Integer> below is unchecked and assumes the
		// keys are Integers.
		Map b = BlockSizes.getSizeMap(sourceValue,
				targetValue, blockSizes);
		List<Integer> keys = new ArrayList<Integer>(b.keySet());
		// Sorting gives a stable, ascending listing. For example, keys 512 and 256 print as 256
		// then 512, whatever the map's own order.
		Collections.sort(keys);
		Iterator<Integer> itr = keys.iterator();
		System.out.println(strings[33]);
		while (itr.hasNext()) {
			Integer next = itr.next();
			System.out.println(next + strings[35] + b.get(next));
		}
	}

	/**
	 * Runs a restore task.
	 * @param sourcePath The path to the fl file.
	 * @param targetPath The path to write out the restored file.
	 * @throws ServerException If an error occurs restoring the file.
	 */
	public void runRestoreTask(String sourcePath, String targetPath)
			throws ServerException {
		// Here the roles are the reverse of runRestoreTask's backup counterpart: the FL source is
		// split into directory and name, and the restored target is passed as a whole File.
		File sourceFile = null;
		File targetFile = null;
		RestoreTask task = null;
		try {
			sourceFile = new File(sourcePath);
			targetFile = new File(targetPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		task = new RestoreTask(BLOCK_SIZE, targetFile, sourceFile
				.getParentFile(), sourceFile.getName(), loadCryptoKey());
		runTimedTask(task);
	}

	/**
	 * Verifies an FL file.
	 * @param path The path to the fl file.
	 * @throws ServerException If the verification fails.
	 */
	public void verifyFile(String path) throws ServerException {
		// Passes -1 for both bounds, the same values main keeps when no range arguments are given.
		verifyFileWithRange(path, -1, -1, false);
	}

	/**
	 * Verifies an FL file.
	 * @param path The path to the fl file.
	 * @param rangeStart The starting offset.
	 * @param rangeEnd The ending offset.
	 * @param compressToFile Flag passed on to the verify task.
	 * @throws ServerException If the verification fails.
	 */
	
	public void verifyFileWithRange(String path, long rangeStart,
			long rangeEnd, boolean compressToFile) throws ServerException {
		File restoreFile = null;
		VerifyTask task = null;
		try {
			restoreFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		// The FL path is split into its parent directory and name for the task, as in the other
		// file tasks. getParentFile is null when the path has no directory part.
		task = new VerifyTask(restoreFile.getParentFile(),
				restoreFile.getName(), rangeStart, rangeEnd, compressToFile);
		runTimedTask(task);
	}

	/**
	 * Prints info about the FL file.
	 * @param path The path to the fl file.
	 * @throws ServerException If an error occurs printing the file info.
	 */
	public void printFileInfo(String path) throws ServerException {
		File restoreFile = null;
		InfoTask task = null;
		try {
			restoreFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		// Same directory-and-name split as the other file tasks; no block size or key is passed.
		task = new InfoTask(restoreFile.getParentFile(), restoreFile.getName());
		runTimedTask(task);
	}
	/**
	 * Runs a block task.
	 * @param startBlock The starting block.
	 * @param totalBlocks The total number of blocks to read.
	 * @param perLineBlocks The number of blocks to print per line.
	 * @param path The path to the fl file.
	 * @throws ServerException If an error occurs reading the block data.
	 */
	public void runBlockTask(int startBlock, int totalBlocks,
			int perLineBlocks, String path) throws ServerException {
		File restoreFile = null;
		BlockTask task = null;
		try {
			restoreFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		// The three counts are passed through unchanged; main parses them from arguments 1 to 3.
		task = new BlockTask(startBlock, totalBlocks, perLineBlocks,
				restoreFile.getParentFile(), restoreFile.getName());
		runTimedTask(task);
	}

	/**
	 * Runs a range task.
	 * @param path The path to the fl file.
	 * @throws ServerException If an error occurs reading the data.
	 */
	public void runRangeTask(String path) throws ServerException {
		// Passes -1 for both bounds, matching what main keeps when only a path is given.
		runRangeTaskWithBounds(path, -1, -1);
	}

	/**
	 * Runs a range task.
	 * @param path The path to the fl file.
	 * @param rangeStart The starting offset.
	 * @param rangeEnd The ending offset.
	 * @throws ServerException If an error occurs reading the data.
	 */
	public void runRangeTaskWithBounds(String path, long rangeStart,
			long rangeEnd) throws ServerException {
		File restoreFile = null;
		RangeTask task = null;
		try {
			restoreFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		// Unlike the verify task, the range task also receives BLOCK_SIZE.
		task = new RangeTask(BLOCK_SIZE, restoreFile.getParentFile(),
				restoreFile.getName(), rangeStart, rangeEnd);
		runTimedTask(task);
	}

	/**
	 * Generates a key pair and writes out its private key.
	 * @param path The path to write out private key.
	 * @param keySize The size of key in bits; zero or less uses the default.
	 * @throws ServerException If an error occurs generating the keys.
	 */
	public void generateKeyPair(String path, int keySize)
			throws ServerException {
		// The private key is written as text from CryptoUtils.privateKeyToString; the public half
		// of the generated pair is not written.
		File privateKeyFile;
		FileOutputStream outputStream = null;
		try {
			privateKeyFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		String privateKeyString;
		try {
			KeyPair keyPair = null;
			// main passes 0 when no size argument is given, which takes the default-size branch;
			// any positive value is passed to the generator.
			if (keySize > 0) {
				System.out.println(strings[36] + keySize
						+ strings[38]);
				keyPair = CryptoUtils.generateKeyPair(keySize);
			} else {
				System.out.println(strings[37]);
				keyPair = CryptoUtils.generateKeyPair();
			}
			// The key is generated and converted to a string before the output file is opened, so
			// a crypto failure leaves the target file untouched.
			privateKeyString = CryptoUtils.privateKeyToString(keyPair.getPrivate());
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		try {
			try {
				// FileOutputStream creates the file or truncates an existing one.
				outputStream = new FileOutputStream(privateKeyFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ path
						+ strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ path
						+ strings[20], e);
			}
			try {
				// The string is converted with the platform default charset.
				outputStream.write(privateKeyString.getBytes());
			} catch (IOException e) {
				throw new ServerException(strings[32] + path
						+ strings[20], e);
			}
		} finally {
			// Closes the stream whether or not the write succeeded.
			ByteUtil.closeQuietly(outputStream);
		}
	}

	/**
	 * Encrypts a file using the provided private key.
	 * @param inPath The source file to encrypt.
	 * @param outPath The location to write out the encrypted data.
	 * @param keyPassword The password to the private key.
	 * @throws ServerException If an error occurs during the encryption.
	 */
	public void encryptFile(String inPath, String outPath,
			String keyPassword) throws ServerException {
		// Reads a text private key from inPath, parses it into a key pair, encrypts the private
		// key with keyPassword and writes the resulting bytes to outPath.
		File inFile = null;
		File outFile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			inFile = new File(inPath);
			outFile = new File(outPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		try {
			try {
				// The output is opened before the input. An existing output file is therefore
				// truncated even when the input then fails to open.
				fos = new FileOutputStream(outFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ outPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ outPath + strings[20], e);
			}
			try {
				fis = new FileInputStream(inFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ inPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ inPath + strings[20], e);
			}
			byte[] privateKeyBytes;
			try {
				// The buffer is sized by available() and filled by a single read call.
				int size = fis.available();
				privateKeyBytes = new byte[size];
				fis.read(privateKeyBytes);
			} catch (IOException e) {
				throw new ServerException(strings[21]
						+ inPath + strings[20], e);
			}
			// The bytes are turned into text with the platform default charset before parsing.
			String keyString = new String(privateKeyBytes);
			KeyPair privateKeyPair;
			try {
				privateKeyPair = CryptoUtils.parseKeyPair(keyString);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			byte[] decryptedData;
			try {
				// decryptedData holds the output of encryptPrivateKey, and that is what gets
				// written.
				decryptedData = CryptoUtils.encryptPrivateKey(
						privateKeyPair.getPrivate(), keyPassword
								.toCharArray());
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			try {
				fos.write(decryptedData);
			} catch (IOException e) {
				throw new ServerException(strings[23]
						+ outPath
						+ strings[20], e);
			}
		} finally {
			// Both streams are closed on every path, including when one of them was never opened.
			ByteUtil.closeQuietly(fis);
			ByteUtil.closeQuietly(fos);
		}
	}

	/**
	 * Runs a decrypt task.
	 * @param inPath The encrypted source file.
	 * @param outPath The location to write out the decrypted data.
	 * @param keyPassword The password to the private key.
	 * @throws ServerException If an error occurs during the decryption.
	 */
	public void decryptFile(String inPath, String outPath,
			String keyPassword) throws ServerException {
		// Takes the bytes at inPath, decrypts them with keyPassword into a key pair through
		// CryptoUtils.decryptKeyPair, and writes the private key as text to outPath. As in
		// encryptFile, the output is opened and truncated first.
		File inFile = null;
		File outFile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			inFile = new File(inPath);
			outFile = new File(outPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		try {
			try {
				fos = new FileOutputStream(outFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ outPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ outPath + strings[20], e);
			}
			try {
				fis = new FileInputStream(inFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ inPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ inPath + strings[20], e);
			}
			byte[] privateKeyBytes;
			try {
				// Same sizing as encryptFile: the buffer is sized by available() and filled by one
				// read.
				int size = fis.available();
				privateKeyBytes = new byte[size];
				fis.read(privateKeyBytes);
			} catch (IOException e) {
				throw new ServerException(strings[21]
						+ inPath + strings[20], e);
			}
			KeyPair encryptedKeyPair;
			try {
				encryptedKeyPair = CryptoUtils.decryptKeyPair(privateKeyBytes,
						keyPassword.toCharArray());
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			String privateKeyString = null;
			try {
				// The decrypted private key is rendered with the same privateKeyToString used by
				// generateKeyPair.
				privateKeyString = CryptoUtils.privateKeyToString(encryptedKeyPair
						.getPrivate());
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			try {
				// The text is written with the platform default charset.
				fos.write(privateKeyString.getBytes());
			} catch (IOException e) {
				throw new ServerException(strings[30]
						+ outPath + strings[20], e);
			}
		} finally {
			ByteUtil.closeQuietly(fis);
			ByteUtil.closeQuietly(fos);
		}
	}
	/**
	 * Writes out the public key of the application.
	 * @param keyPassword The password to the private key.
	 * @param keyPath The location to write out the public key.
	 * @throws ServerException If an error occurs writing out the public key.
	 */
	public void writePublicKey(String keyPassword, String keyPath)
			throws ServerException {
		// Sets the property strings[9] to keyPassword, loads the key pair and writes its public
		// key as the string from CryptoUtils.encodePublicKey.
		File keyFile = null;
		FileOutputStream fos = null;
		try {
			keyFile = new File(keyPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		try {
			try {
				// The file is opened before the key is loaded, so a failed load leaves it created
				// and empty.
				fos = new FileOutputStream(keyFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ keyPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ keyPath + strings[20], e);
			}
			// loadKeyPair takes no arguments and is called right after this property is set, as in
			// loadCryptoKey.
			System.setProperty(strings[9], keyPassword);
			KeyPair keyPair;
			String publicKeyAsPem;
			try {
				keyPair = CryptoUtils.loadKeyPair();
				publicKeyAsPem = CryptoUtils.encodePublicKey(keyPair
						.getPublic());
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			try {
				fos.write(publicKeyAsPem.getBytes());
			} catch (IOException e) {
				throw new ServerException(strings[31] + keyPath
						+ strings[20], e);
			}
		} finally {
			ByteUtil.closeQuietly(fos);
		}
	}
	/**
	 * Writes out the public key encoded with a crypto key.
	 * @param keyPassword The password to the private key.
	 * @param keyPath The location to write out the key.
	 * @throws ServerException If an error occurs writing out the key.
	 */
	public void writeKeyBytes(String keyPassword, String keyPath)
			throws ServerException {
		// Loads the key pair, encrypts its public key with a CryptoKey built from two fixed
		// constructor arguments, and writes the raw bytes to keyPath.
		FileOutputStream fos = null;
		System.setProperty(strings[9], keyPassword);
		KeyPair keyPair;
		try {
			// Loading and encrypting happen before the file is opened, so any crypto failure
			// leaves keyPath untouched.
			keyPair = CryptoUtils.loadKeyPair();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		File keyFile = null;
		try {
			keyFile = new File(keyPath);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		byte[] encryptedKeyBytes;
		try {
			// This key is built from constants, not from the loaded pair; only the public key
			// passes through it.
			CryptoKey bogusKey = new CryptoKey(1, 64);
			encryptedKeyBytes = bogusKey.encrypt(keyPair
					.getPublic());
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		try {
			try {
				fos = new FileOutputStream(keyFile);
			} catch (FileNotFoundException e) {
				throw new ServerException(strings[22]
						+ keyPath + strings[20], e);
			} catch (SecurityException e) {
				throw new ServerException(strings[22]
						+ keyPath + strings[20], e);
			}
			try {
				fos.write(encryptedKeyBytes);
			} catch (IOException e) {
				throw new ServerException(strings[32] + keyPath
						+ strings[20], e);
			}
		} finally {
			ByteUtil.closeQuietly(fos);
		}
	}

	/**
	 * Loads a crypto key and prints it to standard out.
	 * @param keyPassword The password to the private key.
	 * @param keyPath The value handed to the key loader.
	 * @throws ServerException If an error occurs loading the key.
	 */
	public void printDecryptedKey(String keyPassword, String keyPath)
			throws ServerException {
		// Loads the key pair through the same property as the other key methods and prints the
		// CryptoKey that createCryptoKey builds from it and keyPath. Nothing is written to disk.
		System.setProperty(strings[9], keyPassword);
		CryptoKey bogusKey;
		try {
			KeyPair keyPair = CryptoUtils.loadKeyPair();
			bogusKey = CryptoUtils.createCryptoKey(keyPair,
					keyPath);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		System.out.println(bogusKey.toString());
	}
	/**
	 * Runs a check task.
	 * @param path The path to the fl file to check.
	 * @throws ServerException If an error occurs checking the file.
	 */
	public void runCheckTask(String path) throws ServerException {
		File restoreFile = null;
		CheckTask task = null;
		try {
			restoreFile = new File(path);
		} catch (NullPointerException e) {
			throw new ServerException(strings[8],
					e);
		}
		task = new CheckTask(restoreFile.getParentFile(), restoreFile
				.getName());
		runTimedTask(task);
	}

	/**
	 * Entrance point for testing backup functions.
	 * @param args The fl test application arguments.
	 */
	@SuppressWarnings({ "unused", "null" })
	public static void main(String[] args) {
		// Programmatic logging is set up first so that everything after it can log.
		configureLogging();
		FLDriver flDriver = new FLDriver();
		// The provider is registered before any branch reaches CryptoUtils.
		Security.addProvider(new BouncyCastleProvider());
		// A second log4j configuration from the file named by the property strings[71], applied on
		// top of configureLogging's settings.
		PropertyConfigurator.configure(System.getProperty(strings[71]));
		CommandLine commandLine = flDriver.parseCommandLine(args);
		// Branch selection reads system properties, not the parsed command line; commandLine
		// supplies only the positional arguments.
		flDriver.systemProperties = System.getProperties();
		// The else-if chain runs only the first branch whose property is set, in this order:
		// backup, restore, block sizes, verify, check, info, block dump, range, key generation,
		// decrypt, encrypt, public key, key bytes and key print.
		if (flDriver.systemProperties.getProperty(strings[74]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Every branch ignores arguments[0] and reads its values from index 1. Requiring at
			// least three arguments here means two usable values: source and target.
			if (arguments.length < 3) {
				System.err.println(strings[54]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[69] + arguments[2] + "");
			try {
				flDriver.runBackupTask(arguments[1], arguments[2]);
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[52]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			if (arguments.length < 3) {
				System.err.println(strings[39]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[69] + arguments[2] + "");
			try {
				flDriver.runRestoreTask(arguments[1], arguments[2]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties
				.getProperty(strings[40]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			if (arguments.length < 3) {
				System.err.println(strings[58]);
				System.exit(1);
			}
			System.out.println(strings[80] + arguments[1]
					+ strings[60] + arguments[2] + "");
			try {
				flDriver.printBlockChecksums(arguments[1],
						arguments[2]);
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[53]) != null) {
			// The whole branch sits in one try, so argument errors raised as ServerException take
			// the same logging and exit path as task failures.
			try {
				String[] arguments = commandLine.getArgs();
				long rangeStart = -1;
				long rangeEnd = -1;
				try {
					flDriver.readBufferSizeProperty();
				} catch (FileLayerException e) {
					logger.fatal(e.getMessage());
					System.exit(1);
				}
				if (arguments.length < 2) {
					throw new ServerException(strings[42]);
				} else if (arguments.length > 2) {
					try {
						rangeStart = Long.parseLong(arguments[2]);
						if (arguments.length > 3) {
							rangeEnd = Long.parseLong(arguments[3]);
						}
					} catch (NumberFormatException e) {
						throw new ServerException(strings[64],
								e);
					}
				}
				System.out.println(strings[78] + arguments[1]
						+ "");
				// Boolean.getBoolean is true only when the system property strings[55] exists and
				// equals true, ignoring case.
				flDriver.verifyFileWithRange(arguments[1],
						rangeStart, rangeEnd, Boolean
								.getBoolean(strings[55]));
			} catch (ServerException e) {
				// When this logger has no appenders of its own, the stack trace is also printed
				// straight to standard error.
				if (!logger.getAllAppenders().hasMoreElements()) {
					e.printStackTrace();
				}
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[61]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Needs a single value after arguments[0]: the FL file to check.
			if (arguments.length < 2) {
				System.err.println(strings[59]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ "");
			try {
				flDriver.runCheckTask(arguments[1]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[63]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Needs a single value after arguments[0]: the FL file to describe.
			if (arguments.length < 2) {
				System.err.println(strings[57]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ "");
			try {
				flDriver.printFileInfo(arguments[1]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[76]) != null) {
			int startBlock = 0;
			int totalBlocks = 0;
			int perLineBlocks = 0;
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Needs four values after arguments[0]: start block, total blocks and blocks per line
			// as ints, then the FL path at index 4.
			if (arguments.length < 5) {
				System.err.println(strings[43]);
				System.exit(1);
			}
			try {
				// A bad number becomes a ServerException, which the outer catch logs before
				// exiting with status 1.
				try {
					startBlock = Integer.parseInt(arguments[1]);
					totalBlocks = Integer.parseInt(arguments[2]);
					perLineBlocks = Integer.parseInt(arguments[3]);
				} catch (NumberFormatException e) {
					throw new ServerException(strings[70],
							e);
				}
				System.out
						.println(strings[66] + startBlock
								+ strings[79] + totalBlocks
								+ strings[45] + perLineBlocks
								+ strings[68] + arguments[4]
								+ "");
				flDriver.runBlockTask(startBlock, totalBlocks,
						perLineBlocks, arguments[4]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[67]) != null) {
			try {
				String[] arguments = commandLine.getArgs();
				long rangeStart = -1;
				long rangeEnd = -1;
				try {
					flDriver.readBufferSizeProperty();
				} catch (FileLayerException e) {
					logger.fatal(e.getMessage());
					System.exit(1);
				}
				// Parses the same optional start and end bounds as the verify branch, with -1 kept
				// for any bound not given.
				if (arguments.length < 2) {
					throw new ServerException(strings[42]);
				} else if (arguments.length > 2) {
					try {
						rangeStart = Long.parseLong(arguments[2]);
						if (arguments.length > 3) {
							rangeEnd = Long.parseLong(arguments[3]);
						}
					} catch (NumberFormatException e) {
						throw new ServerException(strings[64],
								e);
					}
				}
				System.out.println(strings[78] + arguments[1]
						+ "");
				flDriver.runRangeTaskWithBounds(arguments[1],
						rangeStart, rangeEnd);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties
				.getProperty(strings[77]) != null) {
			// Zero means no size argument, which makes generateKeyPair use the default key size.
			int keySize = 0;
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			if (arguments.length < 2) {
				System.err.println(strings[73]);
				System.exit(1);
			}
			System.out.println(strings[65] + arguments[1]
					+ "");
			// With exactly two arguments the empty branch leaves keySize at 0; a third argument is
			// parsed as the key size in bits.
			if (arguments.length <= 2) {
			} else {
				keySize = Integer.parseInt(arguments[2]);
			}
			try {
				flDriver.generateKeyPair(arguments[1], keySize);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[47]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Needs input path, output path and key password at indexes 1 to 3.
			if (arguments.length < 4) {
				System.err.println(strings[51]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[69] + arguments[2] + "");
			try {
				flDriver.decryptFile(arguments[1], arguments[2],
						arguments[3]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[72]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Same three values as the decrypt branch: input path, output path and key password.
			if (arguments.length < 4) {
				System.err.println(strings[44]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[69] + arguments[2] + "");
			try {
				flDriver.encryptFile(arguments[1], arguments[2],
						arguments[3]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[50]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			// Here arguments[1] is passed as the key password and arguments[2] as the output path.
			if (arguments.length < 3) {
				System.err.println(strings[46]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[69] + arguments[2] + "");
			try {
				flDriver.writePublicKey(arguments[1], arguments[2]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[41]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			if (arguments.length < 2) {
				System.err.println(strings[73]);
				System.exit(1);
			}
			// The value of the property strings[13] is required and passed as the keyPassword
			// argument, and arguments[1] is the output path.
			if (System.getProperty(strings[13]) == null) {
				System.err.println(strings[75]);
				System.exit(1);
			}
			System.out.println(strings[65] + arguments[1]
					+ strings[56] + System
					.getProperty(strings[13]) + strings[20]);
			try {
				flDriver.writeKeyBytes(System
						.getProperty(strings[13]), arguments[1]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (flDriver.systemProperties.getProperty(strings[62]) != null) {
			String[] arguments = commandLine.getArgs();
			try {
				flDriver.readBufferSizeProperty();
			} catch (FileLayerException e) {
				logger.fatal(e.getMessage());
				System.exit(1);
			}
			if (arguments.length < 2) {
				System.err.println(strings[48]);
				System.exit(1);
			}
			// Like the key-bytes branch, this requires the property strings[13] and passes it as
			// the password, while arguments[1] goes to printDecryptedKey as keyPath.
			if (System.getProperty(strings[13]) == null) {
				System.err.println(strings[75]);
				System.exit(1);
			}
			System.out.println(strings[78] + arguments[1]
					+ strings[56] + System
					.getProperty(strings[13]) + strings[20]);
			try {
				flDriver.printDecryptedKey(System
						.getProperty(strings[13]), arguments[1]);
			} catch (ServerException e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else {
			// When no operation property is set, a message is printed but the process still ends
			// with status 0 below.
			System.err.println(strings[49]);
		}
		// Reached after any branch that did not exit early, so success and the no-operation case
		// both end with status 0.
		System.exit(0);
	}

	/**
	 * Sets four log4j properties from the strings array and applies them. This gives a baseline
	 * configuration before main applies the file named by the property strings[71].
	 */
	private static void configureLogging() {
		Properties log4jProperties = new Properties();
		log4jProperties.setProperty(strings[3], strings[1]);
		log4jProperties.setProperty(strings[5],
				strings[4]);
		log4jProperties.setProperty(strings[7],
				strings[6]);
		log4jProperties.setProperty(strings[0], strings[2]);
		PropertyConfigurator.configure(log4jProperties);
	}

	/** Reverses the XOR masking applied to the embedded string literals. */
	private static String decode(String encoded) {
		// Each character is XORed with one of five masks chosen by its position modulo 5. For
		// example, index 7 gives 7 % 5 = 2 and the third mask, and index 5 gives 0 and the first
		// mask.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 36;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 7;
				break;
			case 3:
				mask = 60;
				break;
			default:
				mask = 112;
				break;
			}
			// XOR with the same mask undoes itself, so running decode twice on a string returns
			// the input.
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * 102 slots, because the highest index used in this class is strings[101].
	 */
	private static final String[] strings = new String[102];

	static {
		// Filled during class initialization, before main or any instance method can read an
		// entry.
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode("");
		}
	}
}
