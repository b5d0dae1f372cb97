/*
 * Maps the device's active connection to one of four integer codes: none, mobile, Wi-Fi or other.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfoHelper {
	public static final int NONE_CONNECTED = 0;
	public static final int MOBILE_CONNECTED = 10;
	public static final int WIFI_CONNECTED = 20;
	public static final int OTHER_CONNECTED = 40;
	
	static final int getNetworkInfo(Context context)
	  {
	    // Stays NONE_CONNECTED when there is no active network or when it is not available.
	    int netState = NONE_CONNECTED;
	    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	    
	    if ((networkInfo != null) && (networkInfo.isAvailable())){
	      // A device without a mobile radio (or Wi-Fi) has no info for that type.
	      NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	      NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	      // Missing info is treated as UNKNOWN, so the comparisons below never see null.
	      NetworkInfo.State mobileState = (mobileInfo != null) ? mobileInfo.getState() : NetworkInfo.State.UNKNOWN;
	      NetworkInfo.State wifiState = (wifiInfo != null) ? wifiInfo.getState() : NetworkInfo.State.UNKNOWN;
	      
	      // Wi-Fi takes priority when both are connected. An available active network that is
	      // neither Wi-Fi nor mobile gives OTHER_CONNECTED.
	      if (wifiState.equals(NetworkInfo.State.CONNECTED)){
	    	  netState = WIFI_CONNECTED;
	      }else if (mobileState.equals(NetworkInfo.State.CONNECTED)){
	    	  netState = MOBILE_CONNECTED;
	      }else{
	    	  netState = OTHER_CONNECTED;
	      }
	    }
	    return netState;
	}
}
