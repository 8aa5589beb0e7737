/*
 * Runs the playback loop on its own thread: the public command methods only queue Runnables, and
 * run() executes them one at a time, calling render() between them while a song plays. startSong
 * opens a plugin through open(), builds an AudioTrack sized for it, copies the song's settings
 * into the shared PlayState and hands over to startTune, which fixes the length and fade and
 * reports the song to the service. render() pulls one block of about 100 ms, processes and writes
 * it, and counts frames to track the position; the end of a song goes through songEnded, which
 * repeats it, moves to the next subtune, takes the queue's next song or stops. dumpWav and
 * initSong open their own plugin instances and run outside the audio thread.
 */
package com.garretor.droidsounde.service;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.garretor.droidsounde.Constants;
import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.SongFile;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.plugins.EffectsPlugin;
import com.garretor.droidsounde.plugins.FilterPlugin;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio thread. It picks the plugin for a song, pulls its samples, runs them through the
 * effects the state holds (mono downmix, volume, sharpen, the parametric EQ, the fade-out) and
 * writes them to an AudioTrack. Commands from the UI and the media session are queued and run on
 * this thread, because plugins are not thread-safe.
 */
public class Player implements Runnable {
    private static final String TAG = Player.class.getSimpleName();
    /** How far the written audio may run ahead of the clock. */
    private static final int AHEAD_MS = 300;

    private final PlayerService service;
    private final PlayState state;
    /**
     * Commands run in arrival order; render() may also take one while it waits for the track to
     * catch up.
     */
    private final LinkedBlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private final Thread thread;
    /**
     * Only the quit command sets it, so run() leaves the loop after that command.
     */
    private volatile boolean quit;

    private final EffectsPlugin effects = new EffectsPlugin();
    private final EffectsPlugin.MonoPlugin mono = effects.new MonoPlugin();
    /**
     * The fade of the playing song; dumpWav makes its own so the two never share state.
     */
    private final AudioFade2 fade = new AudioFade2();

    /**
     * Null while nothing is loaded; releaseSong clears it together with the track.
     */
    private DroidSoundPlugin plugin;
    private SongFile song;
    private AudioTrack track;
    private boolean playing, paused, useFloat, fading;
    /**
     * zeroReads counts empty reads in a row, reset by any block that has samples.
     */
    private int rate, channels, lengthMs, fadeMs, zeroReads;
    /**
     * Both buffers hold 100 ms of interleaved samples for the current rate and channel count, so
     * fbuf can take any block read into sbuf.
     */
    private short[] sbuf;
    private float[] fbuf;
    /**
     * A direct buffer that is kept and only reallocated when a block needs more room.
     */
    private ByteBuffer out;
    /** Frames played since the song (or the last seek) started, and when that was. */
    private long frames, baseMs, clockStart, lastInfo;

    /**
     * Starts the thread before returning, so commands may be queued as soon as the Player exists.
     */
    public Player(PlayerService service, PlayState state) {
        this.service = service;
        this.state = state;
        state.volume_plugin = effects.new VolumePlugin();
        state.sharpen_plugin = effects.new SharpenPlugin();
        // The parametric EQ saved in the settings applies from the start.
        if (state.filterPlugin == null) state.filterPlugin = new FilterPlugin();
        thread = new Thread(this, "Player");
        thread.start();
    }

    // Commands, callable from any thread

    public void playMod(SongFile song) {
        // The song starts only when the audio thread reaches this command, after any queued
        // earlier.
        commands.add(() -> startSong(song));
    }

    public void stop() {
        commands.add(this::stopSong);
    }

    public void pause(boolean pause) {
        commands.add(() -> {
            // Ignored when nothing plays or the player is already in the requested state.
            if (!playing || paused == pause) return;
            paused = pause;
            if (pause) {
                track.pause();
            } else {
                track.play();
                // Resuming restarts the clock from the current position, so paused time does not
                // count: after 10000 ms played and a pause of 5000 ms, baseMs becomes 10000,
                // frames 0 and clockStart now, and the ahead check starts again from zero.
                clockStart = System.currentTimeMillis();
                baseMs = positionMs();
                frames = 0;
            }
            state.isPaused = pause;
            Map<String, Object> info = new HashMap<>();
            // The values this class sends are 0 stopped, 1 paused and 2 playing.
            info.put("state", pause ? 1 : 2);
            service.songStateChanged(info, false);
        });
    }

    public void seekTo(int ms) {
        commands.add(() -> {
            if (plugin == null || !plugin.canSeek()) return;
            // The plugin returns where it actually landed, and the clock restarts from there
            // rather than from the requested ms.
            double seconds = plugin.seekTo(ms);
            // Drops audio still queued in the track so the new position is heard at once.
            track.flush();
            frames = 0;
            baseMs = (long) (seconds * 1000);
            clockStart = System.currentTimeMillis();
            // A running fade is cancelled, so a seek back before the fade region plays at full
            // level again.
            fading = false;
            fade.fadeInit();
            sendPosition();
        });
    }

    public void setSubSong(int subtune) {
        commands.add(() -> {
            // When the plugin refuses the tune, the current one keeps playing and counting.
            if (plugin == null || !plugin.setTune(subtune)) return;
            startTune(subtune);
        });
    }

    public void quit() {
        commands.add(() -> {
            // Set inside a command, so every command queued earlier still runs before the thread
            // ends.
            quit = true;
            stopSong();
        });
    }

    /**
     * Renders lengthMs of a song, from startMs on, into a 16-bit WAV file, fading out over the
     * last fadeMs.
     */
    public void dumpWav(String src, String dst, int lengthMs, int fadeMs, int startMs, int subtune, Runnable done) {
        // A separate thread with a fresh plugin from open(), so the dump never touches the playing
        // plugin.
        new Thread(() -> {
            DroidSoundPlugin p = open(src, subtune);
            if (p == null) return;
            if (startMs > 0) p.seekTo(startMs);
            int r = sampleRate(p), ch = channelCount(p);
            // total counts samples over all channels: 60000 ms at 44100 Hz stereo gives 60000 *
            // 44100 / 1000 * 2 = 5292000 samples, that is 10584000 data bytes.
            long total = (long) lengthMs * r / 1000 * ch;
            AudioFade2 f = new AudioFade2();
            f.fadeInit();
            boolean fadeStarted = false;
            // 100 ms per read: 44100 / 10 * 2 = 8820 samples for stereo.
            short[] buf = new short[r / 10 * ch];
            try (OutputStream out = new FileOutputStream(dst)) {
                // The header is written with the expected size first and patched below if the song
                // runs out early.
                writeWavHeader(out, r, ch, (int) total * 2);
                long written = 0;
                while (written < total) {
                    int n = p.getSoundData(buf, buf.length);
                    if (n <= 0) break;
                    n = (int) Math.min(n, total - written);
                    // Converts the samples left after this block to ms; with fadeMs 5000 at 44100
                    // Hz stereo the fade starts once fewer than 441000 samples would remain.
                    if (!fadeStarted && (total - written - n) * 1000 / ch / r < fadeMs) {
                        f.fadeStart(fadeMs / 1000f, r);
                        fadeStarted = true;
                    }
                    if (fadeStarted) f.fadeStereo(buf, n, ch);
                    // WAV data is little-endian whatever the device order.
                    ByteBuffer bb = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
                    bb.asShortBuffer().put(buf, 0, n);
                    out.write(bb.array());
                    written += n;
                }
                if (written < total) {
                    // the song ended early: fix the sizes in the header
                    try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(dst, "rw")) {
                        ByteBuffer h = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                        // Offsets 4 and 40 are the RIFF size (36 plus data) and the data chunk
                        // size in the layout writeWavHeader writes.
                        raf.seek(4);
                        raf.write(h.putInt(0, 36 + (int) written * 2).array());
                        raf.seek(40);
                        raf.write(h.putInt(0, (int) written * 2).array());
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "can't write %s: %s", dst, e.toString());
                // After a write error done is not run; the finally block still unloads the plugin.
                return;
            } finally {
                p.unload();
            }
            done.run();
        }, "WavDump").start();
    }

    /** Reads title and subtune count of a song without playing it. */
    public void initSong(String path) {
        // Runs on the caller's thread with its own plugin instance and only fills state fields
        // that are still unset.
        DroidSoundPlugin p = open(path, -1);
        if (p == null) return;
        // Info 6 is the subtune count; a plugin that reports 0 still counts as one tune.
        if (state.operationTuneCount <= 0) state.operationTuneCount = Math.max(1, p.getIntInfo(6));
        String title = p.getStringInfo(0);
        if (state.operationTitle == null && title != null) state.operationTitle = title;
        p.unload();
    }

    boolean isPlaying() {
        return playing && !paused;
    }

    // The audio thread

    @Override
    public void run() {
        while (!quit) {
            try {
                // While playing, poll returns at once so render runs between commands; otherwise
                // it waits up to 200 ms, so an idle thread still reaches the quit check.
                Runnable command = playing && !paused ? commands.poll() : commands.poll(200, TimeUnit.MILLISECONDS);
                if (command != null) {
                    command.run();
                } else if (playing && !paused) {
                    render();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A failing command or render stops the song, and the loop goes on taking
                // commands.
                Log.e(TAG, "playback failed: %s", e.toString());
                stopSong();
            }
        }
    }

    /** Loads the first plugin that takes the song; null when none does. */
    private DroidSoundPlugin open(String path, int subtune) {
        // FileIdentifier gives the candidates in its own order; null means no plugin claims the
        // file.
        List<DroidSoundPlugin> candidates = FileIdentifier.canHandle(path);
        if (candidates == null) return null;
        FileSource source = FileSource.create(path);
        for (DroidSoundPlugin c : candidates) {
            try {
                // Each open makes a new instance of the candidate's class, so playback, dumps and
                // info reads never share one plugin object.
                DroidSoundPlugin p = c.getClass().getDeclaredConstructor().newInstance();
                // The first candidate that both accepts and loads the source wins; the rest are
                // tried in order.
                if (p.canHandle(source) && p.load(source)) {
                    // A negative subtune leaves the plugin on its default tune.
                    if (subtune >= 0) p.setTune(subtune);
                    return p;
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "can't create %s", c.getClass().getSimpleName());
            }
        }
        return null;
    }

    private void startSong(SongFile next) {
        // The old track and plugin are freed before the new song is opened.
        releaseSong();
        song = next;
        // A CUE sheet is kept in the state for the plugin; any other song drops it.
        if (!next.getPath().toLowerCase(Locale.US).endsWith(".cue")) state.cuefile = null;
        plugin = open(next.getPath(), next.getSubtune());
        if (plugin == null) {
            Log.d(TAG, "no plugin plays %s", next.getPath());
            state.songInited = false;
            // The service decides what follows; nothing plays and playing stays false.
            service.songFailed(next);
            return;
        }
        rate = sampleRate(plugin);
        channels = channelCount(plugin);
        // Read per song, because it fixes both the track encoding and the conversion in write.
        useFloat = Utils.getBoolean(Constants.USE_FLOAT_DATA, false);
        sbuf = new short[rate / 10 * channels];
        fbuf = new float[sbuf.length];
        track = createTrack();
        track.play();

        // The key selects the per-plugin settings read below: downmix, volume level and sharpen
        // strength.
        String key = pluginKey(plugin);
        state.currentPlugin = plugin;
        state.currentPluginName = plugin.getClass().getSimpleName();
        state.songFile = next;
        state.reference = next.getPath();
        state.fileToPlay = next.getPath();
        state.canSeek = plugin.canSeek();
        state.isNetRadio = plugin.isEndless();
        state.current_samplerate = rate;
        state.current_channel_count = channels;
        state.audioSession = track.getAudioSessionId();
        state.enabledDownmix = Utils.getBoolean("downmix." + key, false);
        if (state.songDatabase != null) {
            File f = new File(next.getPath());
            state.volume_level_song = state.songDatabase.getvolumeLevel(f.getParent(), f.getName());
            state.volume_level_plugin = state.songDatabase.getvolumeLevelPlugin(key);
        }
        // The song's own level wins; a level of 0 falls back to the plugin's level.
        state.volume_plugin.setVolumeDB(state.volume_level_song != 0 ? state.volume_level_song : state.volume_level_plugin);
        state.sharpen_plugin.setStrength(Utils.getFloat2("sharpen_level." + key, 0));
        // The EQ is recalculated for the new rate and channel count before any block reaches it.
        if (state.filterPlugin != null) state.filterPlugin.updateSampleRate(rate, channels);
        playing = true;
        paused = false;
        state.isPaused = false;
        state.isStopped = false;
        state.songInited = true;
        // A negative subtune counts and reports as tune 0.
        startTune(Math.max(next.getSubtune(), 0));
    }

    /** Starts counting a (sub)tune from its beginning and tells the UI about it. */
    private void startTune(int subtune) {
        // Info 2 is the length in ms; without one the default length setting in seconds applies,
        // then the minimum raises it: a plugin reporting 0 with default 180 and minimum 200 ends
        // up at 200000.
        lengthMs = plugin.getIntInfo(2);
        if (lengthMs <= 0) lengthMs = Utils.getInt(Constants.DEFAULT_LENGTH, "180", 10) * 1000;
        lengthMs = Math.max(lengthMs, Utils.getInt(Constants.MINIMUM_SONGLENGTH, "0", 10) * 1000);
        state.defaultSonglength = lengthMs;
        // The fade applies only when enabled and the song is at least the minimum fade length;
        // length 180000 with FADE_LENGTH 5 gives fadeMs 5000, starting at 175000.
        fadeMs = Utils.getBoolean(Constants.FADEOUT, false)
                && lengthMs >= Utils.getInt(Constants.FADEOUT_MIN_LENGTH, "0", 10) * 1000
                ? Utils.getInt(Constants.FADE_LENGTH, "5", 10) * 1000 : 0;
        fade.fadeInit();
        fading = false;
        frames = 0;
        baseMs = 0;
        zeroReads = 0;
        clockStart = System.currentTimeMillis();
        state.subTune = subtune;

        Map<String, Object> info = new HashMap<>();
        info.put("state", 2);
        info.put("position", 0);
        info.put("subtune", subtune);
        info.put("total_subtunes", plugin.getIntInfo(6));
        info.put("can_seek", plugin.canSeek());
        String title = plugin.getStringInfo(0);
        // A missing or empty title falls back to the song's name.
        info.put("title", title == null || title.isEmpty() ? song.getName() : title);
        info.put("composer", text(plugin.getStringInfo(1)));
        info.put("subtune_title", text(plugin.getStringInfo(8)));
        info.put("subtune_composer", text(plugin.getStringInfo(9)));
        info.put("copyright", text(plugin.getStringInfo(4)));
        info.put("source", text(plugin.getStringInfo(5)));
        info.put("filesource", song.getPath());
        info.put("size", (int) new File(song.getPath()).length());
        plugin.getDetailedInfo(info);
        // A plugin's detailed info may hold its length tag as text; the player's length stands.
        info.put("length", plugin.isEndless() ? -1 : lengthMs);
        // The format comes from the plugin's detailed info, if it gave one.
        state.songFormat = text((String) info.get("format"));
        service.songStateChanged(info, true);
    }

    private void render() throws InterruptedException {
        int n;
        if (plugin.hasFloatData()) {
            n = plugin.getSoundDataf(fbuf, fbuf.length);
        } else {
            n = plugin.getSoundData(sbuf, sbuf.length);
            // Shorts are scaled by 1/32768 into fbuf, so every step below works on floats.
            for (int i = 0; i < n; i++) fbuf[i] = sbuf[i] / 32768f;
        }
        // A negative count ends the song at once; empty reads are allowed 20 times in a row and
        // the 21st ends it.
        if (n < 0 || (n == 0 && ++zeroReads > 20)) {
            songEnded();
            return;
        }
        if (n == 0) return;
        zeroReads = 0;

        float[] samples = fbuf;
        // Downmix returns its own array, which replaces fbuf for this block only.
        if (state.enabledDownmix && channels > 1) samples = mono.processSamples(fbuf, channels);
        state.volume_plugin.processSamples(samples, n);
        float sharpen = state.sharpen_plugin.getStrength();
        if (sharpen > 0) state.sharpen_plugin.processSamples(samples, n, channels, sharpen);
        if (state.filterPlugin != null) state.filterPlugin.process(samples, n, channels);

        // The fade check uses the position before this block is counted; endless plugins never
        // fade and never end by length.
        long pos = positionMs();
        boolean timed = !plugin.isEndless();
        if (timed && fadeMs > 0 && !fading && pos >= lengthMs - fadeMs) {
            fade.fadeStart(fadeMs / 1000f, rate);
            fading = true;
        }
        if (fading) fade.fadeStereo(samples, n, channels);
        write(samples, n);
        // frames counts frames, not samples, so positionMs divides by the rate only.
        frames += n / channels;

        // The position goes to the service at most every 500 ms.
        if (System.currentTimeMillis() - lastInfo >= 500) sendPosition();
        // With a fade the song ends when the fade is done; without one it ends once the position
        // reaches lengthMs.
        if ((fading && fade.is_fade_end()) || (timed && fadeMs == 0 && positionMs() >= lengthMs)) {
            songEnded();
            return;
        }
        // How far the written audio runs ahead of wall-clock time: 1000 ms written after 600 ms
        // gives 400, so the thread waits up to 100 ms, running a command if one arrives.
        long ahead = positionMs() - baseMs - (System.currentTimeMillis() - clockStart);
        if (ahead > AHEAD_MS) {
            Runnable command = commands.poll(ahead - AHEAD_MS, TimeUnit.MILLISECONDS);
            if (command != null) command.run();
        }
    }

    private void write(float[] data, int n) {
        // The buffer is native order because AudioTrack writes raw PCM; four bytes per sample fit
        // either encoding.
        if (out == null || out.capacity() < n * 4) {
            out = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder());
        }
        out.clear();
        if (useFloat) {
            // A float view does not move out's position, so the limit is set by hand; the short
            // path advances the position and uses flip instead.
            out.asFloatBuffer().put(data, 0, n);
            out.limit(n * 4);
        } else {
            // The clamp keeps 1.0 from wrapping: 1.0 * 32768 would be 32768, so it becomes 32767.
            for (int i = 0; i < n; i++) out.putShort((short) Math.max(-32768, Math.min(32767, data[i] * 32768f)));
            out.flip();
        }
        // Blocks until the track has room for the whole block.
        track.write(out, out.limit(), AudioTrack.WRITE_BLOCKING);
    }

    /**
     * Order of precedence: repeat the song, then the next subtune, then the queue's next song,
     * else stop.
     */
    private void songEnded() {
        // Loop mode 2 sets genericLooping: the list loops, not the song.
        if (state.songRepeat && !state.genericLooping) {
            // The song is reopened from scratch with the subtune it was queued with.
            startSong(song);
            return;
        }
        int count = plugin.getIntInfo(6);
        // Moves on only when cycling is on, another subtune exists and the plugin accepts it.
        if (Utils.getBoolean(Constants.CYCLE_SUBTUNES, false) && state.subTune + 1 < count && plugin.setTune(state.subTune + 1)) {
            startTune(state.subTune + 1);
            return;
        }
        // The queue returns null at its end, which stops playback.
        SongFile next = state.currentQueue == null ? null : state.currentQueue.next();
        if (next != null) {
            startSong(next);
        } else {
            stopSong();
        }
    }

    private void stopSong() {
        releaseSong();
        state.isStopped = true;
        state.isPaused = false;
        state.songInited = false;
        Map<String, Object> info = new HashMap<>();
        info.put("state", 0);
        service.songStateChanged(info, false);
    }

    private void releaseSong() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        if (plugin != null) {
            plugin.unload();
            plugin = null;
        }
        playing = false;
        paused = false;
        // -1 tells readers of the state that no track exists.
        state.audioSession = -1;
    }

    private void sendPosition() {
        lastInfo = System.currentTimeMillis();
        Map<String, Object> info = new HashMap<>();
        info.put("position", (int) positionMs());
        // Endless plugins also report their buffer fill as info 203.
        if (plugin.isEndless()) info.put("buffering", plugin.getIntInfo(203));
        service.songStateChanged(info, false);
    }

    private long positionMs() {
        // 88200 frames at 44100 Hz after a seek to 5000 ms gives 5000 + 2000 = 7000.
        return baseMs + frames * 1000 / rate;
    }

    private AudioTrack createTrack() {
        int encoding = useFloat ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // a whole number of frames
        int bytes = rate * Utils.getInt("audio_engine_buffersize", "200", 10) / 1000 * channels * (useFloat ? 4 : 2);
        // The plugin may change the size, but never below the platform's minimum for this format.
        bytes = Math.max(plugin.getBufferSize(bytes), AudioTrack.getMinBufferSize(rate, mask, encoding));
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(encoding)
                        .setSampleRate(rate).setChannelMask(mask).build())
                .setBufferSizeInBytes(bytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    /** The key of the per-plugin settings; each MIDI synth has its own, as the dialogs use. */
    private static String pluginKey(DroidSoundPlugin p) {
        String name = p.getClass().getSimpleName();
        if (!name.equals("MIDIPlugin")) return name;
        String[] synths = {"OPNMIDI", "", "ADLMIDI", "FMMIDI", "MUNT", "Nuclear"};
        int player = Utils.getInt("MIDIPlugin.player", "0", 10);
        // Player 1 and any out-of-range value give the bare key "MIDIPlugin.".
        return "MIDIPlugin." + (player >= 0 && player < synths.length ? synths[player] : "");
    }

    private static int sampleRate(DroidSoundPlugin p) {
        int r = p.getIntInfo(11);
        // Info 11 is the sample rate; 0 or less falls back to 44100.
        return r > 0 ? r : 44100;
    }

    private static int channelCount(DroidSoundPlugin p) {
        // Only a reported count of exactly 1 gives mono; anything else plays as stereo.
        return p.getIntInfo(14) == 1 ? 1 : 2;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static void writeWavHeader(OutputStream out, int rate, int channels, int dataBytes) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM header: the RIFF size excludes its first 8 bytes, hence 36 plus the data
        // size.
        h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        h.put("data".getBytes()).putInt(dataBytes);
        out.write(h.array());
    }
}
