/*
 * Activity that shows the phone's Wi-Fi networks and broadcasts the one the user chooses. onCreate
 * registers mReceiver, turns Wi-Fi on if needed and starts a scan. Each
 * SCAN_RESULTS_AVAILABLE_ACTION rebuilds the SSID rows in mReceiver, keeping mWifiList aligned row
 * for row with the adapter. A row click looks up the matching ScanResult, works out its security
 * mode and sends the SSID and mode under TabMoreSetWifi's action before finishing.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List dialog for choosing a Wi-Fi network. The monitor cannot scan, so the list is the phone's
 * own Wi-Fi scan. The choice is sent as a broadcast, not as an activity result.
 */
public class WifiListActivity extends Activity {
    private static final String TAG = "WifiListActivity";
    /**
     * Value of the "type" extra that marks broadcasts sent by this activity.
     */
    public static final  String TYPE = "WifiList";
    private WifiManager mWifiManager = null;
    private ArrayAdapter<String> mWifiArrayAdapter = null;
    /**
     * One scan result per SSID row, in row order. A trailing none_new_wifi row has no entry.
     */
    private List<ScanResult> mWifiList = new ArrayList<ScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.wifi_list);
        // The result stays canceled even after a pick, because the choice travels by broadcast.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.wifi_button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doScan();
            }
        });

        mWifiArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView wifiListView = (ListView) findViewById(R.id.new_wifi_list);
        wifiListView.setAdapter(mWifiArrayAdapter);
        wifiListView.setOnItemClickListener(mWifiClickListener);

        // Registered before any early finish, because onDestroy always unregisters it.
        registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // If setWifiEnabled returns false, the activity shows an error toast and ends; if it
        // succeeds, the scan starts right away.
        if (!mWifiManager.isWifiEnabled()) {
            if (mWifiManager.setWifiEnabled(true)) {
                Toast.makeText(this, getResources().getString(R.string.more_set_wifi_starting), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.open_wifi_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        doScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Starts a phone Wi-Fi scan. The list is refilled by mReceiver when the results arrive.
     */
    private void doScan() {
        Debug.d(TAG, "doScan()");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.more_set_wifi_scanning);
        // Results arrive asynchronously through SCAN_RESULTS_AVAILABLE_ACTION, which the system
        // also sends for scans started elsewhere, so the list can refresh without a button press.
        mWifiManager.startScan();
    }

    /**
     * 2 for WPA/WPA2, 1 for WEP and 0 for an open network, the positions of WifiPskModeList.
     */
    private static int getPskMode(ScanResult result) {
        // capabilities is the scan result's security text, for example "[WPA2-PSK-CCMP][ESS]",
        // which returns 2 because "WPA" also matches WPA2.
        String cap = result.capabilities;
        if (cap == null) {
            return 0;
        }
        // WPA is checked before WEP, so a network that lists both counts as WPA.
        if (cap.contains("WPA")) {
            return 2;
        }
        if (cap.contains("WEP")) {
            return 1;
        }
        return 0;
    }

    private AdapterView.OnItemClickListener mWifiClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The none_new_wifi row has no scan result.
            if (position >= mWifiList.size()) {
                return;
            }
            // Rows and mWifiList grow together in mReceiver, so a position below the list's size
            // is the matching scan result.
            ScanResult result = mWifiList.get(position);
            int psk_mode = getPskMode(result);
            Debug.i(TAG, "ssid = " + result.SSID + " psk_mode = " + psk_mode);
            Intent intent = new Intent();
            // Receivers identify this result by the action and type "WifiList". The activity
            // closes right after sending.
            intent.setAction(TabMoreSetWifi.BROADCAST_CHANGE_WIFI_SETTINGS);
            // The extras are keyed "type", "ssid" and "psk_mode", and receivers must read the same
            // strings.
            intent.putExtra("type", TYPE);
            intent.putExtra("ssid", result.SSID);
            intent.putExtra("psk_mode", psk_mode);
            WifiListActivity.this.sendBroadcast(intent);
            WifiListActivity.this.finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Both lists are emptied together so their indexes stay aligned for the click
                // listener.
                mWifiList.clear();
                mWifiArrayAdapter.clear();
                List<ScanResult> results = mWifiManager.getScanResults();
                if (results != null) {
                    // Hidden networks (empty SSID) are skipped, and each SSID is listed once.
                    for (ScanResult result : results) {
                        // getPosition compares the SSID with the existing rows, so when several
                        // access points share a name only the first result is kept, with its
                        // capabilities.
                        if (result.SSID == null || result.SSID.length() == 0
                                || mWifiArrayAdapter.getPosition(result.SSID) >= 0) {
                            continue;
                        }
                        mWifiList.add(result);
                        mWifiArrayAdapter.add(result.SSID);
                    }
                }
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_wifi);
                // none_new_wifi is added after the loop, past mWifiList's size, so clicks on it
                // are ignored.
                if (mWifiList.size() == 0) {
                    mWifiArrayAdapter.add(getResources().getString(R.string.none_new_wifi));
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale array is read before getDefaultInstance and indexed by mLanguageSelect, which
        // must stay within it.
        Locale[] mLocales = GlobalInfo.mLocales;
        GlobalInfo.getDefaultInstance();
        // Keeps the app's selected locale across system locale or rotation changes.
        newConfig.locale = mLocales[GlobalInfo.mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        GlobalInfo.getDefaultInstance();
        // Requested again so that a rotation keeps the app's chosen orientation.
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
