package com.garretor.droidsounde.plugins;

import android.content.Context;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * The base of every format plugin. The player asks canHandle, then load, pulls samples with
 * getSoundData (or getSoundDataf when hasFloatData) and ends with unload; loadInfo and the info
 * getters serve the browser and the info screen.
 */
public abstract class DroidSoundPlugin {
    private static final String TAG = DroidSoundPlugin.class.getSimpleName();

    /**
     * Every plugin class, in the order that settles extensions claimed by more than one plugin:
     * streams first, AdLib before PMD and the older BASS MIDI/ZX plugin for "M" and "SNG", the
     * MIDI plugins in the order their settings hand files on, SNSF before NSF (whose check also
     * takes "SNSF").
     */
    private static final Class<?>[] PLUGIN_CLASSES = {
            NetRadio.class, MP3Plugin.class, FFMPlugin.class, ASAPPlugin.class, AdPlugin.class,
            PMDPlugin.class, MIDIPlugin.class, BASSMIDIPlugin.class, EMidiPlugin.class,
            BMidiPlugin.class, FurnacePlugin.class, GBSPlayPlugin.class, HivelyPlugin.class,
            KSSPlugin.class, KlysPlugin.class, MDXPlugin.class, MDX2Plugin.class, NCSFPlugin.class,
            SNSFPlugin.class, NSFPlugin.class, OrgaPlugin.class, PlayPTModPlugin.class,
            PxtPlugin.class, S98Plugin.class, SNDHPlugin.class, STSoundPlugin.class,
            V2Plugin.class, VGMPlugin.class, mGBAPlugin.class };

    private static LinkedHashMap<String, DroidSoundPlugin> pluginList;

    protected static Context context;

    public static class SubtuneEntry {
        public int subtune;
        public int subtune_order;
        public String subtunetitle;
        /** In milliseconds; 0 when unknown. */
        public int subtunelength;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * One instance of every plugin whose library loads, keyed by simple class name, in priority
     * order. A plugin whose native library is missing is left out.
     */
    public static synchronized LinkedHashMap<String, DroidSoundPlugin> getPluginList() {
        if (pluginList == null) {
            pluginList = new LinkedHashMap<>();
            for (Class<?> c : PLUGIN_CLASSES) {
                try {
                    pluginList.put(c.getSimpleName(), (DroidSoundPlugin) c.getDeclaredConstructor().newInstance());
                } catch (Throwable t) {
                    Log.e(TAG, "plugin %s left out: %s", c.getSimpleName(), t.toString());
                }
            }
        }
        return pluginList;
    }

    public abstract boolean canHandle(FileSource fs);

    public abstract String getVersion();

    public abstract boolean load(FileSource fs);

    public abstract boolean loadInfo(FileSource fs);

    public abstract void unload();

    public abstract int getIntInfo(int what);

    public abstract String getStringInfo(int what);

    /**
     * Fills interleaved 16-bit stereo samples; returns how many were written. A plugin that
     * delivers floats gives them here as 16-bit samples.
     */
    public int getSoundData(short[] buffer, int samples) {
        if (!hasFloatData()) return 0;
        float[] f = new float[samples];
        int n = getSoundDataf(f, samples);
        for (int i = 0; i < n; i++) buffer[i] = (short) Math.max(-32768, Math.min(32767, f[i] * 32768f));
        return n;
    }

    /** Fills interleaved float stereo samples; returns how many were written. */
    public int getSoundDataf(float[] buffer, int samples) {
        return 0;
    }

    public void getDetailedInfo(Map<String, Object> info) {
    }

    public boolean setTune(int tune) {
        return false;
    }

    /** Returns the position reached in seconds, 0 when seeking failed or isn't supported. */
    public double seekTo(int ms) {
        return 0;
    }

    public boolean canSeek() {
        return false;
    }

    public boolean hasFloatData() {
        return false;
    }

    public boolean hasOptions() {
        return false;
    }

    public int getBufferSize(int size) {
        return size;
    }

    public SortedMap<Integer, SubtuneEntry> getSongMap() {
        return null;
    }

    public SortedMap<Integer, Integer> getSongConv() {
        return null;
    }

    public boolean isEndless() {
        return false;
    }

    public void setOption(String opt, Object val) {
    }

    /**
     * A playlist entry without a title takes the playlist's "# @TITLE" header; returns "" when
     * the entry keeps its own title.
     */
    protected String checkFormat(String[] lines, String title) {
        if (title != null && !title.trim().isEmpty()) {
            return "";
        }
        for (String line : lines) {
            String l = line.trim();
            if (l.toUpperCase(Locale.US).startsWith("# @TITLE")) {
                return l.substring(8).trim();
            }
        }
        return "";
    }

    /**
     * The sample kit an MBM (MoonBlaster) song names: 8 characters at 0x140, as NAME.MBK; ""
     * when the file names none or can't be read.
     */
    protected static String getMBKfn(String filename) {
        try (RandomAccessFile f = new RandomAccessFile(filename, "r")) {
            if (f.length() < 0x148) {
                return "";
            }
            byte[] name = new byte[8];
            f.seek(0x140);
            f.readFully(name);
            String kit = new String(name, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
            return kit.isEmpty() ? "" : kit + ".MBK";
        } catch (IOException e) {
            return "";
        }
    }

    /** Companion files the downloader fetches next to a song. */
    public static String getVGMStreamSecondaryFile(String fileName, String extension) {
        return null;
    }

    public static String getAdPluginSecondaryFile(String extension) {
        return AdPlugin.SUPPORTED_FORMATS_DUAL_FILE.get(extension);
    }

    public static String getXSFSecondaryFile(File file) {
        Map<String, String> tags = PSFFile.getTags(file.getPath(), (int) file.length());
        return tags == null ? null : tags.get("_lib");
    }

    public static String getMDXPluginSecondaryFile(File file) {
        return new MDXPlugin().checkPDX(FileSource.create(file.getPath()));
    }

    public static String getUADESecondaryFile(File file) {
        return null;
    }

    public static String getSidplayfpPluginSecondaryFile(File file) {
        return null;
    }

    public static String getMBMSecondaryFile(File file) {
        return getMBKfn(file.getPath());
    }
}
