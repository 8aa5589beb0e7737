/*
 * Reads title and composer from zlib-compressed module data, inflating only the first 1024 bytes.
 * Data whose first 16 bytes contain "Furnace module" use a pointer to NUL-terminated strings;
 * anything else uses length-prefixed strings.
 */
package com.garretor.droidsounde.utils;

import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DefleParser {


    public static class DefleInfo {
        public String title;
        public String composer;
    }

    /**
     * Little-endian 32-bit read, e.g. bytes 0x40 0x00 0x00 0x00 give 64.
     */
    public static int get_dword_le(byte[] b1, int n) {
        int bb = (b1[n] & 0xFF) | (b1[n + 1] & 0xFF) << 8 | (b1[n + 2] & 0xFF) << 16 | (b1[n + 3] & 0xFF) << 24;
        return bb;
    }

    public static DefleParser.DefleInfo parse(byte[] fdata) {
        // Initialize Inflater
        Inflater inflater = new Inflater();
        inflater.setInput(fdata, 0, fdata.length);

        // Create an output buffer
        byte[] outputBytes = new byte[1024];

        // On a decompression error parsing still runs on the buffer as it stands; an all-zero
        // buffer gives empty strings.
        try {
            // Decompress the data
            inflater.inflate(outputBytes);
            inflater.end();

        } catch (DataFormatException e) {
            Log.d("zlibDecompressor", "decompression failed");
        }

        String furtest = new String(outputBytes,0,16);
        String tit="";
        String comp="";

        if(furtest.contains("Furnace module")) {
            // The dword at 20 plus 256 is the title offset, e.g. 64 gives 320; the composer
            // follows the title's terminating NUL.
            int zz = get_dword_le(outputBytes, 20);

            zz += 256;

            if (zz >= 0 && zz < outputBytes.length) {
                int ttl=zz;

                while((zz < 1024) && (outputBytes[zz] != 0) )
                    zz++;
                tit = new String(outputBytes,ttl,zz-ttl, StandardCharsets.UTF_8);
                zz++;
                if (zz < outputBytes.length) {
                    ttl=zz;
                    while( (zz<1024) && (outputBytes[zz] != 0))
                        zz++;
                    comp = new String(outputBytes,ttl,zz-ttl, StandardCharsets.UTF_8);
                }
            }
        } else {
            // Byte 18 is the title length and the title starts at 19; e.g. ttl 5 puts the composer
            // length at 24 and its text at 25. Bytes are signed, so lengths over 127 skip parsing.
            int ttl = (int) outputBytes[18];
            if(ttl>0) {
                int comp_len = (int) (outputBytes[19 + ttl]);
                int comp_start = 20 + ttl;
                tit = new String(outputBytes, 19, ttl);
                if (comp_len > 0 && comp_start + comp_len <= outputBytes.length) {
                    comp = new String(outputBytes, comp_start, comp_len);
                }
            }
        }

        DefleInfo dd = new DefleInfo();
        dd.title = tit;
        dd.composer = comp;

        return dd;
    }


}
