/*
 * Popup that asks for a password and compares it with the one the caller passed in the "password"
 * extra. A match sends the PASSWORD_OK broadcast, sets RESULT_OK and finishes, so the caller can
 * learn of success through either channel. A wrong entry only shows a toast and leaves the popup
 * open for another try.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PopUpPassword extends Activity {

    private static final String TAG = "PopUpPassword";
    private Button mOkBtn ;
    private Button mCancelBtn ;
    private EditText mInputPasswordEdt;
    
    private String mUserName;
    private String mPassword;
    
    private PopUpPassword mContext;
    
    /**
     * Action of the broadcast sent when the entered password matches.
     */
    public static final String PASSWORD_OK = "com.bridezo.healthmonitor_md004.PASSWORD_OK";
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置屏幕显示方向
        setRequestedOrientation(GlobalInfo.getDefaultInstance().
                mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // 设置窗口无标题
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Features are requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.popup_password);
        
        // 获取传入的用户名和密码
        Intent intent = getIntent();
        mUserName = intent.getStringExtra("user");
        // Null when the extra is absent. equals below then never matches, and the OK button can
        // only show the error.
        mPassword = intent.getStringExtra("password");
        Debug.d(TAG, "userneme = " + mUserName);
        
        mOkBtn = (Button) findViewById(R.id.popup_password_ok);
        mCancelBtn = (Button) findViewById(R.id.popup_password_cancel);
        mInputPasswordEdt = (EditText)findViewById(R.id.popup_password_input);
        mContext = this;
        
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                // Finishing without setResult leaves the result as RESULT_CANCELED.
                mContext.finish();
            }
        });
        
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the typed text is trimmed before the exact, case-sensitive comparison.
                String password = mInputPasswordEdt.getText().toString().trim();
                
                if (password.equals(mPassword)) { // 密码正确
                    
                    // 发送广播通知调用者密码正确
                    Intent intent = new Intent()
                        .setAction(PASSWORD_OK);
                    mContext.sendBroadcast(intent);

                    Debug.d(TAG, "password is right");
                    
                    setResult(Activity.RESULT_OK);
                    mContext.finish();
                } else { // 密码错误
                    Toast.makeText(mContext, 
                            getResources().getString(R.string.popup_password_wrong_password),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the language chosen in GlobalInfo before super handles the change, then sets
        // the orientation again as in onCreate.
        newConfig.locale = GlobalInfo.mLocales[GlobalInfo.
                                               getDefaultInstance().mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        
        // 设置屏幕显示方向
        setRequestedOrientation(GlobalInfo.getDefaultInstance().
                mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
