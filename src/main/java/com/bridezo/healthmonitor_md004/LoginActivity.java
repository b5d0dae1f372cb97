/*
 * Shows the saved users as a list and logs one of them in. onCreate loads the users from the local
 * database into the list. Picking a user copies its details into GlobalInfo's shared server
 * information, then either opens the main screen directly or, when a password is stored, asks for
 * it in a pop-up first. The new-user pop-up and the password pop-up answer through
 * onActivityResult, which reloads the list or opens the main screen on success.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class LoginActivity extends Activity{
	private static final String TAG = "LoginActivity";
	
	/**
	 * These request codes tell onActivityResult which pop-up has answered.
	 */
	public static final int REQUEST_NEW_USER = 0;
	private static final int REQUEST_PASSWORD =2;
	
	private LoginActivity mContext;
	
	private TextView mBtnNewUser;
	private UserList mUserList;
	/**
	 * Positions match the list rows, so the click handler indexes this array by the clicked
	 * position.
	 */
	private DataProtocol.UserItem[] mItems;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        /* set screen orientation */
        GlobalInfo.getDefaultInstance();
		setRequestedOrientation(GlobalInfo.mDisplayInLandscape?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		mContext = this;
		
		/* set layout */
        setContentView(R.layout.login_activity); 
        
        /* set new user button touch listener */
        mBtnNewUser = (TextView)findViewById(R.id.login_new_user);
        mBtnNewUser.setOnClickListener(new OnNewUserClickListener());
        
        /* set user list adapt */
        mUserList = (UserList)findViewById(R.id.login_user_list);
        
        /* update user list from data base */
        mItems = UserListDataBaseHelper.getUserListFromDB(this);
        
        // The database may return null, in which case nothing is logged and null is passed on to
        // the list.
        if (mItems != null) {
        	for (int i=0; i<mItems.length; i++) {
    			Debug.i(TAG, "+++++++++++++user " + i + "++++++++++");
    			Debug.i(TAG, "name: " + mItems[i].name);
    			Debug.i(TAG, "sex: " + mItems[i].sex);
    			Debug.i(TAG, "age: " + mItems[i].age);
    			Debug.i(TAG, "email:  " + mItems[i].email);
    			Debug.i(TAG, "deviceid:  " + mItems[i].deviceid);
    			Debug.i(TAG, "boundaddr:  " + mItems[i].boundaddr);
    		}
        }
        
        mUserList.setData(mItems);  
        
    	mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Ensures mServerInformation is non-null before its mUser is written.
            	GlobalInfo.getDefaultInstance();
            	DataProtocol.ServerInformation serverInfo = GlobalInfo.mServerInformation;
            	
            	Debug.i(TAG, "+++++++++++++select user " + position+ "++++++++++");
    			Debug.i(TAG, "name: " + mItems[position].name);
    			Debug.i(TAG, "sex: " + mItems[position].sex);
    			Debug.i(TAG, "age: " + mItems[position].age);
    			Debug.i(TAG, "email: " + mItems[position].email);
    			Debug.i(TAG, "deviceid: " + mItems[position].deviceid);
    			Debug.i(TAG, "boundaddr: " + mItems[position].boundaddr);
    			
    			// These copies make the selected user current for the whole app.
    			// FileHelper.getPath uses the name for the data folder, so they must be set before
    			// MainActivity starts.
    			serverInfo.mUser.name = new String(mItems[position].name);
    			serverInfo.mUser.sex = mItems[position].sex;
    			serverInfo.mUser.age = mItems[position].age;
    			serverInfo.mUser.deviceid = new String(mItems[position].deviceid);
    			serverInfo.mUser.boundaddr = new String(mItems[position].boundaddr);

    			String deviceId = mItems[position].deviceid;
    			
            	// A null, empty or whitespace-only password skips the prompt.
            	if(mItems[position].password == null || mItems[position].password.trim().equals("") ){
            		/* goto main activity */
                    Intent intent = new Intent(mContext, MainActivity.class);
                    mContext.finish();
                    startActivity(intent);
            	}else{
            		Intent intent = new Intent(mContext, PopUpPassword.class);
            		Debug.i(TAG, "login user name = " + mItems[position].name);
                    intent.putExtra("user", mItems[position].name);
                    intent.putExtra("password", mItems[position].password);
                    // Only a RESULT_OK reply to REQUEST_PASSWORD leads on to the main screen, and
                    // any other result leaves the list showing.
                    startActivityForResult(intent, REQUEST_PASSWORD);
            	}
            }
        });
    }  
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_NEW_USER:
        	if (resultCode == RESULT_OK) {
        		// Reloads from the database so that a user added in the pop-up appears. Replacing
        		// the array keeps the click positions in step with the rows.
        		mItems = UserListDataBaseHelper.getUserListFromDB(this);
        		mUserList.setData(mItems);  
        	}
        	break;
    	case REQUEST_PASSWORD:
    		if (resultCode == RESULT_OK) {
        		/* goto main activity */
                Intent intent = new Intent(mContext, MainActivity.class);
                // Finishing first removes the login screen, so going back from the main screen
                // does not return here.
                mContext.finish();
                startActivity(intent);
        	}
    		break;
    	default:
    		break;
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* apply the selected language */
		newConfig.locale = GlobalInfo.mLocales[GlobalInfo.getDefaultInstance().mLanguageSelect];
		super.onConfigurationChanged(newConfig); 
		GlobalInfo.getDefaultInstance();
		setRequestedOrientation(GlobalInfo.mDisplayInLandscape?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private class OnNewUserClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, PopUpNewUser.class);
	        startActivityForResult(intent, REQUEST_NEW_USER);
		}
	}
}
