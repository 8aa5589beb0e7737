/*
 * Loads a table of subsong play lengths from the asset uadelens.dat and answers lookups by a
 * module's MD5 and subsong number. load parses the whole file once into a map keyed on the first 8
 * bytes of each MD5. Each Module holds parallel arrays of ascending subsong numbers and their
 * lengths. loadDataAndHashIt produces the 16-byte digest that find expects, and find cuts it to
 * the same 8-byte key.
 */
package com.garretor.droidsounde.utils;

import android.content.Context;

import com.garretor.droidsounde.plugins.DroidSoundPlugin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UadeSonglengths {

    private static final byte[] MAGIC = new byte[] {'D','S','L','E','N','S','1',0};

    private final Map<Key8, Module> modules;

    private UadeSonglengths(Map<Key8, Module> modules) {
        this.modules = modules;
    }


    /**
     * The file holds an 8-byte magic, a varint version that must be 1, and a varint module count.
     * Each module then has an 8-byte key, a varint entry count and that many varint pairs of
     * subsong delta and length. Any read or format error is rethrown as RuntimeException.
     */
    public static UadeSonglengths load ()
    {
        Context c = DroidSoundPlugin.getContext();
        InputStream is;
        try {
             is = c.getAssets().open("uadelens.dat");
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        BufferedInputStream in = new BufferedInputStream(new DataInputStream(is));



        try {
            // magic
            byte[] magic = readFully(in, 8);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Bad magic. Not a DSLENS file.");
            }

            // version
            int version = readUVarint(in);
            if (version != 1) {
                throw new IOException("Unsupported version: " + version);
            }

            int moduleCount = readUVarint(in);

            // If you know the final size, you can preallocate to avoid rehash.
            HashMap<Key8, Module> map = new HashMap<>(Math.max(16, moduleCount * 2));

            for (int m = 0; m < moduleCount; m++) {
                byte[] md5 = readFully(in, 8);

                int numEntries = readUVarint(in);

                int[] subs = new int[numEntries];
                int[] lens = new int[numEntries];

                int prevSub = 0;
                for (int i = 0; i < numEntries; i++) {
                    int delta = readUVarint(in);
                    // The first number is absolute and each later delta adds to the previous one,
                    // so 0, 1, 3 decode to subsongs 0, 1, 4; this keeps subs ascending for the
                    // binary search in find.
                    prevSub = (i == 0) ? delta : (prevSub + delta);
                    int len = readUVarint(in);

                    subs[i] = prevSub;
                    lens[i] = len;
                }

                map.put(new Key8(md5), new Module(subs, lens));
            }

            return new UadeSonglengths(map);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Hashes the whole max_length-byte buffer, not the file's length: one read fills what it
     * returns and the rest stays zero. A shorter file is therefore hashed with zero padding, and a
     * failed open hashes all zeros.
     */
    public byte[] loadDataAndHashIt (String filePath, int max_length)
    {

        byte[] data = new byte[max_length];

        try {
            InputStream in = new FileInputStream(filePath);
            in.read(data, 0, max_length);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 not available", e);
        }

        return md5.digest(data);
    }

    /** Look up length of subsong for module MD5 (must be 16 bytes). Returns -1 if unknown. */
    public int find(byte[] md5_16, int subsongNumber) {
        // Only full 16-byte digests pass, though just their first 8 bytes form the key.
        if (md5_16 == null || md5_16.length != 16) return -1;

        Module mod = modules.get(new Key8(md5_16));
        if (mod == null) return -1;

        // Looked up by the values in subsongs, which are ascending; an absent number gives -1.
        int idx = Arrays.binarySearch(mod.subsongs, subsongNumber);
        if (idx < 0) return -1;
        return mod.lengths[idx];
    }

    /**
     * Loops because read may return fewer bytes than asked; EOF before n bytes throws
     * EOFException.
     */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new EOFException();
            off += r;
        }
        return buf;
    }

    /**
     * Unsigned base-128 varint: low 7 bits come first, and bit 7 is set on every byte but the
     * last, so 0xAC 0x02 gives 0x2C | (2 << 7) = 300. If the fifth byte still has bit 7 set, up to
     * 5 more bytes are consumed and the value is rejected.
     */
    private static int readUVarint(InputStream in) throws IOException {
        int shift = 0;
        int result = 0;
        for (int i = 0; i < 5; i++) { // max 5 bytes for 32-bit
            int b = in.read();
            if (b < 0) throw new EOFException("Unexpected EOF in varint");
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
        }
        // consume extra bytes if malformed
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException("Unexpected EOF in long varint");
            if ((b & 0x80) == 0) break;
        }
        throw new IOException("Varint too long / malformed");
    }

    /**
     * Compares and hashes by array content rather than identity, so separately built keys match;
     * the hash is computed once.
     */
    private static final class Key8 {
        final byte[] b; // first 8 bytes of the MD5
        final int h;

        Key8(byte[] key) {
            // keeps only the first 8 bytes of the key
            this.b = Arrays.copyOf(key, 8);
            this.h = Arrays.hashCode(this.b);
        }

        @Override public boolean equals(Object o) {
            return (o instanceof Key8) && Arrays.equals(this.b, ((Key8) o).b);
        }

        @Override public int hashCode() {
            return h;
        }
    }

    /**
     * lengths[i] is the length of subsong subsongs[i].
     */
    private static final class Module {
        final int[] subsongs; // absolute subsong numbers
        final int[] lengths;     // lengths

        Module(int[] subsongs, int[] lengths) {
            this.subsongs = subsongs;
            this.lengths = lengths;
        }
    }
}
