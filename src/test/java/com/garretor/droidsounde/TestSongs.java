package com.garretor.droidsounde;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Songs made for the tests, and waiting for the program to get somewhere. */
final class TestSongs {
    static final int RATE = 8000;

    /** The app's music folder on device storage. */
    static File music() {
        File dir = new File(Environment.getExternalStorageDirectory(), "droidsound/dsroot");
        dir.mkdirs();
        return dir;
    }

    /** The 16-bit stereo samples of a ramp, as a WAV would hold them (little endian). */
    static byte[] pcm(double seconds) {
        int frames = (int) (seconds * RATE);
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short v = (short) ((i % 200) * 100 - 10000);
            b.putShort(v).putShort((short) -v);
        }
        return b.array();
    }

    /** A PCM WAV with a title and an artist in its INFO chunk. */
    static File wav(File file, double seconds, String title) throws IOException {
        byte[] data = pcm(seconds);
        byte[] name = (title + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] artist = "Maker\0".getBytes(StandardCharsets.US_ASCII);
        int info = 4 + 8 + name.length + 8 + artist.length;
        ByteBuffer b = ByteBuffer.allocate(44 + data.length + 8 + info).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4)
                .putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes()).putInt(data.length).put(data);
        b.put("LIST".getBytes()).putInt(info).put("INFO".getBytes());
        b.put("INAM".getBytes()).putInt(name.length).put(name);
        b.put("IART".getBytes()).putInt(artist.length).put(artist);
        return write(file, b.array());
    }

    /** An NSF header naming a number of songs, a title, an artist and a copyright. */
    static File nsf(File file, int songs, String title) throws IOException {
        byte[] h = new byte[0x80 + 16];
        System.arraycopy("NESM\u001a".getBytes(StandardCharsets.ISO_8859_1), 0, h, 0, 5);
        h[5] = 1;
        h[6] = (byte) songs;
        h[7] = 1;
        put(h, 0x0E, title);
        put(h, 0x2E, "Composer");
        put(h, 0x4E, "1990 Maker");
        return write(file, h);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A PSF-family file: 16-byte header, empty reserved and program areas, then the tags. */
    static byte[] psf(int version, String tags) {
        return bytes("PSF" + (char) version + "\0\0\0\0\0\0\0\0\0\0\0\0[TAG]" + tags);
    }

    /** An S98 v3 file whose tag block names a title and an artist. */
    static byte[] s98(String title, String artist) {
        byte[] tag = bytes("[S98]title=" + title + "\nartist=" + artist + "\n\0");
        ByteBuffer s98 = ByteBuffer.allocate(0x20 + tag.length).order(ByteOrder.LITTLE_ENDIAN).put(bytes("S983"));
        s98.putInt(0x10, 0x20).position(0x20).put(tag);
        return s98.array();
    }

    /** A VGM file with a GD3 tag naming a title, a game, an author and a release date. */
    static byte[] vgm(String title, String game, String author, String date) {
        ByteArrayOutputStream gd3 = new ByteArrayOutputStream();
        for (String x : new String[]{title, "", game, "", "Arcade", "", author, "", date, "", ""}) {
            gd3.writeBytes((x + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
        ByteBuffer vgm = ByteBuffer.allocate(0x40 + 12 + gd3.size()).order(ByteOrder.LITTLE_ENDIAN);
        vgm.put(bytes("Vgm ")).putInt(0x14, 0x40 - 0x14).position(0x40);
        vgm.put(bytes("Gd3 ")).putInt(0x100).putInt(gd3.size()).put(gd3.toByteArray());
        return vgm.array();
    }

    /** An SNDH file whose header tags name a title, a composer and a year. */
    static byte[] sndh(String title, String composer, String year) {
        return ByteBuffer.allocate(512).put(bytes("\0".repeat(12) + "SNDHTITL" + title + "\0COMM" + composer
                + "\0YEAR" + year + "\0HDNS")).array();
    }

    /** An MP3 file of nothing but an ID3v2.3 tag with a title, an artist and a year. */
    static byte[] id3(String title, String artist, String year) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TYER", year}};
        for (String[] t : tags) {
            frames.writeBytes(bytes(t[0]));
            frames.writeBytes(ByteBuffer.allocate(6).putInt(t[1].length() + 1).array());
            frames.writeBytes(bytes("\0" + t[1]));
        }
        int n = frames.size();
        ByteBuffer b = ByteBuffer.allocate(10 + n + 256).put(bytes("ID3\3\0\0"));
        b.put((byte) (n >> 21 & 127)).put((byte) (n >> 14 & 127)).put((byte) (n >> 7 & 127)).put((byte) (n & 127));
        return b.put(frames.toByteArray()).array();
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, h, at, Math.min(31, b.length));
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Runs the program until the condition holds, failing after the given seconds. */
    static void until(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Launcher.idle(0.05);
        }
    }
}
