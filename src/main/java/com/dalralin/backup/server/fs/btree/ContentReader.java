/*
 * Reads a data node's whole byte stream into memory, decodes it as text using a charset name held
 * in a static field, and exposes that text as a link target through FileEntry. The constructor
 * does all the work at once: it drains the node stream through copyStream, decodes the bytes, and
 * cuts the text at the first NUL. After that, getLinkTarget only returns the stored string, and
 * the node accessors hand back the source's nodes.
 */
package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentReader implements FileEntry {
    private String content;
    private DataNode source;

    /**
     * Read errors from the stream surface as IOException, because copyStream runs outside the try.
     * Decoding failures, such as an unsupported charset name, are rethrown as FsException with the
     * original exception as cause.
     */
    public ContentReader(FileData source) throws IOException, FsException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        this.source = source;
        copyStream(source.getNode2(), content);

        try {
            this.content = new String(content.toByteArray(), strings);
            // keep only the text before the first NUL character
            int offset = this.content.indexOf(0);
            if (offset > 0) {
                this.content = this.content.substring(0, offset);
            }
        } catch (Exception e) {
            FsException e2 = new FsException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }

    @Override
    public String getLinkTarget() {
        return content;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams, so the
     * constructor consumes and closes the node stream it reads.
     */
    private void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte buffer[] = new byte[8192];

        while (true) {
            int bytes = in.read(buffer, 0, buffer.length);
            if (bytes == -1) {
                break;
            }

            out.write(buffer, 0, bytes);
            out.flush();
        }

        in.close();
        out.close();
    }

    public int getFormat() {
        return 1;
    }

    public String getName() {
        return "";
    }

    public Node2 getPrimaryNode() {
        return source.getNode2();
    }

    public Node2 getSecondaryNode() {
        return source.getSecondaryNode();
    }

    private static final String strings;

    static {
        char chars[] = "".toCharArray();
        // the value is masked with a repeating five-value XOR key
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with the index mod 5, so index 7 takes the third mask (7 % 5 = 2).
            // The interned result is the charset name the constructor decodes with.
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        strings = new String(chars).intern();
    }
}
