/*
 * Popup activity that creates a user. The create button checks the form in a fixed order: name,
 * age, device id, then whether the name is already in the user database. It stops at the first
 * failure with a toast and focus on that field. Only when all checks pass does it insert the
 * record, close the helper, broadcast that the user list changed, set RESULT_OK and finish.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class PopUpNewUser extends Activity {

    private TextView mNewBtn;
    private TextView mNewCancelBtn;
    private EditText mEditTextName;
    private EditText mEditTextPassword;
    private EditText mEditTextAge;
    private EditText mEditTextEmail;
    private EditText mEditTextDeviceId;
    
    private RadioGroup mRadioGroup;

    private UserListDataBaseHelper mDb;
    
    /**
     * Kept so the anonymous listeners can finish this activity.
     */
    private PopUpNewUser mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置屏幕显示方向
        setRequestedOrientation(GlobalInfo.getDefaultInstance().
                mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // 设置窗口无标题
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Window features must be requested before setContentView, so both calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.popup_new_user);

        mNewBtn = (TextView) findViewById(R.id.popup_new_user_new_button);
        mNewCancelBtn = (TextView)findViewById(R.id.popup_new_user_new_cancel_button);
        mEditTextName = (EditText) findViewById(R.id.popup_new_user_name);
        mEditTextPassword = (EditText) findViewById(R.id.popup_new_user_password);
        mEditTextAge = (EditText) findViewById(R.id.popup_new_user_age);
        mEditTextEmail = (EditText) findViewById(R.id.popup_new_user_email);
        mEditTextDeviceId = (EditText) findViewById(R.id.popup_new_user_device_id);
        mRadioGroup = (RadioGroup) findViewById(R.id.popup_new_user_sex);
        
        // Closed only after a successful insert.
        mDb = new UserListDataBaseHelper(this);
        
        this.mContext = this;

        mNewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DataProtocol.UserItem user = new DataProtocol.UserItem();
                int id;
                
                // 名称不能为空，否则出现对话框
                user.deviceid = "";
                user.boundaddr = "";
                user.name = mEditTextName.getText().toString().trim();
                if (user.name.equals("") || user.name == null) {
                    Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.new_user_error_name),
                            Toast.LENGTH_SHORT).show();
                    mEditTextName.requestFocus();
                    // Putting the caret after the existing text lets the user edit in place.
                    mEditTextName.setSelection(mEditTextName.getText().length());
                    return;
                }
                
                user.password = mEditTextPassword.getText().toString().trim();
                
                id = mRadioGroup.getCheckedRadioButtonId();
                // Any checked id other than the male button, including none, records the user as
                // female.
                if (id == R.id.popup_new_user_radio_male) {
                    user.sex = DataProtocol.UserItem.MALE;
                } else {
                    user.sex = DataProtocol.UserItem.FEMALE;
                }
                
                if (mEditTextAge.getText().toString().trim().equals("")
                        || mEditTextAge.getText().toString() == null) {
                    Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.new_user_error_age),
                            Toast.LENGTH_SHORT).show();
                    mEditTextAge.requestFocus();
                    mEditTextAge.setSelection(mEditTextAge.getText().length());
                    return;
                }
                user.age = Integer.parseInt(mEditTextAge.getText().toString());
                
                user.email = mEditTextEmail.getText().toString().trim();
                
                user.deviceid = mEditTextDeviceId.getText().toString().trim();
                // The device id must be exactly 16 characters after trimming. It is lowercased
                // only once it passes, so the stored id is lower case.
                if (user.deviceid.equals("") 
                        || user.deviceid == null
                        || user.deviceid.length() != 16) {
                    Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.new_user_error_deviceid),
                            Toast.LENGTH_SHORT).show();
                    mEditTextDeviceId.requestFocus();
                    mEditTextDeviceId.setSelection(mEditTextDeviceId.getText().length());
                    return;
                }
                user.deviceid = user.deviceid.toLowerCase(); // 转换成小写
                
                // A positive result from find means the name is already taken; this check runs
                // last, after all fields are valid.
                if (mDb.find(user.name) > 0) {
                    // 用户名称相同出现错误, 弹出提示
                    Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.new_user_error_name_exists),
                            Toast.LENGTH_SHORT).show();
                    mEditTextName.requestFocus();
                    mEditTextName.setSelection(mEditTextName.getText().length());
                    return;
                }
                
                mDb.insert(user);
                mDb.close();
                
                // 发送广播, 告知用户列表发生改变
                Intent intent = new Intent()
                    .setAction(UserList.BROADCAST_USER_LIST_CHANGE);
                sendBroadcast(intent);
                
                setResult(Activity.RESULT_OK); // 通知调用者添加新用户成功
                
                mContext.finish();
            }
        });

        mNewCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Finishing without setResult hands RESULT_CANCELED to a caller waiting for a
                // result.
                mContext.finish();
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forces the locale chosen in GlobalInfo onto the new configuration before super applies
        // it, so the popup keeps the app's language instead of the system one. The orientation is
        // then set again from the same settings.
        newConfig.locale = GlobalInfo.mLocales[GlobalInfo.
                                               getDefaultInstance().mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        
        // 设置屏幕显示方向
        setRequestedOrientation(GlobalInfo.getDefaultInstance().
                mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
