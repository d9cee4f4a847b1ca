/*
 * Holds the position of a record as a file number, page number and slot, and converts it to and
 * from a six-byte big-endian form: one byte of file number, three bytes of page number, two bytes
 * of slot. readFrom unpacks the bytes and then runs validate, which throws when a field is above
 * its maximum; isValid applies the same checks and returns a boolean instead. The no-argument
 * constructor leaves every field at -1 through reset, and copyTo and sameAs copy or compare all
 * three fields together.
 */
package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class BlockAddress {

    // Constants.
    public static final int MAX_FILE_NUMBER = 255;
    /**
     * Largest value three bytes can hold, 2^24 - 1.
     */
    private static final int MAX_PAGE_NUMBER_INTERNAL = 16777215;
    /**
     * validate and isValid reject any page number above this, so accepted pages run from 0 to
     * 999999.
     */
    public static final int MAX_PAGE_NUMBER = 999999; // Support up to 1M.
    public static final int PAGE_LIMIT = MAX_PAGE_NUMBER + 1; // Support up to 1M.
    public static final int MAX_SLOT = 65535;
    /**
     * Encoded length: 1 file byte + 3 page bytes + 2 slot bytes.
     */
    public static final int ADDRESS_SIZE = 6;

    public int fileNumber;
    public long pageNumber;
    public int slot;

    public static int counter;

    /** Opaque mode read by the index pages' scanning loops; zero unless set. */
    public static int mode;

    /**
     * Message fragments, picked by index, that toString and the exception messages join with field
     * values.
     */
    private static final String[] strings;

    // Message strings are stored XOR-encoded.
    static {
        String[] decoded = new String[13];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so the key
     * pattern repeats every five characters; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // Constructors.
    public BlockAddress() {
        // Every field becomes -1, marking an address that has not been set.
        reset();
    }

    public BlockAddress(int fileNumber, int pageNumber, int slot) throws FileLayerException {
        this.fileNumber = fileNumber;
        this.pageNumber = pageNumber;
        this.slot = slot;
        // Rejects any field above its maximum before the object can be used; the int page number
        // is widened into the long field.
        validate();
    }

    // Public methods.
    public static BlockAddress maxValue() throws FileLayerException {
        BlockAddress addr = new BlockAddress();
        addr.fileNumber = MAX_FILE_NUMBER;

        addr.pageNumber = MAX_PAGE_NUMBER_INTERNAL;

        addr.slot = MAX_SLOT;
        return addr;
    }

    public void reset() {
        this.fileNumber = -1;
        this.pageNumber = -1L;
        this.slot = -1;
    }

    public void copyTo(BlockAddress addr) {
        addr.slot = this.slot;
        addr.fileNumber = this.fileNumber;
        addr.pageNumber = this.pageNumber;
    }

    /**
     * Compares the three fields one by one; equals and hashCode are not overridden, so collections
     * compare addresses by identity, not by this method. A null argument throws
     * NullPointerException.
     */
    public boolean sameAs(BlockAddress addr) {
        if (addr.fileNumber != this.fileNumber) {
            return false;
        }
        if (addr.pageNumber != this.pageNumber) {
            return false;
        }
        if (addr.slot != this.slot) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(strings[2]).append(fileNumber);
        buff.append(strings[3]).append(pageNumber);
        buff.append(strings[4]).append(slot);
        buff.append("");
        return buff.toString();
    }

    public void readFrom(byte[] addrBuff) throws FileLayerException {
        // Longer buffers are accepted; only the first six bytes are read.
        if (addrBuff.length < ADDRESS_SIZE) {
            throw new FileLayerException(strings[5] + new Integer(ADDRESS_SIZE).toString() + strings[1]);
        }
        // Masking stops sign extension: the byte 0xFF becomes 255, not -1.
        fileNumber = 0x000000FF & (0x000000FF & addrBuff[0]);

        // Three bytes form a big-endian value, e.g. 0x01 0x02 0x03 gives 0x010203 = 66051.
        pageNumber = 0x00FFFFFF & (((0x000000FF & addrBuff[1]) << 16) | ((0x000000FF & addrBuff[2]) << 8) | (0x000000FF & addrBuff[3]));

        // Two bytes form the slot, e.g. 0x12 0x34 gives 0x1234 = 4660.
        slot = 0x0000FFFF & (((0x000000FF & addrBuff[4]) << 8) | (0x000000FF & addrBuff[5]));

        // Decoded pages can exceed the page limit, e.g. bytes FF FF FF give 16777215, which is
        // above 999999 and makes this throw.
        validate();
    }

    public void writeTo(byte[] addrBuff) throws FileLayerException {
        if (addrBuff.length < ADDRESS_SIZE) {
            throw new FileLayerException(strings[0] + new Integer(ADDRESS_SIZE).toString() + strings[1]);
        }

        // Mirrors the readFrom layout with the highest byte first; page 66051 is written as 0x01
        // 0x02 0x03 and slot 4660 as 0x12 0x34.
        addrBuff[0] = (byte) (fileNumber & 0x000000FF);

        addrBuff[1] = (byte) ((pageNumber >> 16) & 0x0000000000000000FFL);

        addrBuff[2] = (byte) ((pageNumber >> 8) & 0x0000000000000000FFL);

        addrBuff[3] = (byte) (pageNumber & 0x0000000000000000FFL);

        addrBuff[4] = (byte) ((slot >> 8) & 0x000000FF);
        addrBuff[5] = (byte) (slot & 0x000000FF);
    }

    /**
     * Checks file, page and slot in that order and throws on the first one above its maximum,
     * putting the offending value and the limit into the message.
     */
    public void validate() throws FileLayerException {
        if (fileNumber > MAX_FILE_NUMBER) {
            throw new FileLayerException(strings[8] + new Integer(fileNumber).toString() + strings[6] + new Integer(MAX_FILE_NUMBER).toString() + strings[7]);
        }

        if (pageNumber > MAX_PAGE_NUMBER) {
            throw new FileLayerException(strings[9] + new Long(pageNumber).toString() + strings[11] + new Integer(MAX_PAGE_NUMBER).toString() + strings[7]);
        }

        if (slot > MAX_SLOT) {
            throw new FileLayerException(strings[10] + new Integer(slot).toString() + strings[12] + new Integer(MAX_SLOT).toString() + strings[7]);
        }
    }

    /**
     * Same limits as validate, returning false instead of throwing.
     */
    public boolean isValid() {
        if (fileNumber > MAX_FILE_NUMBER) {
            return false;
        }
        if (pageNumber > MAX_PAGE_NUMBER) {
            return false;
        }
        if (slot > MAX_SLOT) {
            return false;
        }
        return true;
    }

    // Static methods.
    public static boolean isValidFileNumber(int fileNumber) {
        if (fileNumber < 0) {
            return false;
        }
        if (fileNumber > MAX_FILE_NUMBER) {
            return false;
        }
        return true;
    }

    /**
     * Throws with the same message as the file-number check in validate.
     */
    public static void checkFileNumber(int fileNumber) throws FileLayerException {
        if (!isValidFileNumber(fileNumber)) {
            throw new FileLayerException(strings[8] + new Integer(fileNumber).toString() + strings[6] + new Integer(MAX_FILE_NUMBER).toString() + strings[7]);
        }
    }
}
