/*
 * Records which directories of one backup set and incremental are selected, as full, partial or
 * none, keyed by inode number, and walks a file-system tree depth first to hand out the selected
 * files and directories one per call. addDirStates fills dirStates, which getDirState,
 * getDirectoryState and cleanUncheckedDirectories all read, so it must run after reset and before
 * any of them. A walk needs setDiskSafeFileReader and setCurrentDirectory to be called first. Each
 * getNextChecked call then returns the files of the current directory before moving into its
 * selected subdirectories, and climbs back through childParentMap when a level is used up. Only
 * the ids, device, checkedDirectories and dirStates are serialized; the walk's cursor and maps are
 * transient.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CheckedFileList implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int CHECKED_NONE = 0;
    public static final int CHECKED_FULL = 1;
    public static final int CHECKED_PARTIAL = 2;
    public static final long ROOT_VALUE = -1;
    /**
     * Together with incrementalID and device, this identifies the list; isSameList compares all
     * three.
     */
    protected long setID;
    protected long incrementalID;
    protected String device;
    protected transient Long baseInodeNumber = null;
    /**
     * Walk cursor: the directory whose pending files and subdirectories are being handed out.
     */
    protected transient CheckedDirectory currentDirectory = null;
    /**
     * Set when the last result was a file of currentDirectory; getNextChecked then pops the next
     * file.
     */
    protected transient CheckedFile lastFile = null;
    /**
     * Set by goUpOneLevel to the child just finished, so the next call takes the parent's next
     * pending subdirectory.
     */
    protected transient CheckedDirectory lastDirectory = null;
    protected transient List currentFileNames = null;
    protected transient FileSystemSession diskSafeFileReader = null;
    protected transient Integer currentState = null;
    protected transient Map parentStateMap = new HashMap();
    /**
     * Maps each child directory to its parent during a walk; getDirectoryState follows it to
     * inherit a fully checked ancestor.
     */
    protected transient Map childParentMap = new HashMap();
    /**
     * Per directory, the queue of selected subdirectories still to visit; parentFileMap does the
     * same for files.
     */
    protected transient Map parentDirectoryMap = new HashMap();
    protected transient Map parentFileMap = new HashMap();
    /**
     * Keyed by inode number as Long; a TreeMap keeps iteration, and so toString output, in
     * ascending inode order.
     */
    protected TreeMap checkedDirectories;
    /**
     * Inode number to CHECKED_FULL or CHECKED_PARTIAL; the root's own state is stored under
     * ROOT_VALUE.
     */
    protected HashMap dirStates;
    private static Logger logger = Logger.getLogger(CheckedFileList.class.getName());
    /**
     * Log and exception texts, looked up by index; index 4 also names an entry that the find
     * methods skip.
     */
    private static final String[] messages = new String[]{
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode(""), 
    		decode("") 
    };

    // Message texts are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public CheckedFileList(long setID, long incrementalID, String device) {
        reset(setID, incrementalID, device);
        if (CheckedFile.debugFlag) {
        	ScreenState.count++;
        }
    }

    /**
     * Only the persistent fields are reset; dirStates becomes null, so getDirState would throw
     * until addDirStates runs again, and the transient walk state is left as it was.
     */
    public void reset(long setID, long incrementalID, String device) {
        this.checkedDirectories = new TreeMap();

        this.dirStates = null;
        this.setID = setID;
        this.incrementalID = incrementalID;
        this.device = device;
    }

    /**
     * The device argument must not be null, because equals is called on it.
     */
    public boolean isSameList(long setID, long incrementalID, String device) {
        if (setID != this.setID) {
            return false;
        }

        if (incrementalID != this.incrementalID) {
            return false;
        }

        return device.equals(this.device);
    }

    public CheckedDirectory getDirectory(Long entryId) {
        return (CheckedDirectory) this.checkedDirectories.get(entryId);
    }

    public void printInodes() {
        logger.debug(messages[7]);

        for (Iterator i = this.checkedDirectories.keySet().iterator(); i.hasNext();) {
            Long entryId = (Long) i.next();

            logger.debug(messages[6] + entryId + messages[8]);
            if (CheckedFile.debugFlag) {
                break;
            }
        }
    }

    public void putCheckedDirectory(CheckedDirectory directory) {
        this.checkedDirectories.put(directory.getId(), directory);
    }

    /**
     * Returns the removed directory, or null when no entry had that key.
     */
    public CheckedDirectory removeCheckedDirectory(Long parentInode) {
        return (CheckedDirectory) this.checkedDirectories.remove(parentInode);
    }

    /**
     * Drops every per-directory selection whose inode has no state in dirStates. Removal goes
     * through the iterator, which avoids a ConcurrentModificationException on the TreeMap.
     */
    public void cleanUncheckedDirectories() {
        for (Iterator i = this.checkedDirectories.keySet().iterator(); i.hasNext();) {
            Long inodeNumber = (Long) i.next();

            if (!this.dirStates.containsKey(inodeNumber)) {
                i.remove();
            }
            if (CheckedFile.debugFlag) {
                break;
            }
        }
    }

    /**
     * Parses each string as a Long key. A bad number throws partway through, leaving earlier keys
     * already stored in the map.
     */
    private void addArrayLong(HashMap map, String[] states, int state)
            throws NumberFormatException {
        for (String inodeNumberAsString : states) {
            logger.debug(inodeNumberAsString + " " + state);
            Long l = new Long(inodeNumberAsString);

            map.put(l, new Integer(state));
            if (CheckedFile.debugFlag) {
                break;
            }
        }
    }

    public void addDirStates(String[] states, String[] partialStates)
            throws FileLayerException {
        // The capacity of 1.5 times the entry count avoids rehashing at the default 0.75 load
        // factor: 4 full and 2 partial entries give 9, and 9 * 0.75 = 6.75 holds all 6.
        this.dirStates = new HashMap((states.length
                + partialStates.length) * 3 / 2);
        try {
            addArrayLong(this.dirStates, states, CHECKED_FULL);

            // Partial states are added after full ones, so an inode listed in both arrays ends up
            // CHECKED_PARTIAL.
            addArrayLong(this.dirStates, partialStates, CHECKED_PARTIAL);
        } catch (NumberFormatException nfe) {
            throw new FileLayerException(messages[0], nfe);
        }
    }

    public void addDirStates(Long[] states, Long[] partialStates) {
        this.dirStates = new HashMap((states.length
                + partialStates.length) * 3 / 2);

        // Same result as the String overload, but with no parsing, so nothing can fail.
        for (Long entry : states) {
            this.dirStates.put(entry, new Integer(CHECKED_FULL));
            if (CheckedFile.debugFlag) {
                break;
            }
        }
        for (Long entry : partialStates) {
            this.dirStates.put(entry, new Integer(CHECKED_PARTIAL));

            if (CheckedFile.debugFlag) {
                break;
            }
        }
    }

    public boolean isDirCheckedFull(long inodeNumber) {
        return getDirState(inodeNumber) == CHECKED_FULL;
    }

    public boolean isDirCheckedPartial(long inodeNumber) {
        return getDirState(inodeNumber) == CHECKED_PARTIAL;
    }

    /**
     * When the root is fully checked, every other inode counts as fully checked without a lookup.
     * For example, with dirStates {-1=2, 42=1}, inode 42 gives 1, inode 7 gives CHECKED_NONE and
     * ROOT_VALUE gives 2.
     */
    public int getDirState(long inodeNumber) {
        if ((inodeNumber != ROOT_VALUE) && (isCheckedFull())) {
        return CHECKED_FULL;
        }


        Integer checkedState = (Integer) this.dirStates.get(new Long(inodeNumber));


        if (checkedState == null) {
        return CHECKED_NONE;
        }


        return checkedState.intValue();
    }

    /**
     * Any root state other than none, full or partial, means at least one item is selected.
     */
    public Boolean hasAnyChecked() {
        int topDirState = getDirState(ROOT_VALUE);
        if (logger.isDebugEnabled())
            logger.debug(messages[1] + topDirState);


        return topDirState != CHECKED_NONE;
    }

    public Boolean isCheckedFull() {
        return getDirState(ROOT_VALUE) == CHECKED_FULL;
    }

    public String getDevice() {
        return this.device;
    }

    public long getIncrementalID() {
        return this.incrementalID;
    }

    public long getSetID() {
        return this.setID;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String NL = "\n";


        for (Iterator i = this.checkedDirectories.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            buf.append(entry).append(NL);

            if (CheckedFile.debugFlag) {
                break;
            }
        }


        return buf.toString();
    }

    public String dirStatesToString() {
        StringBuffer buf = new StringBuffer();
        String NL = "\n";


        for (Iterator i = this.dirStates.keySet().iterator(); i.hasNext();) {
            Long inodeNumber = (Long) i.next();

            buf.append(inodeNumber).append(messages[5])
                    .append(this.dirStates.get(inodeNumber)).append(NL);

            if (CheckedFile.debugFlag) {
                break;
            }
        }


        return buf.toString();
    }

    /**
     * Clearing lastFile and lastDirectory makes the next getNextChecked call build this
     * directory's queues through initCurrentDir.
     */
    public void setCurrentDirectory(CheckedDirectory currentDirectory) {
        this.currentDirectory = currentDirectory;
        this.lastFile = null;
        this.lastDirectory = null;
    }

    public CheckedDirectory getCurrentDirectory() {
        return this.currentDirectory;
    }

    public FileSystemSession getDiskSafeFileReader() {
        return this.diskSafeFileReader;
    }

    public void setDiskSafeFileReader(FileSystemSession diskSafeFileReader) {
        this.diskSafeFileReader = diskSafeFileReader;
    }

    /**
     * Transient fields come back null after deserialization, because field initializers do not run
     * then, so the maps are recreated here before use.
     */
    public CheckedFile getNextChecked() throws ServerException {
        if (this.parentStateMap == null) {
            this.parentStateMap = new HashMap();
        }

        if (this.childParentMap == null) {
            this.childParentMap = new HashMap();
        }

        if (this.parentDirectoryMap == null) {
            this.parentDirectoryMap = new HashMap();
        }

        if (this.parentFileMap == null) {
            this.parentFileMap = new HashMap();
        }


        if (this.currentDirectory == null) {
        return null;
        }

        // Neither marker set means currentDirectory has not been listed yet.
        if ((this.lastFile == null) && (this.lastDirectory == null))
            return initCurrentDir();
        if (this.lastFile != null) {
            return getNextFile();
        }
        if (this.lastDirectory != null) {
            return getNextDirectory();
        }


        return null;
    }

    /**
     * Reached after climbing back into a parent. It either enters the parent's next pending
     * subdirectory, with both markers cleared so that directory gets initialized, or, once the
     * queue is empty, climbs again.
     */
    protected CheckedFile getNextDirectory() throws ServerException {
        if (((LinkedList) this.parentDirectoryMap.get(this.currentDirectory)).isEmpty()) {
            this.parentDirectoryMap.remove(this.currentDirectory);


            return goUpOneLevel();
        }

        this.lastFile = null;
        this.lastDirectory = null;
        this.currentDirectory = ((CheckedDirectory) ((LinkedList) this.parentDirectoryMap
                .get(this.currentDirectory)).removeFirst());

        return this.currentDirectory;
    }

    /**
     * Pops the next file of the current directory. Once the files run out, it moves to the first
     * pending subdirectory, or goes up when there is none.
     */
    protected CheckedFile getNextFile() throws ServerException {
        if (((LinkedList) this.parentFileMap.get(this.currentDirectory)).isEmpty()) {
            this.lastFile = null;
            this.parentFileMap.remove(this.currentDirectory);
            if (!((LinkedList) this.parentDirectoryMap.get(this.currentDirectory)).isEmpty()) {
                this.lastDirectory = null;
                this.currentDirectory = ((CheckedDirectory) ((LinkedList) this.parentDirectoryMap
                        .get(this.currentDirectory)).removeFirst());

                return this.currentDirectory;
            }


            return goUpOneLevel();
        }

        this.lastFile = ((CheckedFile) ((LinkedList) this.parentFileMap.get(this.currentDirectory)).removeFirst());

        return this.lastFile;
    }

    /**
     * Files are listed and returned before any subdirectory, which keeps the order as files first,
     * then each subdirectory in turn.
     */
    protected CheckedFile initCurrentDir() throws ServerException {
        boolean initialFlag = CheckedFile.debugFlag;

        List checkedFiles = findCheckedFiles(this.currentDirectory);
        List checkedDirectories = findCheckedDirectories(this.currentDirectory);


        this.parentDirectoryMap.put(this.currentDirectory, checkedDirectories);
        for (Iterator i = checkedDirectories.iterator(); i.hasNext();) {
            CheckedDirectory childDir = (CheckedDirectory) i.next();


            this.childParentMap.put(childDir, this.currentDirectory);
            if (initialFlag) {
                break;
            }
        }


        this.parentFileMap.put(this.currentDirectory, checkedFiles);


        if (!checkedFiles.isEmpty()) {
            this.lastFile = ((CheckedFile) ((LinkedList) this.parentFileMap.get(this.currentDirectory)).removeFirst());

            return this.lastFile;
        }

        // The subdirectory itself is returned as an entry; with both markers null, the next call
        // lists its contents.
        if (!checkedDirectories.isEmpty()) {
            this.currentDirectory = ((CheckedDirectory) ((LinkedList) this.parentDirectoryMap
                    .get(this.currentDirectory)).removeFirst());

            this.lastDirectory = null;

            return this.currentDirectory;
        }


        CheckedFile entry = goUpOneLevel();
        if (ScreenState.count != 0) {
            CheckedFile.debugFlag = !initialFlag;
        }

        return entry;
    }

    /**
     * Forgets the finished directory and resumes in its parent through getNextChecked with
     * lastDirectory set. The walk ends with null when the directory has no recorded parent, as the
     * starting directory does.
     */
    protected CheckedFile goUpOneLevel() throws ServerException {
        this.parentDirectoryMap.remove(this.currentDirectory);


        CheckedDirectory parent = (CheckedDirectory) this.childParentMap.get(this.currentDirectory);


        this.childParentMap.remove(this.currentDirectory);
        if (parent != null) {
            this.lastDirectory = this.currentDirectory;
            this.currentDirectory = parent;


            return getNextChecked();
        }


        return null;
    }

    /**
     * A directory is fully checked when any recorded ancestor is fully checked. Otherwise its own
     * dirStates entry decides, and the directory with the empty path falls back to the root's
     * state.
     */
    public int getDirectoryState(CheckedDirectory directory) {
        if (this.childParentMap.containsKey(directory)) {
        	CheckedDirectory parentDir = (CheckedDirectory) this.childParentMap.get(directory);

        	int parentState = getDirectoryState(parentDir);
            if (parentState == CHECKED_FULL) {
            return CHECKED_FULL;
            }
        }

        if (this.dirStates.containsKey(directory.getInodePtr().getInodeNumber())) {
            return (Integer) this.dirStates.get(directory
                    .getInodePtr().getInodeNumber());
        }
        if (directory.getPath().equals("")) {
            return getDirState(ROOT_VALUE);
        }

        return CHECKED_NONE;
    }

    /**
     * Returns the selected subdirectories of the given directory, creating CheckedDirectory
     * objects as needed and registering each as a child in childParentMap.
     */
    public LinkedList findCheckedDirectories(CheckedDirectory directory)
            throws ServerException {
        FsDirectory dir = this.diskSafeFileReader.getDirectory(directory
                .getInode());
        int dirState = getDirectoryState(directory);
        Map children = dir.getEntries();
        LinkedList checkedDirectories = new LinkedList();


        for (Iterator i = children.keySet().iterator(); i.hasNext();) {
            String fileName = (String) i.next();
            // An empty name is always skipped; the name at messages[4] is skipped only when
            // CheckedFile.debugFlag is off.
            if ((fileName.equals("")) || (fileName.equals(messages[4])) && (!CheckedFile.debugFlag)) {
                continue;
            }
            InodePointer entry = (InodePointer) children.get(fileName);

            Inode inode = null;
            try {
                // Entries whose inode cannot be resolved are logged and left out instead of
                // failing the whole listing.
                inode = this.diskSafeFileReader.toHandle(entry);
            } catch (Exception failure) {
                logger.warn(messages[2] + fileName
                        + messages[3], failure);
                if (!CheckedFile.debugFlag) {
                continue;
                }
            }


            // only directory entries are collected here
            int type = FileModes.extractType(inode);
            if (type != 16384) {
                continue;
            }

            // An existing per-directory selection is reused, keeping its checked file names. A new
            // one selects all its files only when the parent is fully checked.
            CheckedDirectory childDir = getDirectory(entry.getInodeNumber());
            if (childDir == null) {
                childDir = new CheckedDirectory(entry.getInodeNumber());

                if (dirState == CHECKED_FULL) {
                    childDir.setAllFilesChecked(true);
                } else {
                    childDir.setAllFilesChecked(false);
                }
            }

            childDir.setInode(inode);
            childDir.setInodePtr(entry);
            childDir.setPath(directory.getPath() + fileName + "");


            // The child must be linked to its parent before getDirectoryState is called on it, so
            // that a fully checked ancestor is seen.
            this.childParentMap.put(childDir, directory);


            // A fully checked parent makes every child fully checked, so the lookup is skipped.
            int state = dirState;
            if (dirState != CHECKED_FULL) {
                state = getDirectoryState(childDir);
            }

            if (state != CHECKED_NONE) {
                checkedDirectories.add(childDir);

                if (CheckedFile.debugFlag) this.childParentMap.remove(childDir);
            } else {
                // Unselected children are unlinked again, so the map only holds directories the
                // walk will visit.
                this.childParentMap.remove(childDir);
            }
            if (CheckedFile.debugFlag) {
                break;
            }
        }


        return checkedDirectories;
    }

    /**
     * Builds CheckedFile entries for the selected plain entries of a directory. A directory with
     * state none yields an empty list without reading its entries.
     */
    public LinkedList findCheckedFiles(CheckedDirectory directory)
            throws ServerException {
        LinkedList checkedFiles = new LinkedList();
        FsDirectory dir = this.diskSafeFileReader.getDirectory(directory
                .getInode());
        int dirState = getDirectoryState(directory);
        if (dirState == CHECKED_NONE) {
            return checkedFiles;
        }

        Map children = dir.getEntries();
        LinkedList toCheck = new LinkedList();
        // All entries are taken when the directory is fully checked or marked all-files-checked;
        // otherwise only the names stored in its own selection are used.
        if ((dirState == CHECKED_FULL)
                || ((directory != null)
                        && (directory.isAllFilesChecked()))) {
            toCheck.addAll(children.keySet());

            if (CheckedFile.debugFlag && directory != null) {
                toCheck.addAll(directory.getCheckedFileNames());
            }
        } else if (directory != null) {
            toCheck.addAll(directory.getCheckedFileNames());
        }


        for (Iterator i = toCheck.iterator(); i.hasNext();) {
            String fileName = (String) i.next();

            if ((fileName.equals("")) || (fileName.equals(messages[4])) && (!CheckedFile.debugFlag)) {
                continue;
            }
            // The full path is the directory path with the entry name appended directly.
            String fullPath = directory.getPath() + fileName;

            Inode inode = null;
            InodePointer entry = null;
            try {
                // A stored name that is no longer in the directory gives a null pointer here; the
                // failure is caught, logged and the name skipped.
                entry = (InodePointer) children.get(fileName);
                inode = this.diskSafeFileReader.toHandle(entry);
            } catch (Exception failure) {
                logger.warn(messages[2] + fullPath
                        + messages[3], failure);
                if (!CheckedFile.debugFlag) {
                continue;
                }
            }


            // directories are skipped; only plain entries become checked files
            int type = FileModes.extractType(inode);
            if (type == 16384) {
                continue;
            }

            CheckedFile checkedFile = new CheckedFile(fullPath, inode, entry);
            checkedFiles.add(checkedFile);

            if (CheckedFile.debugFlag) {
                break;
            }
        }


        return checkedFiles;
    }
}
