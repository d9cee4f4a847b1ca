/*
 * Streams a zip download to a superuser, built from server information, files read off disk and
 * listings of hosts and storage disks. loadScreen sets the response headers, opens one
 * ZipOutputStream on the response body and hands it, with one shared list of exceptions, to each
 * write method in a fixed order. Each write method adds its own entries and records recoverable
 * failures in that list instead of throwing, so one unreadable file does not stop the bundle.
 * writeErrors runs last, so it can add every failure collected by the earlier steps as stack
 * traces in a final entry.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.screens.common.BackupScreenBase;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class SupportBundleScreen extends BackupScreenBase {
	// key of the XOR cipher the string table below is stored with
	private static final int[] STRING_KEY = { 83, 126, 6, 83, 44 };
	private static Logger log = Logger.getLogger(SupportBundleScreen.class.getName());
	public static final String screenName = decode("");
	private static final String[] strings = decodeAll(new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", ""
	});
	
	/**
	 * XORs each character with the key element at index i modulo the key length, so the five key
	 * values repeat along the string. The result is interned, so equal decoded texts share one
	 * String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ STRING_KEY[i % STRING_KEY.length]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Returns a new array of the same length whose element i is the decoded element i; an empty
	 * input gives an empty array.
	 */
	private static String[] decodeAll(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		return decoded;
	}
	
	@Override
	public String getName() {
		return screenName;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Adds nothing to the base class; loadScreen calls it first so the inherited currentUser and
	 * errors fields are set before they are read.
	 */
	@Override
	public void initFromRequest(BackupRequest request) throws WebException,
			InvalidUserException {
		super.initFromRequest(request);

	}

	@Override
	public void loadScreen(BackupRequest request) throws WebException,
			InvalidUserException {
		// Only a superuser gets the bundle; anyone else gets an error added to the inherited
		// errors field and no rendered output.
		initFromRequest(request);
		if( !currentUser.isSuperUser() ) {
			errors.addError(strings[53], strings[51]);
			request.setRender(false);
			return;
		}
		
		//fetch the output stream
		//write the zip file out
		request.getResponse().setContentType(strings[50]);
		request.getResponse().setHeader(strings[57], strings[52]);
		
		request.setCaching(false);
		// Marks the request finished so nothing else is rendered after the zip bytes are written
		// directly to the response.
		request.setFinished(true);
		request.setLogging(false);
		
		
		//A list of exceptions we encounter along the way
		ArrayList<Exception> errors = new ArrayList<Exception>();
		
		// With debug logging on, the list starts non-empty, so writeErrors always adds its entry
		// and the bundle shows that debug mode was active.
		if(log.isDebugEnabled()) { 
			errors.add(new WebException(strings[55]));
		}
		
		ZipOutputStream zos = null;
		// The call order sets the order of entries in the archive; writeErrors must stay last to
		// include failures from every earlier step. An IOException from any step, such as a
		// ZipException for a duplicate entry name, skips all later steps.
		try {
			zos = new ZipOutputStream(request.getResponse().getOutputStream());		
			writeAboutEntry(zos, errors);
			writeHomeFile(zos, errors);
			writeConfigFile(zos, errors);
			
			writeDirectoryFiles(zos, errors);
			writeLogFile(zos, errors);
			writePrefixedFiles(zos, errors);
			
			writeHostList(zos, errors);
			writeStorageDisks(zos,  errors);
			writeErrors(zos, errors);			
		} catch (org.mortbay.http.EOFException re) {
			
		} catch (IOException e) {
			log.error(strings[54], e);
		} finally {
			// Closing the zip stream writes the archive's central directory, so a client gets a
			// readable zip only if this close succeeds.
			if(zos != null) {
				try {
					zos.close();
				} catch (org.mortbay.http.EOFException re) { 
					
				} catch (IOException e) {
					log.error(strings[56], e);
				}
			}
		}
		return;
	}
	
	/**
	 * Writes ServerAbout's toString text as one entry, encoded with the platform default charset.
	 */
	protected void writeAboutEntry(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		zos.putNextEntry(new ZipEntry(strings[14]));
		ServerAbout about = new ServerAbout();
		zos.write(about.toString().getBytes());
		zos.closeEntry();		
	}
	
	/**
	 * Copies a file named by a table entry, inside the directory given by a system property, in
	 * 1024-byte chunks into an entry named by a prefix plus the file's name. Read or close
	 * failures are logged and recorded, and the entry is still closed. When SINGLE_SHOT_MODE is
	 * zero, a successful copy returns; otherwise the method falls through and records a
	 * FileNotFoundException.
	 */
	protected void writeHomeFile(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		
		byte[] b = new byte[1024];
		int read;
		
		File f = new File(System.getProperty(strings[35]), strings[36]);
		String msg;
		if(f.exists() && f.isFile()) {
			// The home file and the config file use the same name prefix, so if both files have
			// the same name, putNextEntry throws a ZipException and loadScreen skips the remaining
			// steps.
			zos.putNextEntry(new ZipEntry(strings[33] + f.getName()));
			FileInputStream fos = null;
			try {
				fos = new FileInputStream(f);
				// FileInputStream.read returns -1 at end of file, which ends the loop; with a
				// 1024-byte buffer it does not return 0.
				while((read = fos.read(b)) > 0) {
					zos.write(b, 0, read);
					
					// A nonzero SINGLE_SHOT_MODE stops this copy after its first chunk, so at most
					// 1024 bytes of the file are written.
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						break;
					}
				}

			} catch (org.mortbay.http.EOFException re) { 
				
			} catch (IOException e) {
				msg = strings[9] + f.getAbsolutePath() + strings[4];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			} finally {
				if(fos != null) {
					try {
						fos.close();
						
					} catch (IOException e) { 
						msg = strings[1] + f.getAbsolutePath() + strings[4];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
				}
			}
			zos.closeEntry();
			if(ScreenFlags.SINGLE_SHOT_MODE == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(strings[34] + f.getAbsolutePath() + ""));
	}
	
	protected void writeConfigFile(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		
		byte[] b = new byte[1024];
		int read;
		
		// Takes the file location from ConfigOptionProperties rather than from a system property;
		// otherwise the copy, error recording and fall-through work as in writeHomeFile.
		File f = new File(ConfigOptionProperties.getConfigOptionPropertiesLocation());
		
		String msg;
		if(f.exists() && f.isFile()) {
			zos.putNextEntry(new ZipEntry(strings[33] + f.getName()));
			FileInputStream fos = null;
			try {
				fos = new FileInputStream(f);
				while((read = fos.read(b)) > 0) {
					zos.write(b, 0, read);
					
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						break;
					}
				}

			} catch (org.mortbay.http.EOFException re) { 
				
			} catch (IOException e) {
				msg = strings[9] + f.getAbsolutePath() + strings[4];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			} finally {
				if(fos != null) {
					try {
						fos.close();
						
					} catch (IOException e) { 
						msg = strings[1] + f.getAbsolutePath() + strings[4];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
				}
			}
			zos.closeEntry();
			
			if(ScreenFlags.SINGLE_SHOT_MODE == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(strings[37] + f.getAbsolutePath() + ""));			
	}
	
	/**
	 * Copies the regular files of a directory named by a system property, each into its own entry
	 * under a fixed prefix. Skipped names and the not-found case follow the same rules as the
	 * other file copiers.
	 */
	protected void writeDirectoryFiles(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		
		byte[] b = new byte[1024];
		int read;
		
		File f = new File(System.getProperty(strings[0]));
		
		String msg;
		if(f.exists() && f.isDirectory()) {
			
			File files[] = null;
			// with this option set only two known files of the directory are collected
			if(PropertyConfig.getBooleanProperty(strings[2])) {
				File second = null;
				File third = null;
				
				second = new File(f, strings[6]);
				third = new File(f, strings[5]);
				
				ArrayList<File> fileList = new ArrayList<File>();
				if(second.exists()) {
					fileList.add(second);
				}
				
				if(third.exists()) {
					fileList.add(third);
				}
				
				files = fileList.toArray(new File[fileList.size()]);				
			} else {
				// listFiles returns null if the directory cannot be read, which the null check
				// below turns into an empty bundle section.
				files = f.listFiles();
			}
			
			if(files != null) {
				for( File ff : files ) {
					
					if(ff.getName().startsWith(strings[7])) {
						// files with this prefix are left out
						if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
							break;
						}
						continue;
					}
					// putNextEntry sits outside the try, so a ZipException here, for example for a
					// repeated name, leaves this method and ends the whole bundle instead of being
					// recorded.
					zos.putNextEntry(new ZipEntry(strings[3] + ff.getName()));
					FileInputStream fos = null;
					try {
						fos = new FileInputStream(ff);
						while((read = fos.read(b)) > 0) {
							zos.write(b, 0, read);
							
							if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
								break;
							}
						}
	
					} catch (org.mortbay.http.EOFException re) { 
						
					} catch (IOException e) {
						msg = strings[9] + ff.getAbsolutePath() + strings[4];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					} finally {
						if(fos != null) {
							try {
								fos.close();
								
							} catch (IOException e) { 
								msg = strings[1] + ff.getAbsolutePath() + strings[4];
								log.error(msg, e);
								errors.add(new WebException(msg, e));
							}
						}
					}
					zos.closeEntry();
					// With a nonzero SINGLE_SHOT_MODE, only the first file that is not skipped is
					// copied.
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						break;
					}					
				}				
			}
			
			
			if(ScreenFlags.SINGLE_SHOT_MODE == 0) {
				return;
			}			
		}
		errors.add(new FileNotFoundException(strings[8] + f.getAbsolutePath() + ""));
	}
	
	/**
	 * Copies only the files whose names start with a table-entry prefix from a directory named by
	 * a system property. Unlike writeDirectoryFiles, it does not check whether listFiles returned
	 * null.
	 */
	protected void writePrefixedFiles(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
			
			byte[] b = new byte[1024];
			int read;
			
			File f = new File(System.getProperty(strings[48]));
			
			String msg;
			if(f.exists() && f.isDirectory()) {
				
				for( File ff : f.listFiles() ) {						
					if(ff.getName().startsWith(strings[49])) {
						zos.putNextEntry(new ZipEntry(strings[47] + ff.getName()));
						FileInputStream fos = null;
						try {
							fos = new FileInputStream(ff);
							while((read = fos.read(b)) > 0) {
								zos.write(b, 0, read);
								
								if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
									break;
								}
							}

						} catch (org.mortbay.http.EOFException re) { 
							
						} catch (IOException e) {
							msg = strings[9] + ff.getAbsolutePath() + strings[4];
							log.error(msg, e);
							errors.add(new WebException(msg, e));
						} finally {
							if(fos != null) {
								try {
									fos.close();
									
								} catch (IOException e) { 
									msg = strings[1] + ff.getAbsolutePath() + strings[4];
									log.error(msg, e);
									errors.add(new WebException(msg, e));
								}
							}
						}
						zos.closeEntry();
					}
					
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						break;
					}	
				}
				
				if(ScreenFlags.SINGLE_SHOT_MODE == 0) {
					return;
				}			
			}
			errors.add(new FileNotFoundException(strings[46] + f.getAbsolutePath() + ""));
		}
	
	protected void writeLogFile(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		
		byte[] b = new byte[1024];
		int read;
		
		// The entry name here is a fixed table entry, not the file's own name.
		File f = new File(System.getProperty(strings[13]), strings[10]);
		String msg;
		if(f.exists() && f.isFile()) {
			zos.putNextEntry(new ZipEntry(strings[12]));
			FileInputStream fos = null;
			try {
				fos = new FileInputStream(f);
				while((read = fos.read(b)) > 0) {
					zos.write(b, 0, read);
					
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						break;
					}			
				}

			} catch (org.mortbay.http.EOFException re) { 
				
			} catch (IOException e) {
				msg = strings[9] + f.getAbsolutePath() + strings[4];
				log.error(msg, e);
				errors.add(new WebException(msg, e));
			} finally {
				if(fos != null) {
					try {
						fos.close();
						
					} catch (IOException e) { 
						msg = strings[1] + f.getAbsolutePath() + strings[4];
						log.error(msg, e);
						errors.add(new WebException(msg, e));
					}
				}
			}
			zos.closeEntry();
			
			if(ScreenFlags.SINGLE_SHOT_MODE == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(strings[11] + f.getAbsolutePath() + ""));		
	}
	
	/**
	 * Writes the hosts as one text entry: header text, then one row per host with its ID, name,
	 * type label and control-panel flag, separated by a table entry. A query failure is logged and
	 * recorded, while an OMNotFoundException writes fixed text in place of rows. The closing text
	 * at the end is written in every case.
	 */
	protected void writeHostList(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		StringBuffer out = null;

		
		zos.putNextEntry(new ZipEntry(strings[38]));
		zos.write(strings[40].getBytes());
		zos.write(strings[31].getBytes());
		
		
		Records hosts = null;
		try {
			// Asks for rows starting at offset 0 with Integer.MAX_VALUE as the limit.
			hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
					.doGetAllOrderByHostName(0, Integer.MAX_VALUE);
			
			zos.write(strings[17].getBytes());
			zos.write(strings[39].getBytes());
			
			Iterator iterator = hosts.iterator();
			while(iterator.hasNext()) {
				Host host = (Host)iterator.next();
				
				out = new StringBuffer();
				out.append(strings[41]).append(host.getHostID())
					.append(strings[45]).append(host.getHostName())
					.append(strings[45]).append(host.getHostTypeLabel())
					.append(strings[45]).append(host.isControlPanelModuleEnabled())
					.append(strings[44]);
							
				zos.write(out.toString().getBytes());
				if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
					break;
				}
			}
			
		} catch (OMException omEx) { 
			String msg = strings[43];
			log.error(msg, omEx);
			errors.add(new WebException(msg, omEx));
		} catch (OMNotFoundException omEx) { 
			zos.write(strings[42].getBytes());
		}
		
		zos.write(strings[21].getBytes());
		zos.closeEntry();
	}
	
	/**
	 * Writes the storage disks as one text entry in the same layout as the host list. Each row
	 * holds the disk's ID and path, its pool name or fixed text when it has no pool, then five
	 * values from NativeDiskInfo.
	 */
	protected void writeStorageDisks(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		StringBuffer out = null;
		
		zos.putNextEntry(new ZipEntry(strings[23]));
		zos.write(strings[18].getBytes());
		zos.write(strings[31].getBytes());
		
		
		Records disks = null;
		try {
			disks = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient()
					.doGetAllOrderByPath(0, Integer.MAX_VALUE);
			
			zos.write(strings[17].getBytes());
			zos.write(strings[20].getBytes());
			
			Iterator iterator = disks.iterator();
			while(iterator.hasNext()) {
				StorageDisk disk = (StorageDisk)iterator.next();
				
				// The disk's cluster node is stored in an inherited field before getWorkerClient
				// is called for this disk's native information.
				clusterNode = disk.getClusterNode();
				
				out = new StringBuffer();
				out.append(strings[26]);
					out.append(strings[27]).append(disk.getStorageDiskID()).append(strings[16]);							
					out.append(strings[27]).append(disk.getPath()).append(strings[16]);
				
				if(disk.getStoragePool() != null) {
					out.append(strings[27]).append(disk.getStoragePool().getStoragePoolName()).append(strings[16]);						
					
					if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
						out.append(strings[24]);
					}
				} else {
					out.append(strings[24]);
				}
				
				try {
					NativeDiskInfo nativeDiskInfo = disk.getNativeDiskInfo(getWorkerClient());
					out.append(strings[27]).append(nativeDiskInfo.getDevice()).append(strings[16]);
					out.append(strings[27]).append(nativeDiskInfo.getCapacityString()).append(strings[16]);
					out.append(strings[27]).append(nativeDiskInfo.getUsageString()).append(strings[16]);
					out.append(strings[27]).append(nativeDiskInfo.getFreeSpaceString()).append(strings[16]);
					out.append(strings[27]).append(nativeDiskInfo.getUtilizationString()).append(strings[16]);
				} catch (WebException e) {
					out.append(strings[19]).append(strings[32]).append(ExceptionFormatter.format(e)).append(strings[16]);
					String msg = strings[25] + disk.getStorageDiskID() + strings[30] + disk.getPath() + "";
					log.error(msg, e);
					errors.add(new WebException(msg, e));
				}
				
				out.append(strings[22]);
				
				zos.write(out.toString().getBytes());
				
				if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
					break;
				}
			}
			
		} catch (OMException omEx) { 
			String msg = strings[28];
			log.error(msg, omEx);
			errors.add(new WebException(msg, omEx));
		} catch (OMNotFoundException omEx) { 
			zos.write(strings[29].getBytes());
		}
		
		zos.write(strings[21].getBytes());
		zos.closeEntry();
	}
	
	/**
	 * Adds an entry only if at least one exception was collected. Each stack trace is printed
	 * through a PrintStream wrapped around the zip stream. That PrintStream is deliberately not
	 * closed, because closing it would close the zip stream before loadScreen finishes the
	 * archive.
	 */
	protected void writeErrors(ZipOutputStream zos, ArrayList<Exception> errors) throws IOException {
		if(!errors.isEmpty()) {
			zos.putNextEntry(new ZipEntry(strings[15]));
			for(Exception ex : errors) {
				
				ex.printStackTrace(new PrintStream(zos));
				
				if(ScreenFlags.SINGLE_SHOT_MODE != 0) {
					break;
				}
			}
			zos.closeEntry();			
			
		}
		
	}
	
}
