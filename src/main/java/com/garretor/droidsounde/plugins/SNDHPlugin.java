/*
 * Plays SNDH tunes, including ICE!-packed files, through the native "sndh" library. load first
 * reads a JSON table of subtune lengths from the app assets, once per instance. It then calls
 * loadInfo to unpack the data and pull the text tags, copies the bytes into a direct buffer, and
 * opens the song with the user's preferences. After opening, it reads the tune's hash from id 201
 * to look up lengths in the table and builds the subtune list in songMap. The native side numbers
 * subtunes from 1, while the subtune field and songMap count from 0. Most queries return -1 or tag
 * values until load has set currentSong.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SNDHPlugin extends DroidSoundPlugin {
    /**
     * subtune is 1-based. The call returns 0 when loading fails.
     */
    public native long N_load(
        int subtune,
        int loop,
        int freq,
        ByteBuffer buffer,
        int size,
        int force_stereo,
        int panning_level,
        int channel_order
    );
    public native int N_setOption(long songRef, int option, int value);
    public native void N_unload(long songRef);
    public native int N_getIntInfo(long songRef, int num);
    public native String N_getStringInfo(long songRef, int num);
    public native int N_getSoundData(long songRef, float [] buffer, int samples);
    public native boolean N_setTune(long songRef, int subtune);
    /**
     * Returns the unpacked bytes, or null, which makes loadInfo fail.
     */
    public native byte[] N_unice(ByteBuffer data);

    /**
     * Table keyed by the tune hash as 8 hex digits. Each entry maps decimal subtune numbers to a
     * length.
     */
    private JSONObject	timedb;
    /**
     * Native handle, where 0 means no song is open.
     */
    private long currentSong;

    /**
     * Holds the length from the time table or from the native side. getIntInfo(2) scales the table
     * value by 1000 / vsync.
     */
    private int songlen;
    private int vsync;
    private int frequency;
    private int subtunecount;
    /**
     * Index of the current subtune, counted from 0.
     */
    private int subtune;
    private int hash;
    private byte[] data;

    private HashMap<Integer, Integer> optMap;
    private HashMap<String, String> infoMap;

    /**
     * Keyed by the 0-based subtune index. A TreeMap keeps the entries in order.
     */
    private SortedMap<Integer, SubtuneEntry> songMap;
    private String	title, subsong_title, composer, year, type;

    static {
        System.loadLibrary("sndh");
    }

    /**
     * Maps the channel-order setting to the packed value passed to N_load. Unknown settings fall
     * back to the A-B-C value.
     */
    private final Map<String, Integer> CHANNEL_ORDER = Map.of(
            "A-B-C", 0x0102,
            "A-C-B", 0x0201,
            "B-A-C", 0x10002,
            "B-C-A", 0x10200,
            "C-A-B", 0x20001,
            "C-B-A", 0x20100
    );

    public SNDHPlugin() {


        optMap = new HashMap<>();
        infoMap = new HashMap<>();
        songMap = new TreeMap<>();

        // -1 marks that the subtune count has not been read yet.
        subtunecount = -1;

        title = subsong_title = composer = year = type = null;
    }

    @Override
    public boolean canHandle(FileSource fs) {
        String ext = fs.getExt();

        // When this preference is false, the plugin declines every file.
        if (!Utils.getBoolean("SNDHPlugin.override", true))
            return false;

        if (ext.equals("SNDH"))
            return true;
        else
            return false;
    }


    @Override
    public void unload() {


        if (currentSong != 0)
            N_unload(currentSong);

        currentSong = 0;
    }

     @Override
     public boolean load(FileSource fs) {
         try {
             // The table is read once in a single read sized by available(). Any I/O or JSON error
             // makes load fail before the file is touched.
             if (timedb == null) {
                 InputStream timedbis = context.getAssets().open("sndhtimedb.json");
                 int size = timedbis.available();
                 byte[] tbuffer = new byte[size];
                 timedbis.read(tbuffer);
                 String buffer = new String(tbuffer, StandardCharsets.UTF_8);
                 timedb = new JSONObject(buffer);
                 timedbis.close();
             }
         } catch (IOException ioe) {
             return false;
         } catch (JSONException jsone) {
             return false;
         }

        this.frequency = Utils.getInt("SNDHPlugin.frequency", "48000", 10);

        // Fills data, unpacked if needed, and the tag fields; a file it can't read is not loaded.
        if (!this.loadInfo(fs)) return false;

        // Loop mode 2 passes -1 to the native player, and every other mode passes 0.
        int loop = (PlayerActivity.prefs.getInt("loopmode", 0) == 2) ? -1 : 0;

        this.subtune = 0;

        // A direct little-endian buffer with 8 spare bytes past the data. The real size is passed
        // separately as data.length.
        ByteBuffer buf = ByteBuffer.allocateDirect( data.length + 8 )
                .order( ByteOrder.LITTLE_ENDIAN );
        buf.put( data );

        boolean force_stereo = Utils.getBoolean("SNDHPlugin.stereo", false);

        int stereo_level = Utils.getInt("SNDHPlugin.panning_level", "80", 10);

        String channel_setting = Utils.getString("SNDHPlugin.channel_order", "A-B-C");
        Integer channel_order = 0x01_02;
        if (CHANNEL_ORDER.containsKey(channel_setting)) {
            channel_order = CHANNEL_ORDER.get(channel_setting);
        }

        // Passes subtune + 1 because the native side is 1-based, and converts force_stereo to 1 or
        // 0.
        currentSong = N_load(subtune + 1, loop, frequency, buf, data.length, (force_stereo == true) ? 1 : 0, stereo_level, channel_order);
        if (currentSong == 0)
            return false;

        // Must run after N_load succeeds, because getIntInfo returns -1 while currentSong is 0.
        // The hash selects this tune's entry in timedb.
        hash = this.getIntInfo(201);
        songlen = get_songlen(subtune + 1);

        // Also sets vsync, which the length fallback in getIntInfo divides by.
        this.collectSubtuneInfo();

        return (currentSong != 0) ? true : false;
    }

    @Override
    public void getDetailedInfo(Map<String, Object> infoList) {

        String ripper = "";
        String converter = "";

        // Ripper and converter are shown only for the first subtune.
        if (subtune < 1) {
            ripper = infoMap.get("RIPPER");
            converter = infoMap.get("CONVERTER");
        }

        // replay rate of the tune
        vsync = getIntInfo(200);

        infoList.put("plugin",    "SNDH-Player");
        infoList.put("channels",  "Stereo");
        infoList.put("format",    "SNDH");
        infoList.put("replayrate", vsync + "Hz");
        infoList.put("frequency", this.frequency + "Hz");

        if ((ripper != null) && !ripper.isEmpty()) {
            infoList.put("ripper", ripper);
        }

        if ((converter != null) && !converter.isEmpty()) {
            infoList.put("converter", converter);
        }

        if (infoMap.containsKey("TIMER")) {
            // Turns a timer code such as "TC" into "Timer-C".
            infoList.put("timer", infoMap.get("TIMER").replace("T", "Timer-"));
        }

        if (infoMap.containsKey("YEAR")) {
            infoList.put("copyright", infoMap.get("YEAR"));
        }

        // The parsed tags are consumed here, so a later call without a new load shows only the
        // fixed entries.
        infoMap.clear();
    }

    @Override
    public boolean loadInfo(FileSource fs) {

        // Zeroing currentSong makes getStringInfo answer from the parsed fields until load opens
        // the song again.
        title = subsong_title = composer = year = type = null;
        currentSong = 0;
        infoMap.clear();

        byte[] byt = fs.getDataBuffer();
        if (byt == null)
            return false;

        // The first four bytes are checked for the ICE! packer marker. Packed data is replaced by
        // its unpacked copy before the header check.
        String ice = new String(byt,0,4);
        data = byt;
        long length = fs.getLength();

        if (ice.equals("ICE!")) {
            ByteBuffer dataBB = ByteBuffer.allocateDirect(byt.length).order(ByteOrder.LITTLE_ENDIAN);
            dataBB.put(byt);
            byte [] unice = N_unice(dataBB);
            if (unice != null) {
                data = unice;
                length = unice.length;
            } else
                return false;
        }

        // Bytes 12 to 15 must hold the SNDH identifier.
        String sndh = new String(data,12,4);
        String tags = "";

        if (sndh.contains("SNDH")) {
            // tags run from offset 16 up to the "HDNS" end marker
            int tagStartPos = 0;
            while (tagStartPos < data.length - 4
                    && !((data[tagStartPos] == 'H') && (data[tagStartPos+1] == 'D') && (data[tagStartPos+2] == 'N') && (data[tagStartPos+3] == 'S'))) {
                tagStartPos++;
            }
            tags = new String(data, 16, tagStartPos - 16);
        }

        // Tags are cut out when the identifier merely contains SNDH, but they are only parsed, and
        // the method only succeeds, on an exact match.
        if (sndh.equals("SNDH")) {
            this.type = "SNDH";

            // TAGS and MMAP are parallel arrays, and only the first match of each pattern is used.
            // Timer values keep the first two characters ("TC50" gives "TC"). Other values drop
            // the four-letter prefix ("TITLSong" gives "Song"). The COMM tag fills the composer.
            String TAGS[] = {"YEAR\\d+", "CONV[\\x20-\\x80]+", "RIPP[\\x20-\\x80]+", "COMM[\\x20-\\x80]+", "TITL[\\x20-\\x80]+", "T[ABCD]\\d+"};
            String MMAP[] = {"YEAR", "CONVERTER", "RIPPER", "COMPOSER", "TITLE", "TIMER"};

            String value;
            String id;

            for (int i = 0; i < 6; i++) {

                Pattern t = Pattern.compile(TAGS[i]);
                Matcher m = t.matcher(tags);

                if (m.find()) {
                    id = MMAP[i];
                    if (id.contains("TIMER") == true)
                        value = m.group(0).substring(0, 2);
                    else
                        value = m.group(0).substring(4);

                    infoMap.put(id, value);

                    if (id.contains("COMPOSER") == true)
                        this.composer = value;
                    else if (id.contains("TITLE") == true)
                        this.title = value;
                    else if (id.contains("YEAR") == true)
                        this.year = value;
                }
            }
            return true;
        } else
            return false;
    }

    @Override
    public String getStringInfo(int num) {

        // Without a loaded song, or once loadInfo parsed the tags (as load does), ids 0, 1, 3 and
        // 4 are answered from them; every other id gives null, except id 8 while a song is loaded.
        if (currentSong == 0 || (type != null && num != 8)) {
            switch (num) {
                case 0:
                    return this.title;

                case 1:
                    return this.composer;

                case 3:
                    return this.type;

                case 4:
                    return this.year;

                default:
                    return null;
            }
        } else if (num == 8) {
            // subsong title, hidden when it repeats the main title
            if (this.title == null)
                return null;

            String stitle = N_getStringInfo(currentSong, num);
            if (stitle == null)
                return null;

            if (this.title.equals(stitle))
                return null;

            return stitle;
        }

        // All remaining ids go straight to the native player.
        return N_getStringInfo(currentSong, num);
    }

    @Override
    public int getIntInfo(int num) {
        if (currentSong == 0)
            return -1;

        // song length
        if (num == 2) {
            // A non-zero native length is cached and returned. Otherwise the table value is
            // scaled, so 3000 with vsync 50 gives 60000.
            int songlen = N_getIntInfo(currentSong, 2);
            if (songlen != 0) {
                this.songlen = songlen;

                return songlen;
            } else
                return (this.songlen * 1000) / vsync;
        } else if (num == 14)
            return 2;
        else if (num == 11)
            return frequency;
        else if (num == 6) {
            // Refreshes the cached subtune count from the native side.
            subtunecount = N_getIntInfo(currentSong, num);
            return subtunecount;
        }

        return N_getIntInfo(currentSong, num);
    }

    // DroidSoundPlugin
    @Override
    public boolean setTune(int num) {
        // num is 0-based. The table length is refreshed before the native tune switches to num +
        // 1.
        subtune = num;
        songlen = get_songlen(subtune + 1);

        return N_setTune(currentSong, subtune + 1);
    }




    private int get_songlen(int subtune) {
        // The hash is formatted as 8 lower-case hex digits, so 0x1a2b gives "00001a2b". A missing
        // hash or subtune, or a JSON error, gives 0.
        String hashValue = String.format("%08x", hash);

        String subtuneKey = String.format("%d", subtune);

        try {
            if (timedb.has(hashValue)) {
                JSONObject jo = (JSONObject) timedb.get(hashValue);
                return jo.getInt(subtuneKey);
            }
        } catch (JSONException jsone) {
            return 0;
        }
        return 0;
    }



    private void collectSubtuneInfo() {
        // Cleared first so the map lists only the current file's subtunes.
        songMap.clear();

        subtunecount = N_getIntInfo(currentSong, 6);

        vsync = getIntInfo(200);
        for (int i = 0; i < subtunecount; i++) {
            // Each subtune is switched to natively so its title and length can be read.
            N_setTune(currentSong, i + 1);

            String subsong_title = N_getStringInfo(currentSong, 8);

            int songlen = N_getIntInfo(currentSong, 2);
            if (songlen == 0) {
                // Uses the same table fallback as getIntInfo(2) when the native length is 0.
                songlen = (this.get_songlen(i + 1) * 1000) / vsync;
            }
            int order = i;

            SubtuneEntry se = new SubtuneEntry();

            se.subtune_order = order;
            se.subtune = i;
            se.subtunetitle = subsong_title;
            se.subtunelength = songlen;

            songMap.put(i, se);
        }
        // Restores the tune chosen at load or setTune, so playback continues on it after the scan.
        N_setTune(currentSong, subtune + 1);
    }


    @Override
    public SortedMap<Integer, SubtuneEntry> getSongMap() {
        // Returns the live map, which the next collectSubtuneInfo clears and refills.
        return this.songMap;
    }

    @Override
    public boolean hasFloatData() {
        // Tells the caller to pull samples through getSoundDataf rather than the short-based
        // method.
        return true;
    }

    @Override
    public String getVersion() {
        return "SNDH-Player v0.79 by Alex Sample";
    }

    @Override
    public int getSoundDataf(float[] buf, int samles) {
        // Streams float samples from the native player and returns whatever count it reports.
        return N_getSoundData(currentSong, buf, samles);
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public double seekTo(int ms) {
        return 0;
    }
}
