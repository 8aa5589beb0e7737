package com.garretor.droidsounde;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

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
