/*
 * Lists nearby Bluetooth LE devices found in a five-second scan and lets the user pick one. The
 * pick's name and address go into the "setting" preferences under one of two key pairs, chosen by
 * the "devscn" intent extra, and the screen then returns to MainActivity. onCreate builds the list
 * adapter over elementlist, then calls handlescanprocess, which starts a scan and posts a stop
 * five seconds later. Scan results append each newly named device to elementlist and savename; the
 * refresh button clears both and scans again. Start and stop requests pass through a single-thread
 * executor, which onDestroy shuts down after queuing a last stop.
 */
package com.nortatra.violetshield;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothSearchView extends AppCompatActivity {
    /**
     * Names already listed; a result whose name is already here is skipped, so two devices sharing
     * a name show as one row, the first one seen.
     */
    private final ArrayList<String> savename = new ArrayList<>();
    private BluetoothLeScanner btScanner;
    /**
     * Backing list of the adapter; each row map holds "blename", "bleaddr" and "blerssi", though
     * only the first two are shown.
     */
    private final ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private SimpleAdapter categorieslist;
    private ListView list_viewcate;
    private ExecutorService executor;
    /**
     * 0 picks the "ble"/"bleaddr" keys and the newblue heading; any other value picks
     * "bles"/"blesaddr" and the newblues heading.
     */
    private int devscn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scan start and stop run on this one thread, in the order they are asked for.
        executor = Executors.newSingleThreadExecutor();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Retrieve saved preferences
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        int lang = preferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        devscn = getIntent().getIntExtra("devscn", 0);
        setContentView(R.layout.activity_bluetoothsearch);

        list_viewcate = findViewById(R.id.listview);
        TextView whattopair = findViewById(R.id.whattopair);
        if (devscn == 0) {
            whattopair.setText(getResources().getString(R.string.newblue));
        } else {
            whattopair.setText(getResources().getString(R.string.newblues));
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Obtain the BLE scanner; it is null while Bluetooth is off, and no scan is then started.
        btScanner = bluetoothAdapter.getBluetoothLeScanner();

        // The adapter must exist before scanning starts, because each new scan result calls
        // categorieslist.notifyDataSetChanged().
        setupListView();

        handlescanprocess();

        FloatingActionButton fabsettingBtn = findViewById(R.id.fabsetting);
        fabsettingBtn.setOnClickListener(view -> {
            Intent exitintend = new Intent(BluetoothSearchView.this, MainActivity.class);
            startActivity(exitintend);
            finish();
        });

        ImageButton returnbtn = findViewById(R.id.refreshbtnbt);
        returnbtn.setOnClickListener(view -> {

            // Refresh: stop the running scan, empty both lists so every device can be listed
            // again, redraw the empty list, then start a fresh timed scan.
            stopScanning();
            elementlist.clear();
            savename.clear();
            categorieslist.notifyDataSetChanged();
            handlescanprocess();
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle back press: Go back to MainActivity
                Intent intent = new Intent(BluetoothSearchView.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    private void setupListView() {
        // getView is overridden to bind the two text views straight from elementlist, reusing
        // convertView when the list hands one back.
        categorieslist = new SimpleAdapter(BluetoothSearchView.this, elementlist,
                R.layout.itemlist_bluetoothsearch,
                new String[]{"blename", "bleaddr"},
                new int[]{R.id.blenamev, R.id.bleaddrv}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.itemlist_bluetoothsearch, null);
                }
                ((TextView) view.findViewById(R.id.blenamev)).setText(elementlist.get(position).get("blename"));
                ((TextView) view.findViewById(R.id.bleaddrv)).setText(elementlist.get(position).get("bleaddr"));

                return view;
            }
        };
        list_viewcate.setAdapter(categorieslist);

        // Tapping a row saves that device for the role given by devscn, shows its name in a
        // snackbar and returns to MainActivity.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            String bleaddr = elementlist.get(position).get("bleaddr");
            String blename = elementlist.get(position).get("blename");

            SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (devscn == 0) {
                editor.putString("ble", blename);
                editor.putString("bleaddr", bleaddr);
            } else {
                editor.putString("bles", blename);
                editor.putString("blesaddr", bleaddr);
            }
            // apply() writes in the background; MainActivity reads the value after the one-second
            // delay below.
            editor.apply();

            SysFunc.showSnackbar(findViewById(android.R.id.content), blename);

            // The one-second delay leaves the snackbar on screen before this activity finishes.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                Intent mainint = new Intent(BluetoothSearchView.this, MainActivity.class);
                startActivity(mainint);
                finish();
            }, 1000);
        });
    }

    private void handlescanprocess() {
        startScanning();
        // Each call scans for about five seconds; the stop is posted on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(this::stopScanning, 5000);
    }

    /**
     * Adds a row for each result that has a name not yet in savename; the redraw is posted to the
     * UI thread with runOnUiThread.
     */
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Check for permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, reading the device name needs BLUETOOTH_CONNECT;
                // without it every result is dropped.
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String deviceName = result.getDevice().getName();
            // Devices that report no name are never listed.
            if (deviceName != null) {
                if (!savename.contains(deviceName)) {
                    savename.add(deviceName);
                    HashMap<String, String> element = new HashMap<>();
                    element.put("blename", deviceName);
                    element.put("bleaddr", result.getDevice().getAddress());
                    element.put("blerssi", String.valueOf(result.getRssi()));
                    elementlist.add(element);
                    runOnUiThread(() -> categorieslist.notifyDataSetChanged());
                }
            }

        }
    };

    /**
     * Does nothing when Bluetooth was off at creation, or, on Android 12 and later, when
     * BLUETOOTH_SCAN is not granted.
     */
    public void startScanning() {
        if (btScanner == null) {
            return;
        }
        executor.execute(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            btScanner.startScan(leScanCallback);
        });
    }

    /**
     * Queued behind any pending start on the same thread, so a stop never overtakes the start it
     * follows.
     */
    public void stopScanning() {
        // After onDestroy the pool takes no more tasks; the timed stop then has nothing to do.
        if (btScanner == null || executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            btScanner.stopScan(leScanCallback);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is stopped now, before the pool closes, rather than by the timed stop.
        stopScanning();
        // shutdown() still runs the stop queued just above, but refuses later tasks.
        executor.shutdown();
    }

}
