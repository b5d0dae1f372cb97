/*
 * Activity that lets the user pick a Bluetooth device and returns its address to the caller.
 * onCreate fills the bonded list at once and registers mReceiver. The scan button runs
 * doDiscovery, and the resulting found and finished broadcasts fill the second list and reset the
 * title. A row click parses the address from the row text, sets RESULT_OK and finishes; onDestroy
 * stops any scan and unregisters the receiver registered in onCreate.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Set;

/**
 * List dialog for choosing the monitor: the bonded devices, plus the devices a scan finds. The
 * chosen address is returned as the activity result under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    private static final String TAG = "DeviceListActivity";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter mBtAdapter = null;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter = null;
    private ArrayAdapter<String> mNewDevicesArrayAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation comes from GlobalInfo's shared setting, read after getDefaultInstance;
        // onConfigurationChanged repeats the same steps.
        GlobalInfo.getDefaultInstance();
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        // Back, or any exit without a pick, leaves the result canceled.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
            }
        });

        // Both lists share one row layout and one click listener; the rows hold plain text, so the
        // address can only be recovered from that text.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Each row is "name\naddress", so the address is always the last 17 characters.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // A null or empty bonded set shows a single none_paired row, which the click listener
        // ignores because it has no newline.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            mPairedDevicesArrayAdapter.add(getResources().getString(R.string.none_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is an adapter-wide operation, so it is cancelled here rather than left running
        // after the activity closes.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    /**
     * Starts a new scan. Found devices are added by mReceiver until the scan finishes.
     */
    private void doDiscovery() {
        Debug.d(TAG, "doDiscovery()");
        // The spinner and the scanning title stay on until mReceiver sees
        // ACTION_DISCOVERY_FINISHED.
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // Earlier results and any none_found row are cleared, so each scan lists only what it
        // finds.
        mNewDevicesArrayAdapter.clear();

        // Cancelled first, so pressing scan during a scan restarts it instead of leaving the old
        // scan to finish.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String info = ((TextView) view).getText().toString();
            // The none_paired and none_found rows have no address line.
            if (info.indexOf('\n') < 0) {
                return;
            }
            // Discovery is costly and slows the connection that follows, so it stops first.
            mBtAdapter.cancelDiscovery();
            // A Bluetooth address is six two-digit hex pairs joined by five colons, which is 17
            // characters, so the substring drops the name and the newline.
            String address = info.substring(info.length() - 17);
            Debug.i(TAG, "address = " + address);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            // RESULT_OK with the address replaces the RESULT_CANCELED set in onCreate, and finish
            // then returns it to the caller.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A device with no name is listed with "null" as its first line, because string
                // concatenation turns a null name into that text.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already in the paired list.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // none_found is added only after a scan ends with nothing found, so it never sits
                // beside found devices.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getResources().getString(R.string.none_found));
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale array is read before getDefaultInstance and then indexed by mLanguageSelect,
        // so that index must stay within the array.
        Locale[] mLocales = GlobalInfo.mLocales;
        GlobalInfo.getDefaultInstance();
        // Keeps the app's selected locale across system locale or rotation changes.
        newConfig.locale = mLocales[GlobalInfo.mLanguageSelect];
        super.onConfigurationChanged(newConfig);
        GlobalInfo.getDefaultInstance();
        // The orientation is requested again so that a rotation does not override the app's fixed
        // landscape or portrait choice.
        setRequestedOrientation(GlobalInfo.mDisplayInLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
