/*
 * Holds app-wide state in static fields that every screen shares: the server information with the
 * logged-in user, the alarm thresholds, the language and Wi-Fi choices, and the calendar
 * selection. getDefaultInstance builds the single instance on first use, and its constructor makes
 * mServerInformation and mAlarmSettings non-null, so callers invoke it before touching those
 * fields. get loads the alarm settings, the language index and the Wi-Fi flag from the private
 * "globalInfo" preferences, falling back to the defaults declared here. restore writes the same
 * keys back.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class GlobalInfo {
	/**
	 * These are the preference keys, and get and restore must use the same key for each field or
	 * saved values will be read back as defaults.
	 */
	private static final String USE_LANGUAGE = "language";
	private static final String USE_WIFI_SHOW_DOWNLOAD = "use_wifi_show_download";
	
	private static final String BREATH_HIGH_THREHOLD 			= "breathHighThrehold";
	private static final String BREATH_HIGH_THREHOLD_WARNING 	= "breathHighThreholdWarning";
	private static final String BREATH_LOW_THREHOLD 			= "breathLowThrehold";
	private static final String BREATH_LOW_THREHOLD_WARNING 	= "breathLowThreholdWarning";
	private static final String BREATH_STOP_CONDITION 			= "breathStopCondition";
	private static final String BREATH_STOP_WARNING 			= "breathStopWarning";
	
	private static final String HEARTBEAT_HIGH_THREHOLD 		= "HeartBeatHighThrehold";
	private static final String HEARTBEAT_HIGH_THREHOLD_WARNING	= "HeartBeatHighThreholdWarning";
	private static final String HEARTBEAT_LOW_THREHOLD 			= "HeartBeatLowThrehold";
	private static final String HEARTBEAT_LOW_THREHOLD_WARNING 	= "HeartBeatLowThreholdWarning";
	private static final String HEARTBEAT_STOP_CONDITION 		= "HeartBeatStopCondition";
	private static final String HEARTBEAT_STOP_WARNING 			= "HeartBeatStopWarning";
	
	/**
	 * get uses these when a key has never been saved: on first launch the breath high threshold
	 * reads back as 30 and the heartbeat low threshold as 50, and every *_WARNING value starts at
	 * 0.
	 */
	private static final int DEFAULT_BREATH_HIGH_THREHOLD 				= 30;
	private static final int DEFAULT_BREATH_HIGH_THREHOLD_WARNING 		= 0;
	private static final int DEFAULT_BREATH_LOW_THREHOLD 				= 8;
	private static final int DEFAULT_BREATH_LOW_THREHOLD_WARNING 		= 0;
	private static final int DEFAULT_BREATH_STOP_CONDITION 				= 30;
	private static final int DEFAULT_BREATH_STOP_WARNING 				= 0;
	
	private static final int DEFAULT_HEARTBEAT_HIGH_THREHOLD 			= 120;
	private static final int DEFAULT_HEARTBEAT_HIGH_THREHOLD_WARNING	= 0;
	private static final int DEFAULT_HEARTBEAT_LOW_THREHOLD 			= 50;
	private static final int DEFAULT_HEARTBEAT_LOW_THREHOLD_WARNING 	= 0;
	private static final int DEFAULT_HEARTBEAT_STOP_CONDITION 			= 30;
	private static final int DEFAULT_HEARTBEAT_STOP_WARNING 			= 0;
	
	/**
	 * mLanguageSelect is the index into this array, so it must stay within 0 to 2 or the lookup
	 * throws.
	 */
	public static final Locale[] mLocales = {Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH, Locale.JAPANESE};
	
	/**
	 * Set by the first getDefaultInstance call and kept for the life of the process.
	 */
	private static GlobalInfo mGlobalInfo = null;
	
	/**
	 * Stays null until the first getDefaultInstance call. FileHelper.getPath and the login screen
	 * read its mUser.
	 */
	public static DataProtocol.ServerInformation mServerInformation =  null;
	public static DataProtocol.AlarmSettings mAlarmSettings = new DataProtocol.AlarmSettings();
	public static boolean mDisplayInLandscape = false;
	
	public static int mSelectedMonth = 0;
	public static int mSelectedYear = 0;
	public static int mSelectedDay = 0;
	public static int mLanguageSelect = 0;
	
	public static int mNetState = 0;
	public static boolean mUseWifiShowAndDownload = false;
	
	public static boolean mIDCheckError = false;
		
	/**
	 * Only fills fields that are still null, so values set earlier are kept.
	 */
	private GlobalInfo(){
		if(mServerInformation == null){
			mServerInformation = new DataProtocol.ServerInformation();
		}
		
		if(mAlarmSettings == null){
			mAlarmSettings = new DataProtocol.AlarmSettings();
		}
	}
	
	public static GlobalInfo getDefaultInstance(){
		if(mGlobalInfo == null){
			mGlobalInfo = new GlobalInfo();
		}
		return mGlobalInfo;
	}

	/**
	 * Overwrites every alarm field and the language and Wi-Fi settings from preferences, and any
	 * value not yet stored takes the default above.
	 */
	public void get(Context context, GlobalInfo GolbalInfo){
		SharedPreferences sharedPreferencesA = context.getSharedPreferences("globalInfo", Context.MODE_PRIVATE);
		
		if(mServerInformation == null || mAlarmSettings == null){
			getDefaultInstance();
		}
		
		mAlarmSettings.mBreathHighThrehold 				= sharedPreferencesA.getInt(BREATH_HIGH_THREHOLD, DEFAULT_BREATH_HIGH_THREHOLD);
		mAlarmSettings.mBreathHighThreholdWarning 		= sharedPreferencesA.getInt(BREATH_HIGH_THREHOLD_WARNING, DEFAULT_BREATH_HIGH_THREHOLD_WARNING);
		mAlarmSettings.mBreathLowThrehold 				= sharedPreferencesA.getInt(BREATH_LOW_THREHOLD, DEFAULT_BREATH_LOW_THREHOLD);
		mAlarmSettings.mBreathLowThreholdWarning 		= sharedPreferencesA.getInt(BREATH_LOW_THREHOLD_WARNING, DEFAULT_BREATH_LOW_THREHOLD_WARNING);
		mAlarmSettings.mBreathStopCondition 			= sharedPreferencesA.getInt(BREATH_STOP_CONDITION, DEFAULT_BREATH_STOP_CONDITION);
		mAlarmSettings.mBreathStopWarning 				= sharedPreferencesA.getInt(BREATH_STOP_WARNING, DEFAULT_BREATH_STOP_WARNING);
		
		mAlarmSettings.mHeartBeatHighThrehold 			= sharedPreferencesA.getInt(HEARTBEAT_HIGH_THREHOLD, DEFAULT_HEARTBEAT_HIGH_THREHOLD);
		mAlarmSettings.mHeartBeatHighThreholdWarning 	= sharedPreferencesA.getInt(HEARTBEAT_HIGH_THREHOLD_WARNING, DEFAULT_HEARTBEAT_HIGH_THREHOLD_WARNING);
		mAlarmSettings.mHeartBeatLowThrehold 			= sharedPreferencesA.getInt(HEARTBEAT_LOW_THREHOLD, DEFAULT_HEARTBEAT_LOW_THREHOLD);
		mAlarmSettings.mHeartBeatLowThreholdWarning 	= sharedPreferencesA.getInt(HEARTBEAT_LOW_THREHOLD_WARNING, DEFAULT_HEARTBEAT_LOW_THREHOLD_WARNING);
		mAlarmSettings.mHeartBeatStopCondition 			= sharedPreferencesA.getInt(HEARTBEAT_STOP_CONDITION, DEFAULT_HEARTBEAT_STOP_CONDITION);
		mAlarmSettings.mHeartBeatStopWarning 			= sharedPreferencesA.getInt(HEARTBEAT_STOP_WARNING, DEFAULT_HEARTBEAT_STOP_WARNING);
		
		// Defaults to index 0, the first entry of mLocales.
		mLanguageSelect = sharedPreferencesA.getInt(USE_LANGUAGE,0);
		mUseWifiShowAndDownload = sharedPreferencesA.getBoolean(USE_WIFI_SHOW_DOWNLOAD, false);
	}
	
	/**
	 * Persists the current values under the keys that get reads, so a get after restore returns
	 * them. Nothing is written while either shared object is null.
	 */
	public void restore(Context context){
		if(mServerInformation != null && mAlarmSettings != null){
			SharedPreferences sharedPreferencesA = context.getSharedPreferences("globalInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorA = sharedPreferencesA.edit();
			
			editorA.putInt(BREATH_HIGH_THREHOLD, 			mAlarmSettings.mBreathHighThrehold);
			editorA.putInt(BREATH_HIGH_THREHOLD_WARNING,	mAlarmSettings.mBreathHighThreholdWarning);
			editorA.putInt(BREATH_LOW_THREHOLD, 			mAlarmSettings.mBreathLowThrehold);
			editorA.putInt(BREATH_LOW_THREHOLD_WARNING, 	mAlarmSettings.mBreathLowThreholdWarning);
			editorA.putInt(BREATH_STOP_CONDITION, 			mAlarmSettings.mBreathStopCondition);
			editorA.putInt(BREATH_STOP_WARNING, 			mAlarmSettings.mBreathStopWarning);
			
			editorA.putInt(HEARTBEAT_HIGH_THREHOLD, 		mAlarmSettings.mHeartBeatHighThrehold);
			editorA.putInt(HEARTBEAT_HIGH_THREHOLD_WARNING, mAlarmSettings.mHeartBeatHighThreholdWarning);
			editorA.putInt(HEARTBEAT_LOW_THREHOLD, 			mAlarmSettings.mHeartBeatLowThrehold);
			editorA.putInt(HEARTBEAT_LOW_THREHOLD_WARNING, 	mAlarmSettings.mHeartBeatLowThreholdWarning);
			editorA.putInt(HEARTBEAT_STOP_CONDITION, 		mAlarmSettings.mHeartBeatStopCondition);
			editorA.putInt(HEARTBEAT_STOP_WARNING, 			mAlarmSettings.mHeartBeatStopWarning);
			
			editorA.putInt(USE_LANGUAGE, mLanguageSelect);
			editorA.putBoolean(USE_WIFI_SHOW_DOWNLOAD, mUseWifiShowAndDownload);
			// commit writes synchronously on the calling thread before returning.
			editorA.commit();
		}
	}
	
}
