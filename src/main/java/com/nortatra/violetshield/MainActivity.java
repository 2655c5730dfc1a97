/*
 * Home screen activity that reads saved settings, builds a grid of basic programs from a local
 * database and sends taps to other screens. onCreate reads the stored device names and the
 * language index first. The grid labels, the descriptions and the library list all pick their text
 * column from that index. Each action that needs the main device checks ble; while it is still the
 * "0" placeholder, the action closes this screen and opens the device search with devscn 0. The
 * settings, language, scan-option and library menus are AlertDialogs built with the same custom
 * title. A chosen language is saved, and after a short delay the app restarts from the splash
 * screen.
 */
package com.nortatra.violetshield;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Saved names of the main device and the scan device. The value "0" means none is stored, and
     * every tap handler tests for it before it opens a device screen.
     */
    private String ble, blescn;
    private SharedPreferences prefs;
    /**
     * Language index stored by langpopup, 0 to 10. It selects which localized column
     * basicprogramv, showBasicDescription and popupLibrary read.
     */
    private int lang;
    /**
     * Parallel lists filled by basicprogramv, one entry per basicname row. Position i of each list
     * holds the id, drawable name and localized label of the same program, and setupGrid relies on
     * that alignment.
     */
    private final ArrayList<String> basicid = new ArrayList<>();
    private final ArrayList<String> basicicon = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();
    /**
     * Ids and localized names from the library table, rebuilt on every popupLibrary call. The
     * dialog's click index reads both lists at the same position.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Get app setting
        prefs = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // Both device keys default to "0", so a fresh install shows the no-device text and sends
        // taps to the search screen.
        ble = prefs.getString("ble", "0");
        blescn = prefs.getString("bles", "0");
        lang = prefs.getInt("lang", 0);
        // SysFunc.setLang receives lang before setContentView inflates the layout. The same lang
        // value is read later by the database lookups.
        SysFunc.setLang(this,lang);
        setContentView(R.layout.activity_main);
        // Find ble device
        TextView txt = findViewById(R.id.bledevice);
        if (ble.equals("0")){
            txt.setText(getResources().getString(R.string.nodevice));
        } else {
            txt.setText(ble);
        }
        txt = findViewById(R.id.bledevices);
        if (blescn.equals("0")){
            txt.setText(getResources().getString(R.string.nodevice));
        } else {
            txt.setText(blescn);
        }
        // button shop
        FloatingActionButton btn = findViewById(R.id.btncart);
        btn.setOnClickListener(v -> {
            Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/"));
            startActivity(https);
        });
        // Button setting
        btn = findViewById(R.id.fab);
        btn.setOnClickListener(v -> settingpop());
        // Load basic programs
        basicprogramv();
        setupGrid();
        LinearLayout layout = findViewById(R.id.freqBtn);
        layout.setOnClickListener(v -> {
            // finish() closes this screen before the search screen starts, so it is not left on
            // the back stack. The search screen gets devscn 0, the main device slot.
            if ("0".equals(ble)){
                finish();
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn",0);
                startActivity(intent);
            } else {
                finish();
                // With a main device saved, the frequency screen replaces this one.
                Intent intent = new Intent(this,FrequencyView.class);
                startActivity(intent);
            }
        });
        layout = findViewById(R.id.presetView);
        layout.setOnClickListener(v -> {
            Intent intent = new Intent(this, PresetView.class);
            startActivity(intent);
        });
        ImageView img = findViewById(R.id.scanIcon);
        // The icon mirrors the scan-device state: one drawable while blescn is still "0", another
        // once a scan device is saved.
        if (blescn.equals("0")){
            img.setImageResource(R.drawable.iconscang);
        } else {
            img.setImageResource(R.drawable.iconscan);
        }
        layout = findViewById(R.id.scanView);
        layout.setOnClickListener(v -> {
            // The scan device uses its own preference, blescn. A missing scan device leads to the
            // search screen for the scanner slot, devscn 1.
            if ("0".equals(blescn)){
                finish();
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn",1);
                startActivity(intent);
            } else {
                // With a scan device saved, this screen stays open and the scan menu appears as a
                // dialog over it.
                scanOption();
            }
        });
        layout = findViewById(R.id.audioView);
        layout.setOnClickListener(v -> {
            // Audio upload depends on the main device, not the scan device, so it checks ble.
            if ("0".equals(ble)){
                finish();
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn",0);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, UploadAudioView.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and still passes the event to the superclass, whose result
        // is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the library database, reads every basicname row and appends to the three parallel
     * lists. Column 0 is the id and column 1 the drawable name. On any exception the error is
     * logged and the lists keep whatever rows were already added, so the grid may show fewer items
     * or none.
     */
    private void basicprogramv(){
        try {
            DBLibrary dbLibrary = new DBLibrary(this);
            // try-with-resources closes the database and the cursor. The finally block closes the
            // helper even when the query throws.
            try (SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
                // Query to retrieve data from the "basicname" table
                try (Cursor cursor = db.rawQuery("SELECT * FROM basicname", null)) {
                    // Iterate through the results and add them to the lists
                    if (cursor.moveToFirst()) {
                        // moveToFirst returns false on an empty table, so the do-while body is
                        // skipped and no items are added.
                        do {
                            basicid.add(cursor.getString(0));
                            basicicon.add(cursor.getString(1));
                            // The lang value is the position picked in langpopup, and each case
                            // selects the name column for that language, so lang n reads column
                            // n+2. Default covers 0 and any unknown value with column 2.
                            switch (lang) {
                                case 1:
                                    basicname.add(cursor.getString(3));
                                    break;
                                case 2:
                                    basicname.add(cursor.getString(4));
                                    break;
                                case 3:
                                    basicname.add(cursor.getString(5));
                                    break;
                                case 4:
                                    basicname.add(cursor.getString(6));
                                    break;
                                case 5:
                                    basicname.add(cursor.getString(7));
                                    break;
                                case 6:
                                    basicname.add(cursor.getString(8));
                                    break;
                                case 7:
                                    basicname.add(cursor.getString(9));
                                    break;
                                case 8:
                                    basicname.add(cursor.getString(10));
                                    break;
                                case 9:
                                    basicname.add(cursor.getString(11));
                                    break;
                                case 10:
                                    basicname.add(cursor.getString(12));
                                    break;
                                default:
                                    basicname.add(cursor.getString(2));
                                    break;
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                dbLibrary.close();
            }
        } catch (Exception e) {
            Log.e("DatabaseError", "Error reading from database: " + e.getMessage());
        }
    }


    /**
     * Inflates one item_grid view per program and adds it to the grid. The icon and label come
     * from the same index of the parallel lists, so their sizes must match basicid.
     */
    private void setupGrid() {
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        int size = basicid.size();
        for (int i = 0; i < size; i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_grid, gridLayout, false);

            ImageView icon = itemView.findViewById(R.id.icon);
            TextView name = itemView.findViewById(R.id.name);

            // Set dynamic values
            String iconName = basicicon.get(i);
            // A final copy of i lets the click lambda capture this item's position; the loop
            // variable itself cannot be captured.
            int idx = i;
            // The icon is looked up by drawable name at run time, and getIdentifier returns 0 when
            // no drawable has that name.
            icon.setImageResource(getResources().getIdentifier(iconName,"drawable",getPackageName()));
            name.setText(basicname.get(i));
            // Set item click event
            itemView.setOnClickListener(v -> {
                // ble is read when the item is clicked, not when the grid is built. It is only set
                // in onCreate, so the value is the one loaded then.
                if ("0".equals(ble)){
                    finish();
                    Intent intent = new Intent(this, BluetoothSearchView.class);
                    intent.putExtra("devscn",0);
                    startActivity(intent);
                } else {
                    // The stored id must parse as a decimal integer, otherwise parseInt throws
                    // NumberFormatException on the click.
                    showBasicDescription(Integer.parseInt(basicid.get(idx)));
                }
            });

            // Layout parameters: equal-weight columns
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 lets the grid split the row width evenly among columns
            // instead of sizing each item to its content.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            // These margins are raw pixels, not dp, so the gap looks smaller on dense screens.
            params.setMargins(16, 16, 16, 16);
            gridLayout.addView(itemView, params);
        }
    }

    /**
     * Looks up the localized description of one basic program and shows it in a centered popup.
     * The popup's upload button opens UploadBasicPresetView with the same libid. Database and view
     * errors are swallowed, and a missing row leaves the description as the empty string.
     */
    private void showBasicDescription(int libid){
        String description = "";
        // Get description
        try {
            DBLibrary dbLibrary = new DBLibrary(this);
            // The des_id match uses LIKE with no wildcard, so it only matches a des_id equal to
            // the digits of libid; for example 3 matches "3" but not "13".
            try (SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
                // Query to retrieve data from the "basicdes" table
                try (Cursor cursor = db.rawQuery("SELECT * FROM basicdes WHERE des_id LIKE ?",
                        new String[]{String.valueOf(libid)})) {
                    // Keep the description of the last matching row
                    while (cursor.moveToNext()) {
                        description = cursor.getString(0);
                        // The description column is lang plus one; for example lang 4 reads column
                        // 5. Both 0 and unknown values fall to column 1. Each case replaces the
                        // column 0 value read just above.
                        switch (lang){
                            case 1:
                                description = cursor.getString(2);
                                break;
                            case 2:
                                description = cursor.getString(3);
                                break;
                            case 3:
                                description = cursor.getString(4);
                                break;
                            case 4:
                                description = cursor.getString(5);
                                break;
                            case 5:
                                description = cursor.getString(6);
                                break;
                            case 6:
                                description = cursor.getString(7);
                                break;
                            case 7:
                                description = cursor.getString(8);
                                break;
                            case 8:
                                description = cursor.getString(9);
                                break;
                            case 9:
                                description = cursor.getString(10);
                                break;
                            case 10:
                                description = cursor.getString(11);
                                break;
                            default:
                                description = cursor.getString(1);
                                break;
                        }
                    }
                }
            } finally {
                dbLibrary.close();
            }
        } catch (Exception ignored) {}
        // Load popup
        View popupView;
        try {
            // Inflate the popup layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.item_dialogdescription, findViewById(R.id.popup_desitem));
            // For example, with heightPixels 2000 and density 2.0 the popup height is 2000 - 2.0 *
            // 50 * 2 = 1800 pixels.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Leave 50dp above and below the popup
            int desiredHeight = displayMetrics.heightPixels - (int) (displayMetrics.density * 50 * 2);
            // Create the PopupWindow
            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    desiredHeight,
                    true // set focusable true to allow touch outside to dismiss
            );

            // Show the popup
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView textView = popupView.findViewById(R.id.descriptiontxt);
            // If the lookup threw or found no row, this shows an empty text.
            textView.setText(description);
            // Find and set up the upload button in the popup
            Button uploadButton = popupView.findViewById(R.id.btn_upload_popup);
            uploadButton.setOnClickListener(v -> {
                popupWindow.dismiss();
                Intent intent = new Intent(this, UploadBasicPresetView.class);
                // The program id travels as an int extra under the key libid.
                intent.putExtra("libid",libid);
                startActivity(intent);
            });
            //set up the close button in the popup 'X'
            Button closeButton = popupView.findViewById(R.id.btn_close_popup);
            closeButton.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception ignored) {}
    }

    /**
     * Settings menu with three items: the first two pick a device slot to search for, and the
     * third opens the language list.
     */
    private void settingpop(){
        CharSequence[] items = {
                getResources().getString(R.string.newblue),
                getResources().getString(R.string.newblues),
                getResources().getString(R.string.lang)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.setting));
        titleView.setPadding(20, 30, 20, 30); // Set padding
        titleView.setTextSize(20);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Set an icon next to the title
        Drawable img = ContextCompat.getDrawable(this, R.drawable.iconapp);
        // The cast requires iconapp to resolve to a BitmapDrawable. Its bitmap is scaled to 50 by
        // 50 pixels for the title icon.
        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set a background color
        titleView.setBackgroundColor(Color.parseColor("#E619191F"));
        // Set the custom title view
        builder.setCustomTitle(titleView);
        // Set up the adapter
        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, android.R.layout.simple_list_item_1, items);

        builder.setAdapter(adapter, (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            dialog.dismiss();
            // Indices 0 and 1 pass straight through as devscn, matching the 0 main and 1 scanner
            // values used in onCreate. This screen is finished first, like the other search paths.
            if (which < 2){
                finish();
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn", which);
                startActivity(intent);
            } else {
                langpopup();
            }
        });

        // Create the AlertDialog object and show it
        builder.show();
    }

    /**
     * Language picker with eleven entries. The chosen position, 0 to 10, is stored as lang, which
     * matches the cases of the column switches in the database readers.
     */
    private void langpopup(){
        CharSequence[] items = {
                getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim),
                getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),
                getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french),
                getResources().getString(R.string.german),
                getResources().getString(R.string.dutch),
                getResources().getString(R.string.arbics),
                getResources().getString(R.string.thai)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.lang));
        titleView.setPadding(20, 30, 20, 30); // Set padding
        titleView.setTextSize(20);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Set an icon next to the title
        Drawable img = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set a background color
        titleView.setBackgroundColor(Color.parseColor("#E619191F"));
        // Set the custom title view
        builder.setCustomTitle(titleView);
        // Set up the adapter
        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, android.R.layout.simple_list_item_1, items);

        builder.setAdapter(adapter, (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once.
            editor.putInt("lang", which);
            editor.apply();
            Handler handler = new Handler(Looper.getMainLooper());
            // After 500 ms this screen closes and the splash screen starts, so the app comes back
            // up with the new lang value. Without the restart, lists already built here would keep
            // the old language.
            handler.postDelayed(() -> {
                finish();
                Intent intent = new Intent(this, SplashScreen.class);
                startActivity(intent);
            }, 500);
        });

        // Create the AlertDialog object and show it
        builder.show();
    }

    /**
     * Scan menu, reached only once a scan device is saved. Item 0 opens ScanView with func 0, and
     * item 1 shows the library list.
     */
    private void scanOption(){
        CharSequence[] items = {
                getResources().getString(R.string.smartscn),
                getResources().getString(R.string.freqlibrary)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.scnoption));
        titleView.setPadding(20, 30, 20, 30); // Set padding
        titleView.setTextSize(20);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Set an icon next to the title
        Drawable img = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set a background color
        titleView.setBackgroundColor(Color.parseColor("#E619191F"));
        // Set the custom title view
        builder.setCustomTitle(titleView);
        // Set up the adapter
        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, android.R.layout.simple_list_item_1, items);

        builder.setAdapter(adapter, (dialog, which) -> {
            // The 'which' argument contains the index position of the selected item
            dialog.dismiss();
            if (which == 0){
                Intent intent = new Intent(this, ScanView.class);
                intent.putExtra("func", 0);
                startActivity(intent);
            } else if (which == 1) {
                popupLibrary();
            }
        });

        // Create the AlertDialog object and show it
        builder.show();
    }

    /**
     * Rebuilds the library id and name lists from the library table, then shows the names as a
     * dialog. The clicked entry opens ScanView with its id, its name and a one-element list
     * holding that id.
     */
    private void popupLibrary(){
        // Clearing first keeps ids and names aligned with the fresh rows when the menu is opened
        // more than once.
        libidlist.clear();
        libnamelist.clear();
        try {
            DBLibrary dbLibrary = new DBLibrary(this);
            try (SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
                // Query to retrieve data from the "library" table
                try (Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
                    // Iterate through the results and add them to the lists
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(0);
                            String name;
                            // The name column is lang plus one, and 0 or any unknown value reads
                            // column 1, the same mapping as showBasicDescription.
                            switch (lang){
                                case 1:
                                    name = cursor.getString(2);
                                    break;
                                case 2:
                                    name = cursor.getString(3);
                                    break;
                                case 3:
                                    name = cursor.getString(4);
                                    break;
                                case 4:
                                    name = cursor.getString(5);
                                    break;
                                case 5:
                                    name = cursor.getString(6);
                                    break;
                                case 6:
                                    name = cursor.getString(7);
                                    break;
                                case 7:
                                    name = cursor.getString(8);
                                    break;
                                case 8:
                                    name = cursor.getString(9);
                                    break;
                                case 9:
                                    name = cursor.getString(10);
                                    break;
                                case 10:
                                    name = cursor.getString(11);
                                    break;
                                default:
                                    name = cursor.getString(1);
                                    break;
                            }
                            libidlist.add(id);
                            libnamelist.add(name);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                dbLibrary.close();
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        // If the query failed or the table is empty, the dialog still opens, with no items.
        CharSequence[] items = libnamelist.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(R.string.scnoption));
        titleView.setPadding(20, 30, 20, 30); // Set padding
        titleView.setTextSize(20);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // Set an icon next to the title
        Drawable img = ContextCompat.getDrawable(this, R.drawable.iconapp);
        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
        Drawable ic = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Set a background color
        titleView.setBackgroundColor(Color.parseColor("#E619191F"));
        // Set the custom title view
        builder.setCustomTitle(titleView);
        // Set up the adapter
        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, android.R.layout.simple_list_item_1, items);
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(this, ScanView.class);
            // Example: which 2 sends the id at index 2 as func, the name at index 2 as
            // libnameshow, and a listscan holding only that id, since subList(2, 3) has one
            // element. The sublist is copied into a new ArrayList because putStringArrayListExtra
            // takes an ArrayList.
            intent.putExtra("func", Integer.parseInt(libidlist.get(which)));
            intent.putExtra("libnameshow", libnamelist.get(which));
            intent.putStringArrayListExtra("listscan", new ArrayList<>(libidlist.subList(which, which + 1)));
            startActivity(intent);
        });

        // Create the AlertDialog object and show it
        builder.show();
    }
}
