/*
 * Holds one discovered device or volume as a serializable bean and renders it as an XMLElement
 * tree. Lombok generates most accessors, while the drive letter has a hand-written setter that
 * takes a primitive char. toXML reads each field through its getter and names every child element
 * from the xmlNames table, which the static initializer fills once by passing each entry through
 * decode.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.util.XMLElement;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

public class Device2 implements Serializable {
    /**
     * An explicit serialVersionUID means Java serialization compatibility does not depend on a
     * computed class hash.
     */
    static final long serialVersionUID = 1L;

    @Getter @Setter
    private DeviceType               deviceType;
    @Getter @Setter
    private ContentType              contentType;
    @Getter @Setter
    private String                   contentUniqueID;
    @Getter @Setter
    private long                     sizeInBytes;
    @Getter @Setter
    private String                   devicePath;

    @Getter @Setter
    private long                     linuxMajor;
    @Getter @Setter
    private long                     linuxMinor;
	@Getter @Setter
	private String 					 diskModelSerial;
	@Getter @Setter
	private long					 diskSectorSize;

    @Getter @Setter
    private boolean                  windowsIsSystemVolume;
    @Getter @Setter
    private String                   windowsSystemPath;
    @Getter @Setter
    private String                   parentUniqueID;
    /**
     * Boxed so it can be absent: it stays null until the setter is called, and toXML then writes
     * an empty element for it.
     */
    @Getter
    private Character                windowsDriveLetter = null;
    /**
     * toXML casts each element to WindowsMountPointData, so an element of any other type fails
     * there with ClassCastException.
     */
    @Getter @Setter
    private List                     windowsFSMountPoints;
    /**
     * toXML casts each element to String, as it does for unixFSMountPoints.
     */
    @Getter @Setter
    private List                     windowsVolumePaths;
    @Getter @Setter
    private List                     unixFSMountPoints;

    /**
     * toXML looks these names up by index and references all 21 entries, so reordering the array
     * changes which element carries which value.
     */
    private static final String[] xmlNames;

    static {
        xmlNames = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode("")
        };
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its index modulo 5, cycling through five
        // constants. For example, index 7 gives 7 % 5 = 2, so it uses the case 2 key. Interning
        // makes equal results share one String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The setter takes a primitive char and autoboxes it, so once a letter is set this method
     * cannot reset it to null.
     */
    public void setWindowsDriveLetter(char windowsDriveLetter) {
        this.windowsDriveLetter = windowsDriveLetter;
    }

    /**
     * True when either the Unix or the Windows mount point list has at least one element. A null
     * list counts the same as an empty one, and the boxed result is never null.
     */
    public Boolean isMounted() {
        return  !((unixFSMountPoints == null || unixFSMountPoints.isEmpty()) && (windowsFSMountPoints == null || windowsFSMountPoints.isEmpty()));
    }

    public XMLElement toXML(){
        XMLElement root = new XMLElement(xmlNames[4]);
        XMLElement elem;
        // A null type yields an empty child rather than an ordinal; otherwise, for example, the
        // third enum constant is written as "2".
        if(getDeviceType()!=null){
            root.newChild(xmlNames[20], Integer.toString(getDeviceType().ordinal()));
        } else {
            root.newChild(xmlNames[20]);
        }
        if(getContentType() != null){
            root.newChild(xmlNames[9], Integer.toString(getContentType().ordinal()));
        } else {
            root.newChild(xmlNames[9]);
        }

        // String fields are passed through without a null check.
        root.newChild(xmlNames[16],  getContentUniqueID());
        // Numeric fields go through Long.toString, so a size of 512 is written as "512".
        root.newChild(xmlNames[14],  Long.toString(getSizeInBytes()));
        root.newChild(xmlNames[13],  getDevicePath());
        root.newChild(xmlNames[12],  Long.toString(getLinuxMajor()));
        root.newChild(xmlNames[7], Long.toString(getLinuxMinor()));
		root.newChild(xmlNames[10], getDiskModelSerial());
		root.newChild(xmlNames[17], Long.toString(getDiskSectorSize()));
        // Written as "true" or "false".
        root.newChild(xmlNames[19],  Boolean.toString(isWindowsIsSystemVolume()));
        root.newChild(xmlNames[18],  getParentUniqueID());
        if(getWindowsDriveLetter() != null){
            root.newChild(xmlNames[15], Character.toString(getWindowsDriveLetter()));
        } else {
            root.newChild(xmlNames[15]);
        }

        // Each of the three container elements is created even when its list is null or empty, so
        // the output always has all three containers.
        elem = root.newChild(xmlNames[1]);
        if(getWindowsVolumePaths()!=null && !getWindowsVolumePaths().isEmpty()){
            for (Object windowsVolumePath : getWindowsVolumePaths()) {
                elem.newChild(xmlNames[0], (String) windowsVolumePath);
            }
        }
        elem = root.newChild(xmlNames[2]);
        if(getUnixFSMountPoints()!=null && !getUnixFSMountPoints().isEmpty()){
            for (Object unixFSMountPoint : getUnixFSMountPoints()) {
                elem.newChild(xmlNames[5], (String) unixFSMountPoint);
            }
        }
        elem = root.newChild(xmlNames[6]);
        if(getWindowsFSMountPoints()!=null && !getWindowsFSMountPoints().isEmpty()){
            for (Object windowsFSMountPoint : getWindowsFSMountPoints()) {
                WindowsMountPointData data = (WindowsMountPointData) windowsFSMountPoint;
                // Each mount point becomes its own element holding a volume-name child and a
                // directory child. It is built detached and then attached to the container with
                // addChild.
                XMLElement mp = new XMLElement(xmlNames[11]);
                mp.newChild(xmlNames[3], data.getWindowsVolumeName());
                mp.newChild(xmlNames[8], data.getMountPointDir());
                elem.addChild(mp);
            }
        }
        return root;
    }
}
