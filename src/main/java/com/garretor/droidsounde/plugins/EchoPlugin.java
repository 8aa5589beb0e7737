/*
 * Declares static native entry points that set up an echo effect and process float or short sample
 * blocks, loading the echo_plugin library when the class is initialised.
 */
package com.garretor.droidsounde.plugins;

public class EchoPlugin {
    static {System.loadLibrary("echo_plugin");}
    public static native long N_echoInit(int sampleRate, int delay, int amplification);
    public static native int N_echoProcess(float[] samples, int size_of_block, float mix);
    public static native int N_echoProcess(short[] samples, int size_of_block, float mix);

    private int delay;
    private int amplification;
    private int frequency;


}
