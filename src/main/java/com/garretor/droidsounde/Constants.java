/*
 * Gathers shared constants: string keys, a notification id and boxed integer sizes, all static and
 * final so callers read them without an instance.
 */
package com.garretor.droidsounde;

public class Constants {
    public static final String LAST_SUBTUNE = "last_subtune_as_prevsong";
    public static final String CYCLE_SUBTUNES = "subtunes";
    public static final String RINGTONE_FORMAT = "ringtone.format";
    public static final int NOTIFICATION_ID = 95677890;
    /**
     * The sizes are Integer objects, not int, so they unbox wherever arithmetic needs a number.
     */
    public static final Integer TITLE_SIZE_SP = 16;
    public static final Integer SUBTITLE_SIZE_SP = 12;
    /**
     * Aliases SUBTITLE_SIZE_SP, so both read 12 and change together.
     */
    public static final Integer SIDETITLE_SIZE_SP =  SUBTITLE_SIZE_SP;
    public static final Integer SECONDS_SIZE_SP = 14;

    /**
     * Callers use these keys by field name, so editing a string value changes the key everywhere
     * at once.
     */
    public static final String FADEOUT = "fadeout";
    public static final String FADEOUT_MIN_LENGTH = "fadeout_minimum_length";
    public static final String MINIMUM_SONGLENGTH = "minimum_songlength";
    public static final String DEFAULT_LENGTH = "default_length";
    public static final String FADE_LENGTH = "fade_length";
    public static final String LOOPMODE="loopmode";
    public static final String GENERIC_LOOP="genericLoop";
    public static final String ENABLE_SCROBBLING="enableScrobbling";
    public static final String PARTY_SHUFFLE = "party_shuffle";
    public static final String USE_FLOAT_DATA = "useFloatData";
    public static final String SHUFFLE = "shuffle";
    public static final String AUDIO_ENGINE_MODE = "audio_engine_mode";
}
