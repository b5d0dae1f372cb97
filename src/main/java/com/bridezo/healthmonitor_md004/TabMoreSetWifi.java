/*
 * Lets the user edit a device's Wi-Fi settings over Bluetooth and shows the device's Wi-Fi state
 * in one tab. The constructor binds the views and listeners. activate registers a broadcast
 * receiver, reads the current settings once and starts WifiStatusRequester, a background thread
 * that polls status and posts it to mUpdateViewHandler, which sets the status text, icon and
 * on/off buttons. Choices from the list screens arrive as BROADCAST_CHANGE_WIFI_SETTINGS
 * broadcasts handled by parseChangeResult. The on button validates, stores and sends the fields,
 * reading the mode values that parseChangeResult and UpdateShowViews keep in mWifiPSKMode and
 * mWifiIPMode. disActivate must follow a matching activate because it unregisters the receiver.
 */
package com.bridezo.healthmonitor_md004;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The Handler below is an anonymous inner class holding a reference to this object; the annotation
 * silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class TabMoreSetWifi implements TabInterface{
	
	private MainActivity mMainActivity;
	private static final String TAG = "TabMoreSetWifi";
	private WifiStatusRequester mWifiStatusRequester = null;
	/**
	 * Broadcasts with this action are sent to parseChangeResult by the receiver registered in
	 * activate.
	 */
	public static final String BROADCAST_CHANGE_WIFI_SETTINGS = "com.bridezo.healthmonitor_md004.changeWifiSettings";
	/**
	 * Each mode value is an index into its label array: IP mode 0 is DHCP and 1 is static, and PSK
	 * mode 0 is NONE. Index 0 hides the address or password row.
	 */
	private String[] mWifiIpModeArr = null;
	private String[] mWifiPSKModeArr = null;
	/**
	 * A value of -1 means no mode has been set yet. It is nonzero, so checkAndSaveWifiSettings
	 * still demands a password and an address, but it stores a negative mode as 0.
	 */
	private int mWifiPSKMode = -1;
	private int mWifiIPMode = -1;
	private DataProtocol.WifiSettings mWifiSettings = new DataProtocol.WifiSettings();
	
	
      //wifi名称
	private EditText mWifiNameText ;
	//wifi密码
	private EditText mWifiPasswordText ;
	
	private CheckBox mShwoPskCheckBox ;
	//wifi的IP地址
	private EditText mWifiIpAddrText ;
	//添加wifi名称的按键，点击后打开WifiListActivity
	private Button mWifiAddButton;
	//连接模式设置（动态连接或者静态连接）按键 
	private TextView mWifiIpModeTextButton;
	//加密模式设置按键
	private TextView mWifiPskModeTextButton ;
	//wifi密码的布局
	private LinearLayout mWifiPaswordLayout ;
	//wifi的IP地址布局
	private LinearLayout mWifiIpAddrLayout ;

	//设置wifi开启关闭的按键
	private Button mWifiSetOnButton ;
	private Button mWifiSetOffButton ;
	
	private TextView mWifiTextView ;
	private ImageView mWifiIcon ;
	/**
	 * MESSAGE_UPDATE_VIEWS carries the status in arg1 and the running flag in arg2.
	 * MESSAGE_UPDATE_TEXT_VIEWS0 carries a WifiSettings in obj.
	 */
	private final static int MESSAGE_UPDATE_VIEWS = 0x100;
	private final static int MESSAGE_UPDATE_TEXT_VIEWS0 = 0x200;
	private final static int MESSAGE_UPDATE_TEXT_VIEWS1 = 0x300;
	
	/**
	 * Shared by the on and off buttons, which both fill a fresh WifiSettings. The send and the
	 * wait for the reply run on the click thread, so the toast appears only after recvSetWIFI
	 * returns.
	 */
	private View.OnClickListener setWifiOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			DataProtocol.WifiSettings item = new DataProtocol.WifiSettings();
			if (v.getId() == mWifiSetOnButton.getId()){
				// checkAndSaveWifiSettings has already shown its own toast for the rejected field.
				// A valid form is written to the database before the Bluetooth check, so it is
				// stored even when the send never happens.
				if (false == checkAndSaveWifiSettings(mMainActivity, item)){
					return ;
				}
			    item.mFlag = DataProtocol.WifiSettings.WIFI_CLIENT_ON;
				
			}
			else if (v.getId() == mWifiSetOffButton.getId()){
				item.mFlag = DataProtocol.WifiSettings.WIFI_CLIENT_OFF;
			}
			final BlueToothHelper bt = BlueToothHelper.getDefaultBlueToothHelper();
			if(bt.getState() != BlueToothHelper.STATE_CONNECTED){
		    	Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.bluebooth_not_connected), Toast.LENGTH_SHORT).show();
		    	return;
		    }else{
		    
		    	// If the send fails, the buttons are left as they were and only the failure toast
		    	// is shown.
		    	String msgStr = "";
				if(!DataProtocolBlueTooth.sendSetWIFICmd(100, item)){
					msgStr = mMainActivity.getResources().getString(R.string.more_set_fail);
				}else{
				  //指令已发送，按键待状态更新后重新启用
					updateButtonViews(false, false, false);
					// Only 257 is reported as success, and the buttons then stay disabled until a
					// status message with running 1 or a connected broadcast re-enables them. 258
					// (shown as a timeout) and every other result re-enable them at once.
					int ret = DataProtocolBlueTooth.recvSetWIFI(100, 1000);
					switch(ret){
					case DataProtocol.RECV_OK :
						msgStr = mMainActivity.getResources().getString(R.string.more_set_successful);
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_status_geting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
				    case DataProtocol.RECV_TIMEOUT :
					    updateButtonViews(true, true, true);
						msgStr = mMainActivity.getResources().getString(R.string.more_set_timeout);
						break;
					default:
						msgStr = mMainActivity.getResources().getString(R.string.more_set_fail);
						updateButtonViews(true, true, true);
						break;
					}
				}
			    Toast.makeText(mMainActivity, msgStr, Toast.LENGTH_SHORT).show();
		    }		
			
		}
		
	};
	
    /**
     * The handler uses the looper of the thread that builds this object, so posts from the
     * requester thread touch views only on that thread.
     */
    private final Handler mUpdateViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_UPDATE_VIEWS:		
				// When running is 1, every status enables both buttons. Status -1 shows the
				// "getting" text, and an unknown status leaves the text as it is.
				if(1 == msg.arg2){// msg.arg2： 1表示开启状态
					switch(msg.arg1){// msg.arg1: status
					case -1:
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_status_geting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
					case DataProtocol.WifiStatus.WIFI_TYPE_CONNECT:
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_connected));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_connected));	
						break;
				    case DataProtocol.WifiStatus.WIFI_TYPE_DISCONNECT:
						//已断开
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_disconnect));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
					case DataProtocol.WifiStatus.WIFI_TYPE_DISCONNECTING:
						//正在断开
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_disconnecting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
					case DataProtocol.WifiStatus.WIFI_TYPE_CONNECTING:
					case DataProtocol.WifiStatus.WIFI_TYPE_SCANNING:
						//正在连接
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_connecting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
				    case DataProtocol.WifiStatus.WIFI_TYPE_UDHCPCING:
				    	mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_udhcpcing));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
				    default : 
					        break;
					}
					updateButtonViews(true,true,true);
				}else if (0 == msg.arg2){
					switch(msg.arg1){
					case DataProtocol.WifiStatus.WIFI_TYPE_DISCONNECTING:
						//正在断开
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_disconnecting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
					case DataProtocol.WifiStatus.WIFI_TYPE_CONNECTING:
					case DataProtocol.WifiStatus.WIFI_TYPE_SCANNING:
						//正在连接
						mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_connecting));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
				    case DataProtocol.WifiStatus.WIFI_TYPE_UDHCPCING:
				    	mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_udhcpcing));
					    mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));	
						break;
					default : 
						break;
						}
					updateButtonViews(false,false,false);
				}
			    break;
			case MESSAGE_UPDATE_TEXT_VIEWS0:
				// Posted by activate with the settings read from the device, so the fields show
				// what the device holds.
				UpdateShowViews((DataProtocol.WifiSettings)msg.obj);
				break;
			// Posted by WifiStatusRequester when the link is lost. The state is checked again
			// because the link may have come back before this runs.
			case BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED:
				//蓝牙未就绪
				if(BlueToothHelper.getDefaultBlueToothHelper(null, null).getState() != BlueToothHelper.STATE_CONNECTED){
					mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_can_not_get));
					mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));
					updateButtonViews(false, false, false);
				}	
				break;
			default:
				break;
			}
			
		}
    };
	
    
	/**
	 * Every view is looked up in the activity, so the activity's content must already contain
	 * these ids when this runs.
	 */
	public TabMoreSetWifi(MainActivity mainActivity, Handler handler){
		mMainActivity = mainActivity;		
		mWifiIpModeArr = new String[]{"DHCP", mMainActivity.getResources().getString(R.string.more_set_wifi_ip_mode_static)};
		mWifiPSKModeArr = new String[]{"NONE", "WEP", "WPA/WPA2"};		
		mWifiNameText = (EditText)mMainActivity.findViewById(R.id.more_set_wifi_name); 
		mWifiPasswordText = (EditText)mMainActivity.findViewById(R.id.more_set_wifi_password);
		mWifiIpAddrText = (EditText)mMainActivity.findViewById(R.id.more_set_wifi_ip_addr);
		mWifiAddButton = (Button)mMainActivity.findViewById(R.id.more_set_wifi_add_button);
		mWifiIpModeTextButton = (TextView)mMainActivity.findViewById(R.id.more_set_wifi_ip_mode);
		mWifiPskModeTextButton = (TextView)mMainActivity.findViewById(R.id.more_set_wifi_security_mode);
		mWifiPaswordLayout = (LinearLayout)mMainActivity.findViewById(R.id.more_set_wifi_password_layout);
		mWifiIpAddrLayout = (LinearLayout)mMainActivity.findViewById(R.id.more_set_wifi_ip_addr_layout);

		mWifiSetOnButton = (Button) mainActivity.findViewById(R.id.more_set_wifi_on_button);
		mWifiSetOffButton = (Button) mainActivity.findViewById(R.id.more_set_wifi_off_button);
		mShwoPskCheckBox = (CheckBox) mainActivity.findViewById(R.id.more_set_wifi_show_psk_checkbox);
		
		mWifiTextView = (TextView) mainActivity.findViewById(R.id.more_set_wifi_status);
		mWifiIcon = (ImageView) mainActivity.findViewById(R.id.more_set_wifi_status_icon);
		
		mSelectWifiBtn = (MyToggleButton) mMainActivity.findViewById(R.id.use_wifi_show_download);
		// Loads the shared GlobalInfo values so the toggle starts from the stored
		// mUseWifiShowAndDownload flag.
		mGlobalInfo = GlobalInfo.getDefaultInstance();
        mGlobalInfo.get(mMainActivity,mGlobalInfo);
        if(GlobalInfo.mUseWifiShowAndDownload){
        	mSelectWifiBtn.setOn();
        }else{
        	mSelectWifiBtn.setOff();
        }
		// Both buttons start disabled and are enabled by a status message with running 1 or by a
		// connected-state broadcast.
		updateButtonViews(false, false, false);
		// The status text only tells whether status can be fetched. The real state comes from the
		// first poll.
		final BlueToothHelper btHelper = BlueToothHelper.getDefaultBlueToothHelper(null, null);
		if(btHelper.getState() != BlueToothHelper.STATE_CONNECTED){
			mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_can_not_get));
			mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));
		}else{
			mWifiTextView.setText(mMainActivity.getResources().getString(R.string.more_set_wifi_status_geting));
			mWifiIcon.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.more_set_wifi_no_connected));
		}
		// Switches the password field between visible and masked text, then moves the cursor to
		// the end so typing continues after the existing text.
		mShwoPskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (mShwoPskCheckBox.isChecked()){
				    mWifiPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else{
				    mWifiPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				mWifiPasswordText.setSelection(mWifiPasswordText.getText().length());
			}
			
		});
		
		// The add, IP-mode and security-mode controls each open a separate list screen. This
		// object does not wait for a result from them.
		mWifiAddButton.setOnClickListener(
				
				new View.OnClickListener(){
					public void onClick(View arg0) {
			            mMainActivity.startActivity(new Intent(mMainActivity, WifiListActivity.class));
					}
					
				}
		);
		
		mWifiIpModeTextButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			             mMainActivity.startActivity(new Intent(mMainActivity,WifiIpModeList.class));
						
					}
				}
		);
		
		mWifiPskModeTextButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			             mMainActivity.startActivity(new Intent(mMainActivity, WifiPskModeList.class));
						
					}
				}
		);
		
		mWifiSetOnButton.setOnClickListener(setWifiOnClickListener);
		mWifiSetOffButton.setOnClickListener(setWifiOnClickListener);
		
		// Flips the toggle, copies its state into the static flag, then makes the same
		// mGlobalInfo.restore call that checkAndSaveWifiSettings makes after saving.
		mSelectWifiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MyToggleButton) v).toggle();
				GlobalInfo.mUseWifiShowAndDownload = mSelectWifiBtn.isOn();
				mGlobalInfo.restore(mMainActivity);
			}
		});
	}
	
	/**
	 * Only the first two flags are applied, to the on and off buttons.
	 */
	private void updateButtonViews(boolean onBtnEnabled, boolean offBtnEnabled,boolean showBtnEnabled) {
		mWifiSetOnButton.setEnabled(onBtnEnabled);
		mWifiSetOffButton.setEnabled(offBtnEnabled);
	}
	
    /**
     * Called from activate and from the connected-state broadcast, so a second call while a
     * requester is alive does not start another thread.
     */
    public void start(){
    	// A requester that ended on its own is replaced, so polling also restarts after it has
    	// stopped for a lost link.
    	if(mWifiStatusRequester == null || !mWifiStatusRequester.isAlive()){
    		mWifiStatusRequester  = new WifiStatusRequester();
        	mWifiStatusRequester.start();
    	}
    }
    
    /**
     * Clearing the reference lets the next start create a new thread even if the old one has not
     * finished yet.
     */
    public void cancel(){
    	if(mWifiStatusRequester != null){
    		mWifiStatusRequester.cancel();
    	}
    	mWifiStatusRequester = null;
    }
    
    /**
     * Background poller; its only link to the views is messages sent to mUpdateViewHandler.
     */
    private class WifiStatusRequester extends Thread{
    	/**
    	 * Read by the loop in run and cleared by cancel on another thread.
    	 */
    	private Boolean mShouldRunning = true;
    	public WifiStatusRequester(){};
		public void run(){
			// Polls the status about every 2 s while connected. On the first unconnected check it
			// posts 31 and ends for good.
			WIFI_REQUEST_RUNNING:while( mShouldRunning ){
				final BlueToothHelper bt = BlueToothHelper.getDefaultBlueToothHelper();
				if ( bt.getState() == BlueToothHelper.STATE_CONNECTED ){
					DataProtocol.WifiStatus wifiStatus = new DataProtocol.WifiStatus();
					// The status is posted only on a RECV_OK reply. A failed send or receive is
					// skipped, and the next attempt follows the sleep.
					if(DataProtocolBlueTooth.sendGetWIFIStatusCmd(100) &&
							DataProtocol.RECV_OK == DataProtocolBlueTooth.recvGetWIFIStatus(100, 500, wifiStatus)){
						Debug.i(TAG, "status = " + wifiStatus.status + wifiStatus.running);
						mUpdateViewHandler.obtainMessage(MESSAGE_UPDATE_VIEWS, wifiStatus.status, wifiStatus.running).sendToTarget();
					}
					// The sleep follows every attempt, successful or not. An interrupt from cancel
					// ends it early, and the loop then rechecks mShouldRunning.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}		
				}else{
					mUpdateViewHandler.obtainMessage(BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED).sendToTarget();
					break WIFI_REQUEST_RUNNING;
				}
			}
		}
		/**
		 * Interrupting wakes the thread from its sleep so it stops without waiting out the full
		 * pause.
		 */
		public void cancel(){
			mShouldRunning = false;
			this.interrupt();
		}
    }
    
    /**
     * Applies a choice carried in the intent extras, picked by the "type" extra. A null type or an
     * unknown type does nothing.
     */
    protected void parseChangeResult(Intent data){
		
		    String type = data.getExtras().getString("type");
	        Debug.i(TAG,"--------------------:" + type);
			if(type != null){
				// For "WifiList", any settings stored under that SSID are loaded. Otherwise the
				// item gets the SSID, an empty password, DHCP and an empty address. Example: an
				// SSID absent from the database gives IP mode 0, so the address row is hidden.
				// psk_mode from the intent always replaces the stored mode.
				if(type.equals("WifiList")){
					String ssid = data.getExtras().getString("ssid");
					int psk_mode = data.getExtras().getInt("psk_mode", 0);
					mWifiPSKMode = psk_mode;
					WifiListDataBaseHelper mDb = new WifiListDataBaseHelper(mMainActivity);
					DataProtocol.WifiSettings item = new DataProtocol.WifiSettings();
					// A missing SSID becomes an empty string, so the later ssid check always
					// passes and the name field is cleared.
					if(ssid != null){
						if (mDb.find(ssid) > 0){
							item = mDb.get(ssid);
						}
					}else{
						ssid = "";
					}
				
					mDb.close();

					if (ssid != null){
						if ((item.mSSID==null)||item.mSSID.equals("")){
							item.mSSID = ssid;
							item.mPSK = "";
							item.mIPMode = 0;
				            item.mIP = "";
				            mWifiIPMode = 0;
						}
				        
				        mWifiIPMode = item.mIPMode;
				        item.mPSKMode = psk_mode;
						UpdateShowViews(item);
					}
				}else if(type.equals("WifiIpMode")){
					// Any mode other than 0 shows the address row, even one outside the label
					// array. Example: ip_mode 5 gives an empty label but a visible row.
					int ip_mode = data.getExtras().getInt("ip_mode", 0);
					mWifiIPMode = ip_mode;
					mWifiIpModeTextButton.setText((ip_mode>=0)&&(ip_mode<mWifiIpModeArr.length)?mWifiIpModeArr[ip_mode]:"");
					if (ip_mode == 0){
						mWifiIpAddrLayout.setVisibility(View.GONE);
					}else{
						mWifiIpAddrLayout.setVisibility(View.VISIBLE);
					}
				}else if(type.equals("WifiPskMode")){
					// The same rule as the IP mode applies here: 0 hides the password row, and an
					// out-of-range value leaves the label empty.
					int psk_mode = data.getExtras().getInt("psk_mode", 0);
					mWifiPSKMode = psk_mode;
					mWifiPskModeTextButton.setText((psk_mode>=0)&&(psk_mode<mWifiPSKModeArr.length)?mWifiPSKModeArr[psk_mode]:"");
					if (psk_mode == 0){
						mWifiPaswordLayout.setVisibility(View.GONE);
					}else{
						mWifiPaswordLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
	       
	}
    
    /**
     * Returns false after showing one toast for the first bad field. Only when every check passes
     * does it fill item from the fields and store it.
     */
    private boolean checkAndSaveWifiSettings(Context mContext,DataProtocol.WifiSettings item)
    {
    	boolean ret = false;
		WifiListDataBaseHelper mDb = new WifiListDataBaseHelper(mContext);
		
		// With any security mode other than 0, the password must be at least 8 characters.
		// Example: "abc123" gets the "too short" toast.
		if (mWifiPSKMode != 0){
			String mPskStr = mWifiPasswordText.getText().toString();
			if ((mPskStr == null)||(mPskStr.length()<=0)){
			    Toast.makeText(mContext, mContext.getResources().getString(R.string.more_set_wifi_add_psk_null), Toast.LENGTH_SHORT).show();
				return ret;
			}
			if (mPskStr.length() < 8){
			    Toast.makeText(mContext, mContext.getResources().getString(R.string.more_set_wifi_add_psk_short), Toast.LENGTH_SHORT).show();
				return ret;
			}
		}
		
		if (mWifiIPMode != 0){
			String mIpAddrStr = mWifiIpAddrText.getText().toString();
			if ((mIpAddrStr == null)||(mIpAddrStr.length()<=0)){
			    Toast.makeText(mContext, mContext.getResources().getString(R.string.more_set_wifi_add_ip_null), Toast.LENGTH_SHORT).show(); 
				return ret;
			}
			
			try{
				// The address needs exactly four dot-separated numbers. The first must be 1 to 255
				// and the others at most 255; a non-numeric part raises NumberFormatException and
				// gets the same error toast. The earlier empty check makes the last-character test
				// safe.
				String[] ip_array = mIpAddrStr.split("\\.");
			    boolean isIpErr = false;
				// "10.0.0.1." splits into four parts, because String.split drops trailing empty
				// strings. That is why the trailing dot is tested separately.
				if ((ip_array.length != 4)||(mIpAddrStr.substring(mIpAddrStr.length()-1).equals(".")))
			    {
					isIpErr = true;
			    }
				if(!isIpErr && ((Integer.parseInt(ip_array[0])>255)|| (Integer.parseInt(ip_array[0])<=0)||
					(Integer.parseInt(ip_array[1])>255)||(Integer.parseInt(ip_array[2])>255)||
					(Integer.parseInt(ip_array[3])>255))){
					isIpErr = true;
				}
				if (true == isIpErr){
				    Toast.makeText(mContext, mContext.getResources().getString(R.string.more_set_wifi_add_ip_error), Toast.LENGTH_SHORT).show();
					return ret;
				}
			}catch(NumberFormatException nfe) {			    
			    Toast.makeText(mContext, mContext.getResources().getString(R.string.more_set_wifi_add_ip_error), Toast.LENGTH_SHORT).show();		        
				return ret;
			}
		}
	        
		// Fields are read even when their rows are hidden, so a hidden password or address is
		// still stored.
		item.mSSID = mWifiNameText.getText().toString();
		item.mPSKMode = (mWifiPSKMode>=0)?mWifiPSKMode:0;
		item.mPSK = mWifiPasswordText.getText().toString();
		item.mIPMode = (mWifiIPMode>=0)?mWifiIPMode:0;
		item.mIP = mWifiIpAddrText.getText().toString();
		
		if (item.mSSID == null)
			item.mSSID = "";
		if (item.mPSK == null)
			item.mPSK = "";
		if (item.mIP == null)
			item.mIP = "";
		// With no security, the stored password is the literal text "null" instead of what the
		// field holds.
		if (item.mPSKMode == 0){
			item.mPSK = "null";
		}
    // Settings are keyed by SSID: an existing row is updated, and otherwise a new one is inserted.
    if (mDb.find(item.mSSID) > 0){
        mDb.update(item);
	}else{
        mDb.insert(item);
	}
		mDb.close();
	    mGlobalInfo.restore(mMainActivity);
		ret = true;
		return ret;
    }
    
    /**
     * Fills the fields from a settings object and copies its two modes into the shared fields that
     * checkAndSaveWifiSettings reads. Mode 0 hides the matching row.
     */
    private void UpdateShowViews(DataProtocol.WifiSettings wifiSettings)
    {
    	mWifiNameText.setText(wifiSettings.mSSID!=null?wifiSettings.mSSID:"");
		mWifiPasswordText.setText(wifiSettings.mPSK!=null?wifiSettings.mPSK:"");
		mWifiIpAddrText.setText(wifiSettings.mIP!=null?wifiSettings.mIP:"");
		mWifiPskModeTextButton.setText(((wifiSettings.mPSKMode>=0)&&(wifiSettings.mPSKMode)<mWifiPSKModeArr.length)?mWifiPSKModeArr[wifiSettings.mPSKMode]:"");
		mWifiIpModeTextButton.setText(((wifiSettings.mIPMode>=0)&&(wifiSettings.mIPMode<mWifiIpModeArr.length))?mWifiIpModeArr[wifiSettings.mIPMode]:"");
		mWifiPSKMode = wifiSettings.mPSKMode;
		if (wifiSettings.mPSKMode == 0){
			mWifiPaswordLayout.setVisibility(View.GONE);
		}else{
			mWifiPaswordLayout.setVisibility(View.VISIBLE);
		}
		mWifiIPMode= wifiSettings.mIPMode ;
		if (wifiSettings.mIPMode == 0){
			mWifiIpAddrLayout.setVisibility(View.GONE);
		}else{
			mWifiIpAddrLayout.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * A lost Bluetooth link stops polling. A settings-change broadcast is passed to
     * parseChangeResult.
     */
    private BroadcastReceiver mMoreSetWifiBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.i(TAG,"--------------------:" + intent.getAction());
			if(intent.getAction().equals(BlueToothHelper.BROADCAST_BT_STATE_CHANGE)){			
				final BlueToothHelper btHelper = BlueToothHelper.getDefaultBlueToothHelper(null,mMainActivity);
				// Losing the link stops polling and disables the buttons. A new link re-enables
				// them and restarts polling.
				if(btHelper.getState() != BlueToothHelper.STATE_CONNECTED){		
					cancel();
					updateButtonViews(false, false, false);
				}else{
					updateButtonViews(true, true, true);
					start();
				}
				
			}else if(intent.getAction().equals(BROADCAST_CHANGE_WIFI_SETTINGS)){
				parseChangeResult(intent);				
			}
            
		}
    	
    };
	
    /**
     * Registers the receiver first, then reads the settings synchronously on the calling thread. A
     * successful read is posted to the handler and not applied directly.
     */
    @Override
	public void activate() {
		Debug.d(TAG, " TabMoreSetWIFI activate");
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(BlueToothHelper.BROADCAST_BT_STATE_CHANGE);
		myIntentFilter.addAction(BROADCAST_CHANGE_WIFI_SETTINGS);
		mMainActivity.registerReceiver(mMoreSetWifiBroadcastReceiver, myIntentFilter);  
		
		final BlueToothHelper bt = BlueToothHelper.getDefaultBlueToothHelper();	
		if ( bt.getState() == BlueToothHelper.STATE_CONNECTED ){
			DataProtocol.WifiSettings wifiSettings = new DataProtocol.WifiSettings();
			if(DataProtocolBlueTooth.sendGetWIFICmd(100)
					&& DataProtocolBlueTooth.recvGetWIFI(100, 500, wifiSettings) == DataProtocol.RECV_OK){
			    mUpdateViewHandler.obtainMessage(MESSAGE_UPDATE_TEXT_VIEWS0,wifiSettings).sendToTarget();
			}else{
				Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.more_get_wifi_settings_err), Toast.LENGTH_SHORT).show();		        
			}
	    }else {
			Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.bluebooth_not_connected)+"\n"+
					mMainActivity.getResources().getString(R.string.more_get_wifi_settings_err)
					, Toast.LENGTH_SHORT).show();
	    }
		// Polling starts even when unconnected. The requester then posts 31 once and stops.
		start();
		
	}
	/**
	 * Unregisters the receiver added by activate and stops polling. Android throws if the receiver
	 * was not registered, so this needs a prior activate.
	 */
	@Override
	public void disActivate() {
		Debug.d(TAG, " TabMoreSetWifi disActivate");
		mMainActivity.unregisterReceiver(mMoreSetWifiBroadcastReceiver);
		cancel();
		
	}

	/**
	 * Returns 0 in every case.
	 */
	@Override
	public int getCurrentTabId() {
		return 0;
	}
	
	/**
	 * Both are set in the constructor before any listener that uses them is attached.
	 */
	private MyToggleButton mSelectWifiBtn;
	private GlobalInfo mGlobalInfo;
	
}
