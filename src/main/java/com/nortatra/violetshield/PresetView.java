/*
 * Shows the saved custom programs from the cusprogram table and offers upload, rename, edit and
 * delete actions for each one, plus buttons for audio mode, scanning and going back to the main
 * screen. onCreate reads the language and two device entries from the "setting" preferences.
 * Whether each entry is "None" decides if a button opens BluetoothSearchView (devscn 0 or 1) or a
 * dialog. listviewcre fills parallel lists indexed by row position, and rename and delete write to
 * the database and then call it again to rebuild the adapter. Scanning goes from a notice popup to
 * an option dialog, then to either smart scan or a library checklist whose chosen ids are sent to
 * ScanView.
 */
package com.nortatra.violetshield;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PresetView extends AppCompatActivity {

    /**
     * The list whose adapter listviewcre replaces on every rebuild, so click handlers always match
     * the current rows.
     */
    private ListView list_viewcate;
    /**
     * ble holds the trimmed "ble" preference and blescn the untrimmed "bles" one; the literal
     * "None", which is also the default, routes the audio or scan action to device search instead
     * of a dialog.
     */
    private String ble,blescn;
    /**
     * Language index from preferences, used for SysFunc.setLang and as a column offset when
     * reading library names in popupLibrary.
     */
    private int lang;

    // Use ArrayLists for dynamic data
    private final ArrayList<String> preid = new ArrayList<>();
    /**
     * prename and predate run parallel to preid: index i in all three is row i of the list and the
     * click position, so they are always cleared and filled together.
     */
    private final ArrayList<String> prename = new ArrayList<>();
    private final ArrayList<String> predate = new ArrayList<>();
    /**
     * libidlist and libnamelist run parallel in the same way for the library table; selectedList
     * collects the checked ids and is sent whole to ScanView.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    private final ArrayList<String> selectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared Preferences
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Missing keys give language 0 and "None" for both device entries, so a fresh install
        // starts with both buttons pointing to device search.
        lang = settings.getInt("lang", 0);
        ble = settings.getString("ble", "None").trim();
        blescn = settings.getString("bles", "None");

        // Set Language
        SysFunc.setLang(this, lang);

        // Set View
        setContentView(R.layout.activity_preset);

        // Button initialization
        ImageButton btnadd = findViewById(R.id.addnewbtn);
        FloatingActionButton btnaudio = findViewById(R.id.audiobtn);
        list_viewcate = findViewById(R.id.listview);
        FloatingActionButton btnret = findViewById(R.id.returnbtn);
        FloatingActionButton btnscan = findViewById(R.id.scanbtn);

        // Opens the creator with no extras, unlike the edit path in settingpreset, which passes
        // presetid and presetname; this screen is finished either way.
        btnadd.setOnClickListener(v -> {
            startActivity(new Intent(this, PresetCreateView.class));
            finish();
        });

        // Button Audio
        btnaudio.setOnClickListener(v -> {
            // With no audio device stored, the user is sent to search with devscn 0 and this
            // screen closes; otherwise a confirmation dialog offers the switch to audio mode.
            if ("None".equals(ble)) {
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn", 0);
                startActivity(intent);
                finish();
            }
            else {
                showAudioActive();
            }
        });

        // Button Scan
        if (blescn.equals("None")) {
            // The icon shows at a glance whether a scan device is stored: iconscang when blescn is
            // "None", iconscan otherwise.
            btnscan.setImageResource(R.drawable.iconscang);
        } else {
            btnscan.setImageResource(R.drawable.iconscan);
        }
        btnscan.setOnClickListener(v -> {
            if ("None".equals(blescn)) {
                Intent intent = new Intent(this, BluetoothSearchView.class);
                intent.putExtra("devscn", 1);
                startActivity(intent);
                finish();
            }
            else {
                showScanNotification();
            }
        });

        // Button Return
        btnret.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        // The list is built once here and rebuilt afterwards only after a rename or a delete.
        listviewcre();

        // Handle back
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back does the same as the return button: it starts MainActivity and finishes,
            // instead of just popping this activity.
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(PresetView.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Rebuilds the program list from the database, falling back to a single placeholder row when
     * there are no programs.
     */
    private void listviewcre(){
        // clear the list so no duplicate
        preid.clear();
        prename.clear();
        predate.clear();

        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase DB = dbHelper.getWritableDatabase();
             Cursor cursor = DB.rawQuery("SELECT * FROM cusprogram", null)) {

            // Columns are read by position: 0 is the id, 1 the name and 2 the date, so this
            // depends on the column order of cusprogram.
            if (cursor.moveToFirst()) {  // Check if the cursor has at least one row
                do {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    String date = cursor.getString(2);
                    preid.add(id);
                    prename.add(name);
                    predate.add(date);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failed read leaves whatever rows were added before the error; if there are none,
            // the placeholder branch below runs.
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        if(!preid.isEmpty()){
            //listview
            SysFunc.CustomAdapterPreset CustomeAdapterCusPro = new SysFunc.CustomAdapterPreset(PresetView.this, prename, predate);
            list_viewcate.setAdapter(CustomeAdapterCusPro);
            list_viewcate.invalidate();
            // The position indexes preid and prename inside settingpreset, which is correct only
            // while the adapter and the lists stay in step.
            list_viewcate.setOnItemClickListener((parent, view, position, id) -> settingpreset(prename.get(position), position));
        }
        else{
            // Placeholder row keeps the list from showing empty; the item click listener of an
            // earlier list is removed, so preid "0" is never used as a real program id.
            preid.add("0");
            prename.add("No Program Available!");
            predate.add("-");
            //listview
            SysFunc.CustomAdapterPreset CustomeAdapterCusPro = new SysFunc.CustomAdapterPreset(PresetView.this, prename, predate);
            list_viewcate.setAdapter(CustomeAdapterCusPro);
            list_viewcate.invalidate();
            list_viewcate.setOnItemClickListener(null);
        }
    }

    /**
     * Menu entries 0 to 3 map to upload, rename, edit and delete by index, so reordering items
     * means changing the branches too.
     */
    private void settingpreset(String name, int pos){
        //Button
        final CharSequence[] items = {getResources().getString(R.string.uploadbtn), getResources().getString(R.string.changename), getResources().getString(R.string.editpreset), getResources().getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, name));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items), (dialog, item) -> {
            dialog.dismiss();
            if(item == 0){
                // Uploading needs an audio device; without one the user goes to search with devscn
                // 0 and this screen finishes.
                if ("None".equals(ble)) {
                    Intent intent = new Intent(this, BluetoothSearchView.class);
                    intent.putExtra("devscn", 0);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, UploadPresetView.class);
                    // This screen is not finished here, so Back from the upload screen returns to
                    // this list.
                    intent.putExtra("presetid", preid.get(pos));
                    startActivity(intent);
                }
            }
            else if(item == 1){
                changePresetName(preid.get(pos), prename.get(pos));
            }
            else if(item == 2){
                Intent it = new Intent(this, PresetCreateView.class);
                it.putExtra("presetid", preid.get(pos));
                it.putExtra("presetname", prename.get(pos));
                startActivity(it);
                finish();
            }
            else if(item == 3){
                confirmdel(preid.get(pos), prename.get(pos));
            }
        });
        builder.show();
    }

    // delete the program
    private void confirmdel(String pid, String pname){
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, pname));
        builder.setMessage(getResources().getString(R.string.deletepreset)); // Explain message
        builder.setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> {
            // Deletion happens only after explicit confirmation; cancelling leaves the data
            // untouched.
            deletefun(pid);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    private void deletefun(String id){
        // SQL Lite
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase DB = dbHelper.getWritableDatabase()) {

            // Removes the program row and its element rows by the same cus_id; any failure is
            // swallowed and the list is reloaded regardless.
            DB.delete("cusprogram", "cus_id LIKE ?", new String[]{id});
            DB.delete("cuselement", "cus_id LIKE ?", new String[]{id});
        } catch (Exception ignored) {

        }

        // List View
        listviewcre();
    }

    private void changePresetName(String pid, String pname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.changename)));
        final EditText input = new EditText(this);
        input.setText(pname);
        input.requestFocus();
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            String newtext = input.getText().toString().trim();
            // Blank input falls back to the createpre string, so a name is never saved empty; for
            // example "   " trims to "" and becomes the default name.
            String presetname = newtext.isEmpty() ? getResources().getString(R.string.createpre) : newtext;
            updateprename(presetname, pid);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void updateprename(String name,String id){
        SQLiteDatabase DB = new DBCustom(this).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cus_name", name);
        // Only the row whose cus_id equals pid is renamed; the list is then rebuilt so the new
        // name appears.
        DB.update("cusprogram", values, "cus_id = ?", new String[]{id});
        DB.close();

        listviewcre();
    }

    // Show Scan Option
    private void showScanNotification() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the scan notice that sits between the scan button and the scan option
            // dialog.
            View popupView = inflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));

            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            boolean focusable = true;

            // With focusable set to true the popup takes key input, so Back dismisses it.
            PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            Button upload = popupView.findViewById(R.id.btn_upload_popup);
            upload.setOnClickListener(v -> {
                // Opens the scan option dialog first, then closes this popup.
                scanOption();
                popupWindow.dismiss();
            });

            Button close = popupView.findViewById(R.id.btn_close_popup);
            close.setOnClickListener(v -> popupWindow.dismiss());
        } catch (InflateException e) {
            // Handle the exception
            Log.e("PopupError", "Failed to inflate layout for popup", e);
        } catch (Exception e) {
            // Handle other exceptions
            Log.e("PopupError", "Failed to show popup", e);
        }
    }

    //To Scan
    private void scanOption(){
        final CharSequence[] items = {getResources().getString(R.string.smartscn),getResources().getString(R.string.freqlibrary)};

        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        SysFunc.PopupDialogCustomAdapter customAdapter = new SysFunc.PopupDialogCustomAdapter(PresetView.this, R.layout.itemlist_menu, items);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.scnoption)));
        builder.setAdapter(customAdapter, (dialog, pos) -> {
            dialog.dismiss();
            // Choice 0 starts the smart scan (func 0) and finishes this screen; choice 1 keeps it
            // open and shows the library checklist.
            if(pos == 0){
                Intent it = new Intent(PresetView.this, ScanView.class);
                it.putExtra("func",0);
                startActivity(it);
                finish();
            }
            else if(pos == 1){
                popupLibrary();
            }
        });
        builder.show();
    }

    private void showAudioActive(){
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.audiomode)));
        builder.setMessage(getResources().getString(R.string.switchaudio));
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            Intent it = new Intent(PresetView.this, UploadAudioView.class);
            startActivity(it);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });
        // Not cancelable, so only the confirm or cancel button closes this dialog.
        builder.setCancelable(false);
        builder.show();
    }

    private void popupLibrary(){
        // Get List and Name
        // Clear previous data to avoid duplicates
        libidlist.clear();
        libnamelist.clear();
        selectedList.clear();
        // The lists are cleared first so that reopening the dialog neither duplicates entries nor
        // keeps the previous selection.
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase DB = dbHelper.getWritableDatabase();
             Cursor cursor = DB.rawQuery("SELECT * FROM library", null)) {

             if (cursor.moveToFirst()) {  // Check if the cursor has at least one row
                do {
                    String id = cursor.getString(0);
                    // Column 0 is the id and each language has its own name column after it: lang
                    // 0 reads column 1, lang 1 reads column 2.
                    String name = cursor.getString(lang + 1);
                    libidlist.add(id);
                    libnamelist.add(name);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        // Building Popup
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.scnoption)));
        ListView list = new ListView(this);
        SysFunc.PopupDialogCustomAdapterCheck Customcategory = new SysFunc.PopupDialogCustomAdapterCheck(PresetView.this,libnamelist.toArray(new CharSequence[0]));
        list.setAdapter(Customcategory);
        builder.setView(list);
        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {
            SparseBooleanArray checked = Customcategory.getCheckedItems();
            dialog.dismiss();
            // The checked array can hold entries set back to false, so only true values are added;
            // keyAt gives the list position, which indexes libidlist. If nothing is checked,
            // ScanView is not started.
            if(checked.size() != 0){
                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    if (checked.valueAt(i)) {
                        selectedList.add(libidlist.get(position));
                    }
                }
                Intent it = new Intent(PresetView.this, ScanView.class);
                it.putExtra("func",1);
                // Sent with func 1 so ScanView receives the chosen library ids; this screen stays
                // open underneath.
                it.putStringArrayListExtra("listscan", selectedList);
                startActivity(it);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
