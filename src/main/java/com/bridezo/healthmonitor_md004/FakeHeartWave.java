/*
 * Turns heart values into a short synthetic beat, one sample per filter call, with the same static
 * state machine as the breath wave. It skips the first two positive values after reset, clamps the
 * value, and adds random jitter to every shape point except the peak.
 */
package com.bridezo.healthmonitor_md004;

import java.util.Random;

public class FakeHeartWave {
	private static final String TAG = "FakeHeartWave"; 
	private static final int HEART_MIN = 70;
	private static final int STATE_OUT_NO_WAVE = 3;
	private static final int STATE_OUT_HAS_WAVE = 4;
	private static final int DECTECTED_SKIP_NUM = 2;
	private static final int MAX_RAND_VAL = 5;
	/**
	 * Jitter step: each point moves by 0 to 4 steps of this size, up or down.
	 */
	public static final float RAND_SEED = 0.015f;
	public static double[] mfakeWave = { 0.1,-0.3,1,-0.7,0.2,-0.1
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
	
	public static float filter(float v){
		float out = 0f;
		
		if(v > 0){
			// The first two positive values after reset only return 0.
			if(mDectectedIndex < DECTECTED_SKIP_NUM){
				mDectectedIndex += 1;
				return out;
			}
			else{
				getOneWave(v);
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
	 * Values below 70 become a random 70..84 and values above 128 become 128. Example: v = 100
	 * with shape point -0.3, rand_val 3 and a plus sign gives 100×(-0.3+0.045) = -25.5, while the
	 * peak point stays 100.
	 */
	public static void getOneWave(float v){
		mWaveIndex = 0;
		Random random = new Random();
		float rand_val;
		if(v < HEART_MIN)
			v = random.nextInt(15) + HEART_MIN;
		if(v > 128) v = 128;
		for(int i=0;i<mfakeWave.length;i++){
			rand_val = random.nextInt(MAX_RAND_VAL);
			float out = v*(float)(mfakeWave[i] + (random.nextBoolean()?1:-1)*rand_val*RAND_SEED);
			// the peak sample keeps the plain value, the others get the random jitter
			if(mfakeWave[i]-1.0 < 0)
				mRealWaveBuf[i] = out;
			else
				mRealWaveBuf[i] = v;
		}
	}
}
