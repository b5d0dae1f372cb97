/*
 * Shows the three Wi-Fi security modes as a list and reports the tapped one to the rest of the
 * app. onCreate sets the orientation from GlobalInfo, records the screen size for the outside-tap
 * test in onTouchEvent, and attaches WifiPskModeAdapter and WifiPskModeListClickListener to the
 * list. A tap on a row broadcasts its position with action
 * TabMoreSetWifi.BROADCAST_CHANGE_WIFI_SETTINGS and type WifiPskMode, then finishes. A tap outside
 * the window finishes without sending anything. onConfigurationChanged pins the app's chosen
 * locale and reapplies the orientation.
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

/**
 * List dialog for choosing the Wi-Fi security mode. The choice is sent as a broadcast, not as an
 * activity result.
 */
public class WifiPskModeList extends Activity {
    private static final String TAG = "WifiPskModeList";
    /**
     * Receivers of the shared settings action compare the "type" extra with this value.
     */
    public static final  String TYPE = "WifiPskMode";
    /**
     * Screen size in pixels, read once in onCreate for onTouchEvent; -1 until then.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;
    private ListView mWifiPskModeListView = null;
    private String[] mWifiPskModeArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the static GlobalInfo fields such as mDisplayInLandscape are read.
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        // Position 0 is NONE, 1 is WEP and 2 is WPA/WPA2. That position is sent as psk_mode.
        mWifiPskModeArr = new String[] {"NONE", "WEP", "WPA/WPA2"};

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.wifi_psk_mode_list);
        // The result stays canceled even after a pick, because the choice travels by broadcast.
        setResult(Activity.RESULT_CANCELED);

        mWifiPskModeListView = (ListView) findViewById(R.id.wifi_psk_mode_list);
        mWifiPskModeListView.setAdapter(new WifiPskModeAdapter(mWifiPskModeArr));
        mWifiPskModeListView
                .setOnItemClickListener(new WifiPskModeListClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // For a window centred on the screen, rawX*2 - x is the touch point shifted by the
            // window's left offset, so a value past the screen width means the touch was right of
            // the window. Example: screen 1080, window from 140 to 940; a tap at raw 1000 has x
            // 860, and 2000-860=1140 > 1080 closes; a tap at raw 500 has x 360, giving 640, and
            // stays. The same logic applies to the vertical check.
            case MotionEvent.ACTION_UP:
                // An up event outside the window closes the dialog, as in WifiIpModeList.
                if (event.getX() < 0 || event.getY() < 0
                        || event.getRawX() * 2 - event.getX() > mScreenWidth
                        || event.getRawY() * 2 - event.getY() > mScreenHeight) {
                    finish();
                }
                break;
        }
        // Consumes every touch event.
        return true;
    }

    /**
     * Builds a fresh TextView for every row and ignores convertView, so rows are never recycled.
     */
    private class WifiPskModeAdapter extends BaseAdapter {
        private String[] strArr = null;

        public WifiPskModeAdapter(String[] strArr) {
            this.strArr = strArr;
        }

        @Override
        public int getCount() {
            return strArr.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the label.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is created on each call even when convertView could be reused.
            TextView mTextView = new TextView(getApplicationContext());
            mTextView.setText(strArr[position]);
            mTextView.setTextColor(Color.DKGRAY);
            mTextView.setTextSize(18);
            mTextView.setPadding(5, 10, 5, 10);
            return mTextView;
        }

    }
    /**
     * The clicked position itself is the mode value; the label text is never sent.
     */
    private class WifiPskModeListClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Example: tapping "WEP" gives position 1, which is broadcast as psk_mode 1.
                int psk_mode = position;
                Debug.i(TAG, "psk_mode = " + psk_mode);
                Intent intent = new Intent();
                if(psk_mode > mWifiPskModeArr.length){
                    psk_mode = -1;
                }
                // Receivers identify this result by the action and type "WifiPskMode". The
                // activity closes right after sending.
                intent.setAction(TabMoreSetWifi.BROADCAST_CHANGE_WIFI_SETTINGS);
                intent.putExtra("type", TYPE);
                intent.putExtra("psk_mode", psk_mode);
                WifiPskModeList.this.sendBroadcast(intent);
                WifiPskModeList.this.finish();
            }
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mLanguageSelect is used as an index into mLocales, so it must be in range or this
        // handler throws.
        Locale[] mLocales = GlobalInfo.mLocales;
        GlobalInfo.getDefaultInstance();
        // Keeps the app's selected locale across system locale or rotation changes.
        newConfig.locale = mLocales[GlobalInfo.mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
