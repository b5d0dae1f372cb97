/*
 * Shows the Bluetooth link state as text and an icon, and offers two actions, reconnect and
 * rebound, both handed to MainActivity. updateViewAccordingToBtState reads the helper's state; it
 * runs on construction, on each activate, and on every state-change broadcast received between
 * activate and disActivate. Rebound first asks for confirmation in a dialog, and only when
 * tryOpenBluetooth returns true.
 */
package com.bridezo.healthmonitor_md004;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TabMoreSetBt implements TabInterface{
	private static final String TAG = "TabMoreSetBt";
    private MainActivity mMainActivity;
    private TextView mBtTextView;
    private ImageView mBtIcon;
    private BlueToothHelper btHelper;

    private Button mBtReConnectBtn;
    private Button mBtReBoundBtn;
    
    /**
     * Finds its views through the activity, so the Bluetooth layout must already be inflated. The
     * view is filled once here, before any receiver exists.
     */
    public TabMoreSetBt(MainActivity mainActivity, Handler handler){
    	mMainActivity = mainActivity;
    	
    	mBtTextView = (TextView)mMainActivity.findViewById(R.id.more_set_bt_status);
    	mBtIcon = (ImageView)mMainActivity.findViewById(R.id.more_set_bt_status_icon);
    	mBtReConnectBtn = (Button)mMainActivity.findViewById(R.id.more_set_bluetooth_connect_button);
    	mBtReBoundBtn = (Button)mMainActivity.findViewById(R.id.more_set_bluetooth_rebound_button);
    	
    	updateViewAccordingToBtState();
    	     	
    	mBtReConnectBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mMainActivity.tryConnectBluetooth();
			}
		});
    	
    	mBtReBoundBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// When tryOpenBluetooth returns false, no dialog appears and nothing else happens.
				if (mMainActivity.tryOpenBluetooth()) {
					showReBound();
				}				
			}
		});
    	
    }
    
    /**
     * Builds and shows a confirm dialog. OK dismisses it and then calls reBoundBluetooth; Cancel
     * only dismisses it.
     */
    private void showReBound() {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
		        setIcon(android.R.drawable.ic_dialog_alert).
		        setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
		        setMessage(mMainActivity.getResources().getString(R.string.are_you_sure_to_rebound)).
		        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mMainActivity.reBoundBluetooth();
					}
				}).
		        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        }).
		        create();
		alertDialog.show();
	}
    
    /**
     * Registered in activate and removed in disActivate, so broadcasts refresh the view only while
     * this sub-page is shown.
     */
    private BroadcastReceiver mMoreSetBtBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BlueToothHelper.BROADCAST_BT_STATE_CHANGE))
			{
				updateViewAccordingToBtState();
				Debug.i(TAG, "receive bt state change intent");
			} 
		}	   
	};

	@Override
	public void activate() {
		Debug.d(TAG, " TabMoreSetBT activate");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(BlueToothHelper.BROADCAST_BT_STATE_CHANGE);		
        
		mMainActivity.registerReceiver(mMoreSetBtBroadcastReceiver, myIntentFilter);
		// The state may have changed while the sub-tab was hidden and no broadcast reached it.
		updateViewAccordingToBtState();
	}
	
	@Override
	public void disActivate() {
		Debug.d(TAG, " TabMoreSetBT disActivate");
		// unregisterReceiver throws if the receiver is not registered, so this must follow
		// activate and run once per activate.
		mMainActivity.unregisterReceiver(mMoreSetBtBroadcastReceiver);
	}
	
	/**
	 * Chooses among three looks. Connected shows the connected text and icon; connecting shows the
	 * connecting text with the not-connected icon; any other state shows the no-connection text.
	 * Reconnect is enabled only in that last case, and the rebound button is never changed here.
	 */
	private void updateViewAccordingToBtState()	{
		 // The helper is fetched again on every call, so btHelper holds the instance from the
		 // latest refresh.
		 btHelper = BlueToothHelper.getDefaultBlueToothHelper();
		 
		 // 12: connected, 11: connecting
		 if(btHelper.getState() == BlueToothHelper.STATE_CONNECTED) {
	        	mBtTextView.setText(mMainActivity.getResources().getString(R.string.more_set_bluetooth_connected));
	        	mBtIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_bluetooth_connected));
	        	mBtReConnectBtn.setEnabled(false);
	        }else if(btHelper.getState() == BlueToothHelper.STATE_CONNECTING) {
	        	mBtTextView.setText(mMainActivity.getResources().getString(R.string.more_set_bluetooth_connecting));
	        	mBtIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_bluetooth_no_connected));
	        	mBtReConnectBtn.setEnabled(false);
	        }else {
	        	mBtTextView.setText(mMainActivity.getResources().getString(R.string.more_set_bluetooth_no_connection));
	        	mBtIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_bluetooth_no_connected));
	        	mBtReConnectBtn.setEnabled(true);
	        }
	 }

	@Override
	public int getCurrentTabId() {
		return 0;
	}
	
	
}
