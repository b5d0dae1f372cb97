/*
 * Turns a stream of breath values into a synthetic waveform, one output sample per filter call. A
 * positive input rebuilds the buffer from the fixed shape scaled by the value and restarts
 * playback, while zero or negative input plays the next stored sample, then 0 once the buffer is
 * used up. All state is static, so every caller shares one wave until reset clears it.
 */
package com.bridezo.healthmonitor_md004;

import java.util.Random;

public class FakeBreathWave {
	private static final String TAG = "FakeBreathWave"; 
	private static final int BREATH_MIN = 70;
	private static final int STATE_OUT_NO_WAVE = 3;
	private static final int STATE_OUT_HAS_WAVE = 4;
	private static final int DECTECTED_SKIP_NUM = 1;
	public static final float RAND_SEED = 0f;
	public static double[] mfakeWave = { 0.0587, 0.1123, 0.1614, 0.2065,  
										  0.2484, 0.2876, 0.3248, 0.3606,  
										  0.3954, 0.4293, 0.4622, 0.4943,  
										  0.5257, 0.5567, 0.5876, 0.6187,  
										  0.6500, 0.6813, 0.7123, 0.7428,  
										  0.7725, 0.8009, 0.8275, 0.8519,  
										  0.8740, 0.8936, 0.9108, 0.9255,  
										  0.9385, 0.9505, 0.9624, 0.9744,  
										  0.9857, 0.9953, 1.0000, 1.0000, 
										  0.9826, 0.9366, 0.8531, 0.7345,  
										  0.5950, 0.4495, 0.3125, 0.1918,
										  0.0907, 0.0126
    									 };

	private static float[] mRealWaveBuf = new float[mfakeWave.length];
	private static int mDectectedIndex = 0;
	private static int mWaveIndex = 0;
	private static int mOutState = STATE_OUT_NO_WAVE;
	
	public static int getFakeWaveLenght(){
		return mfakeWave.length;
	}
	
	public static void reset(){
		mOutState = STATE_OUT_NO_WAVE;
		mWaveIndex = 0;
		mDectectedIndex = 0;
	}
	//呼吸值需乘以1.25放大
	public static float filter(float v){
		float out = 0f;
		
		if(v > 0){
			// With a skip count of 1, the first positive value after reset only returns 0 and
			// builds no wave.
			if(mDectectedIndex < DECTECTED_SKIP_NUM){
				mDectectedIndex += 1;
				return out;
			}
			else{
				getOneWave(v);
				// A new positive value restarts the wave even mid-playback, and this same call
				// returns its first sample.
				mOutState = STATE_OUT_HAS_WAVE;
			}
		}
		
		switch(mOutState){
			case STATE_OUT_NO_WAVE:{
				if(mWaveIndex >= mRealWaveBuf.length){
					mWaveIndex = 0;
				}
				out = 0f;
			}break;
			case STATE_OUT_HAS_WAVE:{
				// After the last sample, one more call returns 0 and switches to the idle state.
				if(mWaveIndex >= mRealWaveBuf.length){
					mOutState = STATE_OUT_NO_WAVE;
					out = 0f;
				}
				else{
		    		out = mRealWaveBuf[mWaveIndex];
		    		mWaveIndex += 1;
				}
			}break;
		}
		return out;
	}
	
	/**
	 * Example: v = 100 gives a peak of 100×1.0×1.25 = 125; v = 50 is raised to a random 70..84; v
	 * = 200 is clamped to 164, a peak of 205.
	 */
	public static void getOneWave(float v){
		mWaveIndex = 0;
		Random random = new Random();
		if(v < BREATH_MIN)
			v = random.nextInt(15) + BREATH_MIN;
		if(v > 164) v = 164;
		for(int i=0;i<mfakeWave.length;i++){
			mRealWaveBuf[i] = (float)(v*mfakeWave[i]*1.25);
		}
	}
}
