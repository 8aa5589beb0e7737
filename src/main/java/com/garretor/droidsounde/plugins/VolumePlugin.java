/*
 * Scales audio samples by a gain computed from a decibel setting, passing the work to native code
 * in the volume_plugin library; setVolume stores the gain that both processSamples overloads use.
 */
package com.garretor.droidsounde.plugins;

public class VolumePlugin {
	/**
	 * Gain factor, 1 until setVolume is called.
	 */
	private float dbLevel = (float)Math.pow(10,0);
	private int dB;

    
    static {
        System.loadLibrary("volume_plugin");
    }

	public VolumePlugin() {}
	
	public void setVolume(final float dB)
	{
		// Uses dB/40 as the exponent: setVolume(20) gives 10^0.5, about 3.16, and setVolume(-40)
		// gives 0.1.
		this.dbLevel = (float)Math.pow(10, dB / 40.0);
		// Truncated for getdB, so 2.7 is stored as 2.
		this.dB = (int)dB;
	}
	public float getVolumeFactor() { return this.dbLevel; }
	public float getdB() { return dB; }
	public int processSamples(short[] data, int len) { return N_volume_processSamples(data, len, dbLevel); };
	public int processSamples(float[] data, int len) { return N_volume_processSamples(data, len, dbLevel); };
    
    public native int N_volume_processSamples(short[] Data, int length, float dbLevel);
    public native int N_volume_processSamples(float[] Data, int length, float dbLevel);
}
