package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.file.LhaFileSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads LHA/LZH archives with header levels 0, 1 and 2. Entries are unpacked whole: stored (lh0)
 * or LZSS with static Huffman blocks (lh4, lh5, lh6, lh7, differing in window size).
 */
public class UnLHA implements Archive {
    private static final int NC = 510; // 256 literals + match lengths 3..256
    private static final int NT = 19;
    private static final int TBIT = 5;
    private static final int CBIT = 9;

    private final String arcName;
    private final List<Archive.Entry> entries = new ArrayList<>();

    public UnLHA(String path) throws IOException {
        this(new File(path));
    }

    public UnLHA(File f) throws IOException {
        arcName = f.getPath();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            readHeaders(raf);
        }
    }

    public static class ArcEntry implements Archive.Entry {
        private final String name;
        private final String method;
        private final long size;
        private final long packed;
        private final long dataPos;
        private final long position;

        ArcEntry(String name, String method, long size, long packed, long dataPos, long position) {
            this.name = name;
            this.method = method;
            this.size = size;
            this.packed = packed;
            this.dataPos = dataPos;
            this.position = position;
        }

        /**
         * The path inside the archive, "/" separated.
         */
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return name;
        }

        @Override
        public long getSize() {
            return size;
        }

        /**
         * Where the entry's header starts in the archive file.
         */
        @Override
        public long getPosition() {
            return position;
        }
    }

    public String getArcName() {
        return arcName;
    }

    @Override
    public int getFileCount() {
        return entries.size();
    }

    @Override
    public Iterator<Archive.Entry> getIterator() {
        return entries.iterator();
    }

    /**
     * The entry with that path; with an empty name, the entry whose header is at position.
     */
    @Override
    public Archive.Entry getEntry(String name, long position) {
        for (Archive.Entry e : entries) {
            if (name != null && !name.isEmpty() ? ((ArcEntry) e).getName().equals(name) : e.getPosition() == position)
                return e;
        }
        return null;
    }

    @Override
    public FileSource getFileSource(Archive.Entry entry) {
        return new LhaFileSource(this, (ArcEntry) entry);
    }

    /**
     * The unpacked entry, or null when it can't be read or uses a method not handled here.
     */
    public InputStream getInputStream(ArcEntry e) {
        try (RandomAccessFile raf = new RandomAccessFile(arcName, "r")) {
            byte[] data = read(raf, e.dataPos, (int) e.packed);
            return new ByteArrayInputStream(unpack(e.method, data, (int) e.size));
        } catch (IOException ex) {
            Log.e(UnLHA.class.getSimpleName(), "%s in %s: %s", e.name, arcName, ex.toString());
            return null;
        }
    }

    @Override
    public void close() {
    }

    private void readHeaders(RandomAccessFile raf) throws IOException {
        long pos = 0;
        long end = raf.length();
        // An archive ends with a 0 byte where the next header's size would be.
        while (pos + 22 <= end) {
            byte[] h = read(raf, pos, 22);
            if (h[0] == 0)
                break;
            String method = new String(h, 2, 5, StandardCharsets.ISO_8859_1);
            long packed = le32(h, 7);
            long size = le32(h, 11);
            int level = h[20] & 0xff;
            String name = "";
            String dir = "";
            long data;
            int next;
            int p;
            byte[] b;
            if (level == 0 || level == 1) {
                int headerLen = (h[0] & 0xff) + 2;
                b = read(raf, pos, headerLen);
                name = new String(b, 22, b[21] & 0xff, StandardCharsets.ISO_8859_1);
                data = pos + headerLen;
                if (level == 1) {
                    // Extended headers follow the base header and count in the packed size.
                    next = le16(b, headerLen - 2);
                    while (next != 0) {
                        byte[] x = read(raf, data, next);
                        if (x[0] == 1)
                            name = new String(x, 1, next - 3, StandardCharsets.ISO_8859_1);
                        else if (x[0] == 2)
                            dir = new String(x, 1, next - 3, StandardCharsets.ISO_8859_1);
                        data += next;
                        packed -= next;
                        next = le16(x, next - 2);
                    }
                }
            } else if (level == 2) {
                int headerLen = le16(h, 0);
                b = read(raf, pos, headerLen);
                next = le16(b, 24);
                p = 26;
                while (next != 0 && p + next <= headerLen) {
                    if (b[p] == 1)
                        name = new String(b, p + 1, next - 3, StandardCharsets.ISO_8859_1);
                    else if (b[p] == 2)
                        dir = new String(b, p + 1, next - 3, StandardCharsets.ISO_8859_1);
                    p += next;
                    next = le16(b, p - 2);
                }
                data = pos + headerLen;
            } else {
                throw new IOException("LHA header level " + level + " in " + arcName);
            }
            // Folders are separated by 0xFF in directory headers, "\" or "/" in old names.
            dir = dir.replace('\u00ff', '/').replace('\\', '/');
            if (!dir.isEmpty() && !dir.endsWith("/"))
                dir += "/";
            String path = (dir + name.replace('\u00ff', '/').replace('\\', '/'));
            if (!method.equals("-lhd-"))
                entries.add(new ArcEntry(path, method, size, packed, data, pos));
            pos = data + packed;
        }
    }

    private static byte[] read(RandomAccessFile raf, long pos, int n) throws IOException {
        byte[] b = new byte[n];
        raf.seek(pos);
        raf.readFully(b);
        return b;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    private static long le32(byte[] b, int i) {
        return le16(b, i) | ((long) le16(b, i + 2) << 16);
    }

    private static byte[] unpack(String method, byte[] data, int size) throws IOException {
        switch (method) {
            case "-lh0-":
                return data;
            case "-lh4-":
                return decode(data, 12, size);
            case "-lh5-":
                return decode(data, 13, size);
            case "-lh6-":
                return decode(data, 15, size);
            case "-lh7-":
                return decode(data, 16, size);
            default:
                throw new IOException("LHA method " + method);
        }
    }

    /**
     * Blocks of: a 16-bit symbol count, the code lengths of the length-code table, the
     * literal/length table and the position table, then the symbols. A symbol below 256 is a
     * byte; any other is a match of (symbol - 253) bytes at a distance whose bit count the
     * position table gives.
     */
    private static byte[] decode(byte[] in, int dicbit, int size) throws IOException {
        Bits bits = new Bits(in);
        int pbit = dicbit <= 13 ? 4 : 5;
        byte[] out = new byte[size];
        int o = 0;
        int blockSize = 0;
        Huffman c = null;
        Huffman p = null;
        while (o < size) {
            if (blockSize == 0) {
                blockSize = bits.get(16);
                Huffman t = readPtLen(bits, TBIT, 3);
                c = readCLen(bits, t);
                p = readPtLen(bits, pbit, -1);
            }
            blockSize--;
            int sym = c.decode(bits);
            if (sym < 256) {
                out[o++] = (byte) sym;
            } else {
                int len = sym - 256 + 3;
                int d = p.decode(bits);
                if (d != 0)
                    d = (1 << (d - 1)) + bits.get(d - 1);
                // The window starts out filled with spaces.
                for (int from = o - d - 1; len > 0 && o < size; len--, from++)
                    out[o++] = from < 0 ? (byte) ' ' : out[from];
            }
        }
        return out;
    }

    /**
     * Code lengths of the length-code or position table; after the third length of the former,
     * a 2-bit count of zero lengths follows.
     */
    private static Huffman readPtLen(Bits bits, int nbit, int special) throws IOException {
        int n = bits.get(nbit);
        if (n == 0)
            return Huffman.single(bits.get(nbit));
        int[] len = new int[n];
        int i = 0;
        while (i < n) {
            int l = bits.get(3);
            if (l == 7) {
                while (bits.get(1) == 1)
                    l++;
            }
            len[i++] = l;
            if (i == special) {
                for (int z = bits.get(2); z > 0 && i < n; z--)
                    len[i++] = 0;
            }
        }
        return new Huffman(len);
    }

    /**
     * Code lengths of the literal/length table, coded with the length-code table: 0-2 are runs of
     * zero lengths, others the length plus 2.
     */
    private static Huffman readCLen(Bits bits, Huffman t) throws IOException {
        int n = bits.get(CBIT);
        if (n == 0)
            return Huffman.single(bits.get(CBIT));
        if (n > NC)
            throw new IOException("bad LHA block");
        int[] len = new int[n];
        int i = 0;
        while (i < n) {
            int l = t.decode(bits);
            if (l <= 2) {
                for (int z = l == 0 ? 1 : l == 1 ? bits.get(4) + 3 : bits.get(CBIT) + 20; z > 0 && i < n; z--)
                    len[i++] = 0;
            } else {
                len[i++] = l - 2;
            }
        }
        return new Huffman(len);
    }

    /**
     * Canonical Huffman code: shorter codes first, equal lengths in symbol order, read MSB first.
     */
    private static final class Huffman {
        private final int[] count = new int[32];
        private final int[] symbol;
        private int single = -1;

        Huffman(int[] len) {
            symbol = new int[len.length];
            for (int l : len)
                count[l]++;
            count[0] = 0;
            int[] offs = new int[32];
            for (int l = 1; l < 31; l++)
                offs[l + 1] = offs[l] + count[l];
            for (int s = 0; s < len.length; s++) {
                if (len[s] != 0)
                    symbol[offs[len[s]]++] = s;
            }
        }

        static Huffman single(int s) {
            Huffman h = new Huffman(new int[0]);
            h.single = s;
            return h;
        }

        int decode(Bits bits) throws IOException {
            if (single >= 0)
                return single;
            int code = 0;
            int first = 0;
            int index = 0;
            for (int l = 1; l < 32; l++) {
                code |= bits.get(1);
                if (code - first < count[l])
                    return symbol[index + code - first];
                index += count[l];
                first = (first + count[l]) << 1;
                code <<= 1;
            }
            throw new IOException("bad LHA code");
        }
    }

    private static final class Bits {
        private final byte[] in;
        private int pos;
        private int buf;
        private int count;

        Bits(byte[] in) {
            this.in = in;
        }

        /**
         * The next n bits (n up to 16), most significant first; zeros past the end.
         */
        int get(int n) {
            if (n == 0)
                return 0;
            while (count < n) {
                buf = (buf << 8) | (pos < in.length ? in[pos++] & 0xff : 0);
                count += 8;
            }
            count -= n;
            return (buf >>> count) & ((1 << n) - 1);
        }
    }
}
