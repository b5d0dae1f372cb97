/*
 * An activity that lists two Wi-Fi IP modes, DHCP and static, and reports the choice by broadcast
 * instead of by activity result. Picking a row sends TabMoreSetWifi.BROADCAST_CHANGE_WIFI_SETTINGS
 * with type "WifiIpMode" and the row index as ip_mode, then finishes. Releasing a touch outside
 * the window also finishes it. Orientation and locale follow GlobalInfo settings both on create
 * and on configuration changes.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class WifiIpModeList extends Activity {
    private static final String TAG = "WifiIpModeList";
    public static final  String TYPE = "WifiIpMode";
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;
    private ListView mWifiIpModeListView = null;
    private String[] mWifiIpModeArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Display display = getWindowManager().getDefaultDisplay();
        // The screen size in pixels is kept for the outside-touch test in onTouchEvent.
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        // The order of this array sets ip_mode: position 0 is DHCP and position 1 is the static
        // mode.
        mWifiIpModeArr = new String[] {"DHCP", getResources().getString(R.string.more_set_wifi_ip_mode_static)};

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.wifi_ip_mode_list);
        // The result stays canceled, because the choice is delivered by broadcast.
        setResult(Activity.RESULT_CANCELED);

        mWifiIpModeListView = (ListView) findViewById(R.id.wifi_ip_mode_list);
        mWifiIpModeListView.setAdapter(new WifiIpModeAdapter(mWifiIpModeArr));
        mWifiIpModeListView
                .setOnItemClickListener(new WifiIpModeListClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // For a window centered with equal margins, rawX - getX is the left margin, so
                // rawX*2 - getX past the screen width means the release was to the right of the
                // window. The same reasoning applies vertically, and negative local coordinates
                // catch releases to the left or above.
                if (event.getX() < 0 || event.getY() < 0
                        || event.getRawX() * 2 - event.getX() > mScreenWidth
                        || event.getRawY() * 2 - event.getY() > mScreenHeight) {
                    finish();
                }
                break;
        }
        // Returns true for every event, so all touches reaching the activity are consumed.
        return true;
    }

    private class WifiIpModeAdapter extends BaseAdapter {
        private String[] strArr = null;

        public WifiIpModeAdapter(String[] strArr) {
            this.strArr = strArr;
        }

        @Override
        public int getCount() {
            return strArr.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the label string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh TextView on every call instead of reusing convertView.
            TextView mTextView = new TextView(getApplicationContext());
            mTextView.setText(strArr[position]);
            mTextView.setTextColor(Color.DKGRAY);
            mTextView.setTextSize(18);
            mTextView.setPadding(5, 10, 5, 10);
            return mTextView;
        }

    }
    private class WifiIpModeListClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row position is the mode, 0 for DHCP and 1 for static.
                int ip_mode = position;
                Debug.i(TAG, "ip_mode = " + ip_mode);
                Intent intent = new Intent();
                if(ip_mode > mWifiIpModeArr.length){
                    ip_mode = -1;
                }
                intent.setAction(TabMoreSetWifi.BROADCAST_CHANGE_WIFI_SETTINGS);
                // The receiver recognises the setting by "type" and reads the chosen mode from
                // "ip_mode".
                intent.putExtra("type", TYPE);
                intent.putExtra("ip_mode", ip_mode);
                WifiIpModeList.this.sendBroadcast(intent);
                WifiIpModeList.this.finish();
            }
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Locale[] mLocales = GlobalInfo.mLocales;
        GlobalInfo.getDefaultInstance();
        // The locale chosen in GlobalInfo replaces the incoming one before the super call, so the
        // app language stays as selected even when the system locale changes.
        newConfig.locale = mLocales[GlobalInfo.mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
