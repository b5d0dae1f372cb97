/*
 * Shows and edits six alarm rules: breath high, low and stop, and heart-beat high, low and stop.
 * Each rule is a number in an EditText paired with a MyToggleButton that turns its warning on or
 * off. Values flow from the static GlobalInfo.mAlarmSettings into the views through updateView.
 * When the set button is pressed they flow back into the same object, are sent over Bluetooth, and
 * a toast reports the device's answer. activate registers a receiver that keeps the set button
 * enabled only while connected and pulls the current settings from the device; disActivate must
 * follow to unregister that receiver.
 */
package com.bridezo.healthmonitor_md004;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class TabMoreSetAlarm implements TabInterface{
    private static final String TAG = "TabMoreSetAlarm";
    /**
     * Number of toggles, held in fixed slots 0 to 5 ordered as breath high, breath low, breath
     * stop, heart high, heart low and heart stop; the set listener and updateView index them in
     * this order.
     */
    private static final int ITEM_COUNT = 6;
    private MainActivity mMainActivity;
    private MyToggleButton[] mToggleButton;
    private EditText mAlarmBreathHighEt; 
    private EditText mAlarmBreathLowEt; 
    private EditText mAlarmBreathStopEt; 
    
    private EditText mAlarmHeartHighEt; 
    private EditText mAlarmHeartLowEt; 
    private EditText mAlarmHeartStopEt; 
    
    private GlobalInfo mGlobalInfo;
    
    private Button mSetAlarmButton = null;
    
    /**
     * Attached only to the six toggles in the constructor, so the cast always holds; each click
     * flips that toggle between on and off.
     */
    private View.OnClickListener mOnToggleClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((MyToggleButton) v).toggle();
		}
	};
	
	private View.OnClickListener mOnAlarmSetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fields are written into the shared GlobalInfo.mAlarmSettings one at a time, so an
			// empty or non-numeric field fails the set before any of them changes.
			try {
				// Parses each trimmed field only to test it. For example " 75 " passes as 75,
				// while an empty field, "7a" or a number too large for an int throws
				// NumberFormatException.
				for (EditText field : new EditText[] { mAlarmBreathHighEt, mAlarmBreathLowEt, mAlarmBreathStopEt,
						mAlarmHeartHighEt, mAlarmHeartLowEt, mAlarmHeartStopEt })
					Integer.valueOf(field.getText().toString().trim());
			} catch (NumberFormatException e) {
				// A failed check shows the same failure text used when the send fails.
				Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.more_set_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// Each toggle's state is stored as 1 when on and 0 when off, next to its threshold.
			GlobalInfo.mAlarmSettings.mBreathHighThrehold = 
	        		Integer.valueOf(mAlarmBreathHighEt.getText().toString().trim());
			if (mToggleButton[0].isOn()) {
				GlobalInfo.mAlarmSettings.mBreathHighThreholdWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mBreathHighThreholdWarning = 0;
			}
			
			GlobalInfo.mAlarmSettings.mBreathLowThrehold = 
	        		Integer.valueOf(mAlarmBreathLowEt.getText().toString().trim());
			if (mToggleButton[1].isOn()) {
				GlobalInfo.mAlarmSettings.mBreathLowThreholdWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mBreathLowThreholdWarning = 0;
			}
			
			GlobalInfo.mAlarmSettings.mBreathStopCondition = 
	        		Integer.valueOf(mAlarmBreathStopEt.getText().toString().trim());
			if (mToggleButton[2].isOn()) {
				GlobalInfo.mAlarmSettings.mBreathStopWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mBreathStopWarning = 0;
			}
			
			GlobalInfo.mAlarmSettings.mHeartBeatHighThrehold = 
					Integer.valueOf(mAlarmHeartHighEt.getText().toString().trim());
			if (mToggleButton[3].isOn()) {
				GlobalInfo.mAlarmSettings.mHeartBeatHighThreholdWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mHeartBeatHighThreholdWarning = 0;
			}

			GlobalInfo.mAlarmSettings.mHeartBeatLowThrehold = 
					Integer.valueOf(mAlarmHeartLowEt.getText().toString().trim());
			if (mToggleButton[4].isOn()) {
				GlobalInfo.mAlarmSettings.mHeartBeatLowThreholdWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mHeartBeatLowThreholdWarning = 0;
			}

			GlobalInfo.mAlarmSettings.mHeartBeatStopCondition = 
					Integer.valueOf(mAlarmHeartStopEt.getText().toString().trim());		
			if (mToggleButton[5].isOn()) {
				GlobalInfo.mAlarmSettings.mHeartBeatStopWarning = 1;
			}else {
				GlobalInfo.mAlarmSettings.mHeartBeatStopWarning = 0;
			}
			
			// By this point the new values are already in GlobalInfo.mAlarmSettings. If the send
			// fails or the reply is a timeout or error, they stay there, and only restore is
			// skipped.
			if (!DataProtocolBlueTooth.sendSetAlarmSettingsCmd(100, GlobalInfo.mAlarmSettings)) {
				String msgStr = mMainActivity.getResources().getString(R.string.more_set_fail);
        		Toast.makeText(mMainActivity,msgStr, Toast.LENGTH_SHORT).show();
			}else {
				String msgStr;
				// The reply picks one of three toasts: RECV_OK shows success and calls restore,
				// RECV_TIMEOUT shows the timeout text, and any other code shows the failure text.
				switch (DataProtocolBlueTooth.recvAlarmSetSettings(100, 1000)) {
				case DataProtocol.RECV_OK:
					msgStr = mMainActivity.getResources().getString(R.string.more_set_successful);
					mGlobalInfo.restore(mMainActivity);
					break;
				case DataProtocol.RECV_TIMEOUT:
					msgStr = mMainActivity.getResources().getString(R.string.more_set_timeout);
					break;
				default:
					msgStr = mMainActivity.getResources().getString(R.string.more_set_fail);
					break;
				}
				Toast.makeText(mMainActivity,msgStr, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Active only between activate and disActivate. On each state-change broadcast it enables the
	 * set button when the helper reports connected and disables it otherwise.
	 */
	private BroadcastReceiver mMoreSetAlarmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BlueToothHelper.BROADCAST_BT_STATE_CHANGE))
			{
				BlueToothHelper btHelper = BlueToothHelper.getDefaultBlueToothHelper(null,mMainActivity);
				// 12: bluetooth connected
				if(btHelper.getState() != BlueToothHelper.STATE_CONNECTED){
					mSetAlarmButton.setEnabled(false);
				} else {
					mSetAlarmButton.setEnabled(true);
				}
			}
		}	   
	};
    
    /**
     * Expects the alarm layout to be inflated already, since every view is found through the
     * activity.
     */
    public TabMoreSetAlarm(MainActivity mainActivity, Handler handler){
     	mMainActivity = mainActivity;
        mToggleButton = new MyToggleButton[ITEM_COUNT];
        
     	mToggleButton[0] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_breath_fast_button);
     	mToggleButton[1] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_breath_low_button);
     	mToggleButton[2] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_breath_stop_button);
     	mToggleButton[3] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_heart_fast_button);
     	mToggleButton[4] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_heart_low_button);
     	mToggleButton[5] = (MyToggleButton) mMainActivity.findViewById(R.id.alarm_heart_stop_button);

     	for (int i = 0; i < ITEM_COUNT; i++) {
     		mToggleButton[i].setOnClickListener(mOnToggleClickListener);
		}
     	
		mAlarmBreathHighEt = (EditText) mMainActivity.findViewById(R.id.alarm_breath_fast_value);
		mAlarmBreathLowEt = (EditText) mMainActivity.findViewById(R.id.alarm_breath_low_value);
		mAlarmBreathStopEt = (EditText) mMainActivity.findViewById(R.id.alarm_breath_stop_value);
		
		mAlarmHeartHighEt = (EditText) mMainActivity.findViewById(R.id.alarm_heart_fast_value);
		mAlarmHeartLowEt = (EditText) mMainActivity.findViewById(R.id.alarm_heart_low_value);
		mAlarmHeartStopEt = (EditText) mMainActivity.findViewById(R.id.alarm_heart_stop_value);		
		
		mSetAlarmButton = (Button) mMainActivity.findViewById(R.id.more_set_alarm_button);
		// Stays disabled until activate or the receiver sees a connected state.
		mSetAlarmButton.setEnabled(false);
		mSetAlarmButton.setOnClickListener(mOnAlarmSetClickListener);
		
		mGlobalInfo = GlobalInfo.getDefaultInstance();
		// GlobalInfo is filled by get before updateView copies its static mAlarmSettings into the
		// fields and toggles, so the page first shows the stored values.
		mGlobalInfo.get(mMainActivity, mGlobalInfo);
		updateView();
    }
    
    /**
     * Writes each threshold as decimal text. A warning flag of exactly 1 turns its toggle on, and
     * any other value, 0 included, turns it off.
     */
    private void updateView() {
    	DataProtocol.AlarmSettings systemSettings = GlobalInfo.mAlarmSettings;
    	
    	mAlarmBreathHighEt.setText(String.valueOf(systemSettings.mBreathHighThrehold));
    	mAlarmBreathLowEt.setText(String.valueOf(systemSettings.mBreathLowThrehold));
    	mAlarmBreathStopEt.setText(String.valueOf(systemSettings.mBreathStopCondition));
    	mAlarmHeartHighEt.setText(String.valueOf(systemSettings.mHeartBeatHighThrehold));
    	mAlarmHeartLowEt.setText(String.valueOf(systemSettings.mHeartBeatLowThrehold));
    	mAlarmHeartStopEt.setText(String.valueOf(systemSettings.mHeartBeatStopCondition));
    	
    	if (systemSettings.mBreathHighThreholdWarning == 1) {
			mToggleButton[0].setOn();
		}else {
			mToggleButton[0].setOff();
		}
		if (systemSettings.mBreathLowThreholdWarning == 1) {
			mToggleButton[1].setOn();
		}else {
			mToggleButton[1].setOff();
		}
		if (systemSettings.mBreathStopWarning == 1) {
			mToggleButton[2].setOn();
		}else {
			mToggleButton[2].setOff();
		}
		if (systemSettings.mHeartBeatHighThreholdWarning == 1) {
			mToggleButton[3].setOn();
		}else {
			mToggleButton[3].setOff();
		}
		if (systemSettings.mHeartBeatLowThreholdWarning == 1) {
			mToggleButton[4].setOn();
		}else {
			mToggleButton[4].setOff();
		}
		if (systemSettings.mHeartBeatStopWarning == 1) {
			mToggleButton[5].setOn();
		}else {
			mToggleButton[5].setOff();
		}
    }

	@Override
	public void activate() {
		Debug.d(TAG, " TabMoreSetAlarm activate");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(BlueToothHelper.BROADCAST_BT_STATE_CHANGE);		
        
		// Registered here and unregistered in disActivate, so each activate pairs with one later
		// disActivate.
		mMainActivity.registerReceiver(mMoreSetAlarmBroadcastReceiver, myIntentFilter);
		
		// 12: bluetooth connected
		if (BlueToothHelper.getDefaultBlueToothHelper(null, null).getState() == BlueToothHelper.STATE_CONNECTED) {
			// On success, mAlarmSettings is overwritten with the device's values, and the view and
			// GlobalInfo are refreshed. The button is enabled even when the query fails, as long
			// as the state is 12, and disabled in any other state.
			if(DataProtocolBlueTooth.sendGetAlarmSettingsCmd(100)) {
				if(DataProtocolBlueTooth.recvGetAlarmSettings(100, 500, GlobalInfo.mAlarmSettings) == DataProtocol.RECV_OK) {
					updateView();
					mGlobalInfo.restore(mMainActivity);
				}
			}
			mSetAlarmButton.setEnabled(true);
		} else {
			mSetAlarmButton.setEnabled(false);
		}
	}  		

	@Override
	public void disActivate() {
		Debug.d(TAG, " TabMoreSetAlarm disActivate");
		// unregisterReceiver throws if the receiver is not registered, so this must follow
		// activate and run once per activate.
		mMainActivity.unregisterReceiver(mMoreSetAlarmBroadcastReceiver); 
	}

	@Override
	public int getCurrentTabId() {
		return 0;
	}	
}
