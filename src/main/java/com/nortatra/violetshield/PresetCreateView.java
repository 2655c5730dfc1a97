package com.nortatra.violetshield;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Editor for one preset's frequency list, used both to create a new preset (no "presetid" extra)
 * and to edit an existing one.
 */
public class PresetCreateView extends AppCompatActivity {

    private String presetid, presetnames;
    private int lang;
    private String ble;

    /**
     * freqid, freqname, freqperiod and freq are parallel lists. Every add, remove and swap must
     * touch all four at the same index, or the saved rows mix up names, frequencies and periods.
     */
    private final ArrayList<String> freqid = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<Integer> freqperiod = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();

    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    private final ArrayList<String> freqidlist = new ArrayList<>();
    private final ArrayList<String> freqlist = new ArrayList<>();
    private final ArrayList<String> freqnamelist = new ArrayList<>();
    private final ArrayList<String> freqnamelistshow = new ArrayList<>();
    private ListView list_viewcate;
    private int draggedItemPosition = -1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);

        // The language must be applied before setContentView so the inflated layout picks up the
        // chosen locale.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sp.getInt("lang", 0);
        SysFunc.setLang(PresetCreateView.this, lang);
        // Trimmed because the device-type checks below compare prefixes, and stray whitespace
        // would break startsWith.
        ble = sp.getString("ble", "None");
        ble = ble.trim();

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_presetcreate);

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> returnmain());

        FloatingActionButton savebtn = findViewById(R.id.savebtn);
        // An existing preset is saved by deleting its rows and inserting it again as a new preset,
        // so its cus_id changes on every save. Saving an empty list is refused.
        savebtn.setOnClickListener(view -> {
            if (!freq.isEmpty()) {
                if (presetid != null) {
                    deletefun(presetid);
                    listsavetodb(presetnames);
                } else {
                    insertPresetName();
                }
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetempty));
            }
        });

        list_viewcate = findViewById(R.id.listview);

        ImageButton btn_libadd = findViewById(R.id.addnewbtn);
        btn_libadd.setOnClickListener(view -> popupLibrary());

        ImageButton btn_libfreqadd = findViewById(R.id.addfreq);
        btn_libfreqadd.setOnClickListener(view -> addspecialfreq());

        // Only an existing preset has rows to load. A new preset starts with an empty list and no
        // adapter until the first item is added.
        if (presetid != null) {
            TextView presettxt = findViewById(R.id.presetnameshow);
            presettxt.setText(presetnames);
            getpresetinfo();
            listviewcre();
        }

        // Back does not simply leave. It runs the same save path as the save button, and stays on
        // this screen with a snackbar when the list is empty.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!freq.isEmpty()) {
                    if (presetid != null) {
                        deletefun(presetid);
                        listsavetodb(presetnames);
                    } else {
                        insertPresetName();
                    }
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetempty));
                }
            }
        });
    }

    /**
     * Opens a fresh PresetView and finishes this activity, so returning to it later starts a new
     * editor.
     */
    private void returnmain() {
        Intent intent = new Intent(this, PresetView.class);
        startActivity(intent);
        finish();
    }

    // get cus_id info
    private void getpresetinfo() {

        // Execute the SELECT query
        String query = "SELECT * FROM cuselement WHERE cus_id = ?";
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery(query, new String[]{presetid})) {

            // Iterate over the result set and retrieve the column values
            if (cursor.moveToFirst()) {
                do {
                    // Get values from specific column indices
                    String itemId = cursor.getString(4);
                    String name = cursor.getString(2);
                    String frequency = cursor.getString(3);
                    String period = cursor.getString(5);

                    freqid.add(itemId);

                    // Id "0" marks a user-typed frequency. It keeps its stored name, while library
                    // items get their name rebuilt in the current language, e.g. name + " 528 Hz".
                    if (!itemId.equals("0")) {
                        // Use itemId and retrieve "freqname"
                        name = SysFunc.getfreqname(this, lang, itemId);
                        name = name + " " + frequency + " Hz";
                    }
                    freqname.add(name);
                    freq.add(frequency);

                    // A missing or empty period falls back to 8, the same default used when items
                    // are added.
                    if (period != null && !period.isEmpty()) {
                        freqperiod.add(Integer.parseInt(period));
                    } else {
                        freqperiod.add(8);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

    }

    // list view creation
    private void listviewcre() {
        // The adapter is built over the live lists, so later changes only need a notify or an
        // invalidate. It is rebuilt whenever items are added or removed.
        SysFunc.CustomAdapterIconPreset cusadapter = new SysFunc.CustomAdapterIconPreset(PresetCreateView.this, freqname, freqperiod, ble);
        list_viewcate.setAdapter(cusadapter);
        list_viewcate.invalidate();

        list_viewcate.setOnItemClickListener((adapterView, view, position, id) -> {
            // Only devices whose name starts with VS2 or BLE2 get the extra per-item time option.
            if (ble.startsWith("VS2") || ble.startsWith("BLE2")) {
                itemoption2(freqname.get(position), position);
            } else {
                itemoption(freqname.get(position), position);
            }
        });

        list_viewcate.setOnItemLongClickListener((adapterView, view, position, id) -> {
            draggedItemPosition = position; // Store the long-pressed item position
            // Start drag and drop on long press
            ClipData dragData = ClipData.newPlainText("", "");
            // The view passed as local state is unused. Which item is being dragged comes from
            // draggedItemPosition.
            view.startDragAndDrop(dragData, new View.DragShadowBuilder(view), view, 0);
            return true;
        });

        list_viewcate.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                // Determine the drop position (assuming we start dragging from the item at index draggedItemPosition)
                int droppedPosition = getPositionFromYCoordinate(event.getY());  // Item position under the drop Y coordinate
                // Drop swaps the two items rather than moving one, e.g. dragging 0 onto 3 in
                // A,B,C,D gives D,B,C,A. A drop outside any row is ignored.
                if (droppedPosition >= 0 && droppedPosition < freqid.size() && draggedItemPosition != -1) {
                    // Swap the items in all lists at the dragged and dropped positions
                    Collections.swap(freqid, draggedItemPosition, droppedPosition);
                    Collections.swap(freq, draggedItemPosition, droppedPosition);
                    Collections.swap(freqname, draggedItemPosition, droppedPosition);
                    Collections.swap(freqperiod, draggedItemPosition, droppedPosition);
                    cusadapter.notifyDataSetChanged();    // Notify the adapter about the data update
                    draggedItemPosition = -1;  // Reset draggedItemPosition after the drop
                }
            }
            return true;
        });

    }

    /**
     * Maps a y position inside the list to an adapter position by testing the visible children
     * only, then adding the first visible index.
     */
    private int getPositionFromYCoordinate(float yCoordinate) {
        int firstVisible = list_viewcate.getFirstVisiblePosition();
        for (int i = 0; i < list_viewcate.getChildCount(); i++) {
            View child = list_viewcate.getChildAt(i);
            // The bounds are strict, so a y exactly on a row edge matches no row and yields -1.
            if (yCoordinate > child.getTop() && yCoordinate < child.getBottom()) {
                return firstVisible + i;
            }
        }
        return -1; // Invalid position
    }



    // add new preset freq by pressing the add new button
    private void popupLibrary() {
        // Query the database to retrieve the library data

        libidlist.clear();
        libnamelist.clear();

        // Reloads the library names each time the picker opens, and clears the lists first so
        // repeated opens do not duplicate entries.
        // Execute the SELECT query
        String query = "SELECT * FROM library";
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery(query, null)) {

            // Iterate over the result set and retrieve the column values
            if (cursor.moveToFirst()) {
                do {
                    // Get values from specific column indices
                    String columnid = cursor.getString(0);
                    // Names are stored one column per language, right after the id, so language
                    // index 0 reads column 1.
                    String columname = cursor.getString(lang + 1);

                    libidlist.add(columnid);
                    libnamelist.add(columname);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        CharSequence[] name = libnamelist.toArray(new CharSequence[0]);

        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.freqlibrary)));

        // Create popup dialog menu
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, name);

        // Set adapter for the dialog
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Handle menu item selection here

            listfreq(libnamelist.get(which), libidlist.get(which));

        });

        // Create and show the dialog
        builder.show();
    }


    /**
     * Shows the items of one library as a multi-choice list and appends the checked ones to the
     * preset.
     */
    private void listfreq(String libnametxt, String libid) {

        freqidlist.clear();
        freqlist.clear();
        freqnamelist.clear();
        freqnamelistshow.clear();

        // Execute the SELECT query
        String query = "SELECT * FROM item WHERE lib_id = ?";
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery(query, new String[]{libid})) {

            // Iterate over the result set and retrieve the column values
            if (cursor.moveToFirst()) {
                do {
                    // Get values from specific column indices
                    String columnid = cursor.getString(0);
                    // Column 3 of item holds the frequency value shown and saved with the item.
                    String frequency = cursor.getString(3);

                    freqidlist.add(columnid);
                    freqlist.add(frequency);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        for (int i = 0; i < freqidlist.size(); i++) {
            String freqid = freqidlist.get(i);
            String freqname = SysFunc.getfreqname(this, lang, freqid);
            // Items without a name in the current language are left out of the shown list, and of
            // the id and frequency lists, so a checked index picks the same item in each.
            if (freqname != null) {
                freqnamelist.add(freqname);
                String combinefreq = freqname + " (" + freqlist.get(i) + "Hz)";
                freqnamelistshow.add(combinefreq);
            } else {
                freqidlist.remove(i);
                freqlist.remove(i--);
            }
        }

        CharSequence[] name = freqnamelistshow.toArray(new CharSequence[0]);
        // checkedItems is indexed like the shown list and starts all unchecked.
        boolean[] checkedItems = new boolean[name.length];

        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this); // Pass the current context
        builder.setCustomTitle(SysFunc.popupheading(this, libnametxt));

        // Set multi-choice items
        builder.setMultiChoiceItems(name, checkedItems, (dialog, which, isChecked) -> {
            checkedItems[which] = isChecked;  // Update checked state when item is selected
        });

        // Set positive button action
        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    freqid.add(freqidlist.get(i));
                    freq.add(freqlist.get(i));
                    freqname.add(freqnamelist.get(i) + " " + freqlist.get(i) + " Hz");
                    // New library items get the default period of 8.
                    freqperiod.add(8);
                }
            }
            listviewcre();  // Refresh list view after adding items
        });

        // Set negative button action
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });

        // Create and show the dialog
        builder.show();

    }

    /**
     * Asks for a name for a new preset. A blank entry falls back to the hint text, so the preset
     * is always saved with a non-empty name.
     */
    private void insertPresetName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));
        final EditText input = new EditText(this);
        // set hint
        input.setHint(getResources().getString(R.string.createpre));
        input.requestFocus();
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            // textBox is the EditText
            String preName = input.getText().toString().trim();
            // Check if presetName is empty and set a default value
            if (preName.isEmpty()) {
                preName = getResources().getString(R.string.createpre); // Default pre-name
            }

            // Save the list to the database
            listsavetodb(preName);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }


    /**
     * Inserts a cusprogram row with the name and a timestamp such as "March 05, 2024 14:30", then
     * one cuselement row per list entry.
     */
    private void listsavetodb(String preName) {

        String datetime = new SimpleDateFormat("MMMM dd, yyyy HH:mm").format(new Date());

        DBCustom helper = new DBCustom(this);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("cus_name", preName);
        values.put("cus_temp1", datetime);
        db.insert("cusprogram", null, values);

        // The id of the last row in cusprogram is taken as the new preset's id
        int cusid = 0;
        String countQuery = "SELECT * FROM cusprogram";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    cusid = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        }

        // The frequency id goes into ele_temp1 and the period into ele_temp2, the columns
        // getpresetinfo reads back as indices 4 and 5.
        for (int i = 0; i < freqid.size(); i++) {
            ContentValues valuesmain = new ContentValues();
            valuesmain.put("cus_id", cusid);
            valuesmain.put("ele_name", freqname.get(i));
            valuesmain.put("ele_freq", freq.get(i));
            valuesmain.put("ele_temp1", freqid.get(i));
            valuesmain.put("ele_temp2", freqperiod.get(i));
            db.insert("cuselement", null, valuesmain);
        }
        db.close(); // Close the database
        returnmain();
    }

    /**
     * Adds a user-typed frequency. Such items are stored with id "0".
     */
    private void addspecialfreq() {
        // Create AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, this.getResources().getString(R.string.app_name)));
        final EditText input = new EditText(this);
        input.setHint("1.00 - 25000000.00 Hz"); // Hint set here
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.requestFocus();
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String userInput = input.getText().toString().trim();

            if (userInput.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                return;
            }

            // Normalize input: allow "." or "," as decimal separator
            String normalizedInput = userInput.replace(',', '.');

            // Basic format check: max 8 digits before '.', optional decimal part after
            if (!normalizedInput.matches("^\\d{1,8}(\\.\\d+)?$")) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            // The value is rounded half-up to two places first, e.g. "1234.567" becomes 1234.57,
            // so a value rounded just below 1.00 is rejected.
            try {
                // Convert to BigDecimal with 2 decimal places
                BigDecimal value = new BigDecimal(normalizedInput).setScale(2, RoundingMode.HALF_UP);

                // Range check: 1.00 to 12000000.00
                if (value.compareTo(new BigDecimal("1.00")) < 0 ||
                        value.compareTo(new BigDecimal("12000000.00")) > 0) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                    return;
                }

                // Plain string with two decimal places (e.g., 12000000.00)
                String cleanedValue = value.toPlainString();

                freqid.add("0");
                freq.add(cleanedValue);
                freqname.add(cleanedValue + " Hz");
                freqperiod.add(8);

                listviewcre();

            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();

    }

    // item option for one click
    private void itemoption(String freqnamestr, int pos) {

        // Menu positions are fixed: 0 shows the description and 1 removes the item.
        CharSequence[] name = {getResources().getString(R.string.des), getResources().getString(R.string.removeop)};

        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this); // Pass the current context
        builder.setCustomTitle(SysFunc.popupheading(this, freqnamestr));

        // Create popup dialog menu
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, name);

        // Set adapter for the dialog
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Handle menu item selection here
            if (which == 0) {
                freqdescription(freqid.get(pos), freqnamestr);
            } else if (which == 1) {
                // Removing at pos from all four lists keeps them aligned. The list is rebuilt
                // because the positions shift.
                freqid.remove(pos);
                freq.remove(pos);
                freqname.remove(pos);
                freqperiod.remove(pos);

                listviewcre();
            }
        });

        // Create and show the dialog
        builder.show();
    }

    private void itemoption2(String freqnamestr, int pos) {

        // Menu positions are fixed: 0 sets the time, 1 shows the description and 2 removes the
        // item.
        CharSequence[] name = {getResources().getString(R.string.settime), getResources().getString(R.string.des), getResources().getString(R.string.removeop)};

        // Create alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this); // Pass the current context
        builder.setCustomTitle(SysFunc.popupheading(this, freqnamestr));

        // Create popup dialog menu
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, name);

        // Set adapter for the dialog
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Handle menu item selection here
            if (which == 0) {
                settimeitem(pos, freqnamestr);
            } else if (which == 1) {
                freqdescription(freqid.get(pos), freqnamestr);
            } else if (which == 2) {
                freqid.remove(pos);
                freq.remove(pos);
                freqname.remove(pos);
                freqperiod.remove(pos);

                listviewcre();
            }
        });

        // Create and show the dialog
        builder.show();
    }

    /**
     * Edits the period of one item in place. The input is restricted to digits and prefilled with
     * the current value.
     */
    private void settimeitem(int pos, String freqnamestr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, freqnamestr));
        final EditText input = new EditText(this);
        // prefill with the current period
        input.setText(String.valueOf(freqperiod.get(pos)));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.requestFocus();
        builder.setView(input);
        builder.setMessage(getResources().getString(R.string.settime));
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String getinput = input.getText().toString().trim();

            if (getinput.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            } else {
                // The adapter reads freqperiod directly, so redrawing the rows is enough to show
                // the new value. A number too large for an int is refused.
                try {
                    freqperiod.set(pos, Integer.parseInt(getinput));
                    list_viewcate.invalidateViews();
                } catch (NumberFormatException e) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    // delete the preset and its elements
    private void deletefun(String deleteid) {
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{deleteid});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{deleteid});
        } catch (Exception e) {
        }
        // The list is rebuilt after deleting, and the in-memory lists stay intact so they can be
        // written back as a new preset.
        listviewcre();
    }

    /**
     * Custom items (id "0") have no library description and show a fixed text instead.
     */
    private void freqdescription(String freqidstr, String heading) {
        String freqstr;
        if (freqidstr.equals("0")) {
            freqstr = getResources().getString(R.string.customfreq);
        } else {
            freqstr = SysFunc.getFreqDescription(this, lang, freqidstr);
        }
        int wwidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int hheight = ViewGroup.LayoutParams.WRAP_CONTENT;

        try {
            // Inflate a view from the layout and create a popup window
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupview = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
            // The popup is focusable, so it takes touches and the back key until it is closed.
            PopupWindow popupWindow = new PopupWindow(popupview, wwidth, hheight, true);
            popupWindow.showAtLocation(popupview, Gravity.CENTER, 0, 0);

            // Set the text in the TextView and handle the close button
            TextView textView_title = popupview.findViewById(R.id.heading);
            textView_title.setText(heading);

            TextView textView = popupview.findViewById(R.id.descriptiontxt);
            textView.setText(freqstr);

            Button button = popupview.findViewById(R.id.btn_close_popup);
            button.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception ignored){

        }
    }

}
