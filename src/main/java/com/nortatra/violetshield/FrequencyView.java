/*
 * Connects to the saved BLE device through BluetoothLeService and lets the user send it a
 * frequency, either picked from a library database or typed in. statlib holds the screen state:
 * true shows the libraries from the library table (listviewcre), false shows the items of
 * currentlibid (listfreq). The return button, the back press and the top-right button move between
 * these states. A chosen frequency is sent as "F" plus a two-decimal text, or, for device names
 * starting with "VS2" or "BLE2", as a framed binary packet built by sendCommandV2 and sendByte on
 * a single-thread executor. A loading dialog stays up until two seconds after the service reports
 * a connection, and a disconnect closes the screen.
 */
package com.nortatra.violetshield;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrequencyView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Parallel lists: libid and libname share one index per library row, and freqid, freq and
     * freqname share one index per shown item.
     */
    private final ArrayList<String> libid = new ArrayList<>(), libname = new ArrayList<>(),
            freqid = new ArrayList<>(), freq = new ArrayList<>(), freqname = new ArrayList<>();
    /**
     * statlib is true while libraries are listed and false while one library's frequencies are
     * listed; isServiceBound tells onDestroy whether to unbind.
     */
    private boolean statlib = true, isServiceBound = false;
    private BluetoothLeService mBluetoothLeService;
    private ListView list_viewcate;
    private TextView freqnameshowb, freqshowb, showCurrentLibrary;
    private ImageButton toprightbtn;
    private ImageView gifshowb;
    private RelativeLayout showboard;
    private String ble, bleaddr, currentlibid;
    private int lang;
    private SysFunc.LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One thread, so frames go out in the order the frequencies were tapped.
        executor = Executors.newSingleThreadExecutor();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Retrieve saved preferences
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Defaults: "0" for the address, and "None" for the name, which matches neither "VS2" nor
        // "BLE2", so the text command is used.
        bleaddr = preferences.getString("bleaddr", "0");
        ble = preferences.getString("ble", "None").trim();

        lang = preferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_frequency);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // The dialog is shown until connected; cancelling it closes this screen.
        loadingDialog.setOnCancelListener(dialogInterface -> finish());  // Finish activity if dialog is cancelled
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> {
            if (!statlib) {
                listviewcre();
            } else {
                Intent exitintend = new Intent(FrequencyView.this, MainActivity.class);
                startActivity(exitintend);
                finish();
            }
        });
        loadingDialog.showDialog();

        // BLE Connect ///
        connectBle();

        toprightbtn = findViewById(R.id.toppanel);
        list_viewcate = findViewById(R.id.listview);
        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        showCurrentLibrary = findViewById(R.id.heading);

        toprightbtn.setOnClickListener(view -> {
            if (statlib) {
                changefreq();
            } else {
                listviewcre();
            }
        });

        listviewcre();

        // Handle back button press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!statlib) {
                    listviewcre();
                } else {
                    // Navigate back to MainActivity
                    Intent intent = new Intent(FrequencyView.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void listviewcre() {
        toprightbtn.setImageResource(R.drawable.icondial);
        statlib = true;
        showCurrentLibrary.setText(getResources().getString(R.string.freqlibrary));
        
        // Clear ArrayLists
        libid.clear();
        libname.clear();
        
        // try-with-resources closes the cursor, the database and the helper in reverse order, even
        // when the query throws.
        try (DBLibrary database = new DBLibrary(this);
             SQLiteDatabase db = database.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
            if (cursor.moveToFirst()) {
                do {
                    String idStr = cursor.getString(0);
                    // Reads column lang + 1, so lang 0 reads column 1, the first column after the
                    // id.
                    String name = cursor.getString(lang + 1);
                    libid.add(idStr);
                    libname.add(name);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        // Create adapter for ListView
        SysFunc.CustomAdapterIcon frequencycategories = new SysFunc.CustomAdapterIcon(FrequencyView.this, libname, null);
        list_viewcate.setAdapter(frequencycategories);
        list_viewcate.invalidate();

        // Tapping a library records its id and name, then switches to that library's items.
        list_viewcate.setOnItemClickListener((a, v, position, id) -> {
            currentlibid = libid.get(position);
            showCurrentLibrary.setText(libname.get(position));
            listfreq();
        });
    }

    private void listfreq() {
        toprightbtn.setImageResource(R.drawable.iconhome);
        statlib = false;
        
        // Clear ArrayLists
        freqid.clear();
        freq.clear();
        freqname.clear();

        try (DBLibrary database = new DBLibrary(this);
             SQLiteDatabase db = database.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{currentlibid})) {
            if (cursor.moveToFirst()) {
                do {
                    String idStr = cursor.getString(0);
                    // Column 0 holds the item id and column 3 its frequency as text.
                    String freqStr = cursor.getString(3);
                    freqid.add(idStr);
                    freq.add(freqStr);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        for (int i = 0; i < freqid.size(); i++) {
            // An item with no name in this language is left out of all three lists, so a click
            // position indexes the same item in each.
            String freqnames = SysFunc.getfreqname(this, lang, freqid.get(i));
            if (freqnames != null) {
                freqname.add(freqnames);
            } else {
                // After removing index i, the decrement makes the loop test index i again, which
                // now holds the next item; for example, dropping i = 2 sets i to 1, and the loop
                // step brings it back to 2.
                freqid.remove(i);
                freq.remove(i--);
            }
        }

        // Create adapter for ListView
        SysFunc.CustomAdapterIcon frequencyadpt = new SysFunc.CustomAdapterIcon(FrequencyView.this, freqname, freq);
        list_viewcate.setAdapter(frequencyadpt);
        list_viewcate.invalidate();

        list_viewcate.setOnItemClickListener((a, v, position, id) -> {

            //clear all the previous selection, just leave the new selection please
            SysFunc.CustomAdapterIcon adapter = (SysFunc.CustomAdapterIcon) list_viewcate.getAdapter();
            // Marks only the tapped row as selected in the adapter.
            adapter.setSelectedPosition(position);

            String valfreq = freq.get(position);
            String freqnames = freqname.get(position);
            try {
                // A value that does not parse is caught below, and a toast is shown instead of
                // sending.
                double valfreqs = Double.parseDouble(valfreq);
                if (ble.startsWith("VS2") || ble.startsWith("BLE2")) {
                    sendCommandV2(valfreqs);
                } else {
                    // Locale.US keeps the dot decimal separator the device reads, whatever the
                    // phone's locale.
                    String strtowrite = "F" + String.format(Locale.US, "%.2f", valfreqs);
                    // For example 7.83 is sent as the bytes of "F7.83".
                    mBluetoothLeService.write(strtowrite.getBytes());
                }
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(freqnames);
                // Shows the stored text as it is, not the formatted value that was sent.
                freqshowb.setText(valfreq + " Hz");
                Glide.with(FrequencyView.this).asGif().load(R.drawable.bgon).into(gifshowb);
            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + valfreq, e);
                Toast.makeText(v.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });

        // Long press shows the item's description in a centred focusable popup; returning false
        // leaves the long press unconsumed.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            String freqid_s = freqid.get(position);
            String descriptionpop = SysFunc.getFreqDescription(this, lang, freqid_s);
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));

                int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                boolean focusable = true;
                final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                TextView heading = popupView.findViewById(R.id.heading);
                heading.setText(freqname.get(position));

                TextView description = popupView.findViewById(R.id.descriptiontxt);
                description.setText(descriptionpop);

                Button closePopupBtn = popupView.findViewById(R.id.btn_close_popup);
                closePopupBtn.setOnClickListener((a) -> popupWindow.dismiss());

            } catch (Exception ignored) {

            }
            return false;
        });
    }

    // MARK: - User Frequency
    private void changefreq() {
        // Asks for a custom frequency, checks it, rounds it and sends it the same way as a library
        // item.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        final EditText input = new EditText(this);
        input.setHint("1.00 - 25000000.00 Hz");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.requestFocus();
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialogInterface, i) -> {
            String inputfreq = input.getText().toString().trim();
            if (inputfreq.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                return;
            }

            // A comma becomes a dot, then the text must be 1 to 8 digits with an optional
            // fraction, so signs, exponents and a leading dot are rejected.
            inputfreq = inputfreq.replace(',', '.');

            // if decimal input rule please
            if (!inputfreq.matches("^\\d{1,8}(\\.\\d+)?$")) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            try {
                // Rounded half-up to two decimals before the range check, so "7.835" becomes 7.84
                // and "0.995" becomes 1.00, which passes.
                BigDecimal floatValue = new BigDecimal(inputfreq).setScale(2, RoundingMode.HALF_UP);

                if (floatValue.compareTo(new BigDecimal("1")) >= 0 && floatValue.compareTo(new BigDecimal("25000000")) <= 0) {
                    // toPlainString keeps both decimals and avoids exponent form, so 25000000 is
                    // sent as "F25000000.00".
                    String valfreq = floatValue.toPlainString();
                    if (ble.startsWith("VS2") || ble.startsWith("BLE2")) {
                        sendCommandV2(Double.parseDouble(valfreq));
                    } else {
                        String strtowrite = "F" + valfreq;
                        mBluetoothLeService.write(strtowrite.getBytes());
                    }
                    showboard.setVisibility(View.VISIBLE);
                    freqnameshowb.setText(getResources().getString(R.string.cusfreq));
                    freqshowb.setText(valfreq + " Hz");
                    Glide.with(this)
                            .asGif()
                            .load(R.drawable.bgon)
                            .into(gifshowb);
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                }
            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialogInterface, i) -> dialogInterface.dismiss());

        builder.show();
    }

    /**
     * Encodes the frequency in hundredths of a hertz; 7.83 becomes 783, which is 0x30F, giving the
     * payload 00 00 0F 03 00 00 00 00 00 00.
     */
    private void sendCommandV2(double freq) {
        executor.execute(() -> {

            long freqHz100 = Math.round(freq * 100);

            byte[] payload = new byte[10];
            // The first two payload bytes are zero; bytes 2 to 9 hold the value, least significant
            // byte first.
            payload[0] = 0x00;
            payload[1] = 0x00;

            // Little-endian uint64
            for (int i = 0; i < 8; i++) {
                payload[2 + i] = (byte) (freqHz100 >> (8 * i));
            }

            try {
                // Wraps the payload with command 0x00; the callback only logs the result, and a
                // thrown error is logged below.
                sendByte((byte) 0x00, payload, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }

    /**
     * Builds the frame AA 55, command, payload size as two big-endian bytes, payload, then an XOR
     * checksum. For the 7.83 payload the size bytes are 00 0A and the checksum is 0x0A ^ 0x0F ^
     * 0x03 = 0x06, giving 16 bytes: AA 55 00 00 0A 00 00 0F 03 00 00 00 00 00 00 06.
     */
    private void sendByte(byte command, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {

        int size = payload.length;

        byte sizeHigh = (byte) ((size >> 8) & 0xFF);
        byte sizeLow = (byte) (size & 0xFF);

        // Checksum = command ^ sizeHigh ^ sizeLow ^ payload[...]
        byte checksum = command;
        checksum ^= sizeHigh;
        checksum ^= sizeLow;

        for (byte b : payload) {
            checksum ^= b;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // write(int) keeps only the low 8 bits, so 0xAA and 0x55 go out as single bytes.
        out.write(0xAA);
        out.write(0x55);
        out.write(command);
        out.write(sizeHigh);
        out.write(sizeLow);
        out.write(payload);
        out.write(checksum);

        byte[] frame = out.toByteArray();

        // Logs the frame as space-separated two-digit hex bytes.
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            sb.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex",sb.toString());
        mBluetoothLeService.writeChunked(frame, callback);
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service reports Bluetooth not ready, the screen closes before any connect
            // attempt.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(FrequencyView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect, so onConnected and onDisconnected reach
            // this activity.
            mBluetoothLeService.setBleCallback(FrequencyView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onConnected() {
        // Dismissal waits two seconds after the connection is reported; the null check guards
        // against a missing dialog.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // Any reported disconnect ends this screen.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDataAvailable(byte[] data) {

    }

    private void connectBle() {
        Intent intentservice = new Intent(this, BluetoothLeService.class);
        bindService(intentservice, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, so onDestroy unbinds even if the service never
        // connected.
        isServiceBound = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds, then detaches this activity from the service so no callback reaches it after it
        // is destroyed.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // Frames already queued still run; later sendCommandV2 calls are refused.
        executor.shutdown();
    }
}
