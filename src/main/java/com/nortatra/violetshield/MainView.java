/*
 * Main screen activity: it reads saved settings from the "setting" preferences, loads program rows
 * from the basicname table into three parallel lists, and builds a grid of tiles from them. When a
 * device name is saved, tapping a tile stores its id, re-highlights the grid and opens a popup
 * with the matching basicdes text and an upload button. The floating button opens a settings
 * dialog that leads either to Bluetooth search or to a language picker, and the picker restarts
 * the app through SplashScreen. basicprogramv must fill the lists before setupGrid reads them.
 */
package com.nortatra.violetshield;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class MainView extends AppCompatActivity {

    /**
     * Parallel lists: index i in each holds the id, drawable name and localized name of the same
     * database row. Their order is also the order of the grid children, which refreshGridSelection
     * depends on.
     */
    private final ArrayList<String> basicid = new ArrayList<>();
    private final ArrayList<String> basicicon = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();

    /**
     * Saved device name; the literal "None" means no device is saved, and every action that needs
     * a device then redirects to Bluetooth search instead.
     */
    private String ble;
    /**
     * Used as a column offset in both tables: with lang 2, names come from basicname column 4 and
     * descriptions from basicdes column 3.
     */
    private int lang;
    private int selectedBasicId; // 儲存當前選中的標準程式 ID
    private SharedPreferences prefs; // 用於持久化儲存選擇

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        ble = prefs.getString("ble", "None");
        // Trimmed so that a stored value with surrounding whitespace, such as " None ", still
        // compares equal to the "None" sentinel.
        ble = ble.trim();
        String bles = prefs.getString("bles", "None");
        lang = prefs.getInt("lang", 0);
        selectedBasicId = prefs.getInt("selected_basic_id", -1); // 讀取上次選擇的 ID

        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_main);
        TextView devlist = findViewById(R.id.bledevice);
        devlist.setText(ble);
        TextView devlists = findViewById(R.id.bledevices);
        devlists.setText(bles);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> settingpop());

        // Order matters here: run in reverse, setupGrid would iterate empty lists and build no
        // tiles.
        basicprogramv();
        setupGrid(); // 呼叫 Grid 設置方法

        LinearLayout freqBtn = findViewById(R.id.freqBtn);
        // Without a saved device this opens the search screen in mode 0; either way finish()
        // removes this screen from the back stack.
        freqBtn.setOnClickListener(v -> {
            if("None".equals(ble)){
                Intent page = new Intent(MainView.this, BluetoothSearchView.class);
                page.putExtra("devscn", 0);
                startActivity(page);
                finish();
            } else {
                Intent page = new Intent(MainView.this, FrequencyView.class);
                startActivity(page);
                finish();
            }
        });

        LinearLayout presetBtn = findViewById(R.id.presetView);
        presetBtn.setOnClickListener(v -> {
            Intent page = new Intent(MainView.this, PresetView.class);
            startActivity(page);
        });

        // 返回鍵直接結束頁面
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Copies every basicname row in query order: column 0 is the id, column 1 the drawable name,
     * and column 2+lang the name. An empty table adds nothing, so no tiles are shown. An exception
     * is only logged, and rows added before it stay in the lists.
     */
    private void basicprogramv() {
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            // Using try-with-resources for Cursor to ensure it's closed
            try (Cursor cursor = db.rawQuery("SELECT * FROM basicname", null)) {
                if (cursor.moveToFirst()) {
                    do {
                        basicid.add(cursor.getString(0));
                        basicicon.add(cursor.getString(1));
                        basicname.add(cursor.getString(2 + lang));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseError", "Error reading from database: " + e.getMessage());
        }
    }

    /**
     * Inflates one tile per list entry, sets its icon by drawable name, its text and its
     * background according to selectedBasicId, and appends it, so child i lines up with list index
     * i.
     */
    private void setupGrid() {
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        for (int i = 0; i < basicid.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View gridItem = inflater.inflate(R.layout.item_grid, gridLayout, false);

            ImageView icon = gridItem.findViewById(R.id.icon);
            TextView name = gridItem.findViewById(R.id.name);

            final String iconName = basicicon.get(i);
            icon.setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));
            name.setText(basicname.get(i));

            // --- 核心邏輯：判斷這個項目是否為選中狀態 ---
            if (Integer.parseInt(basicid.get(i)) == selectedBasicId) {
                // 如果是選中的，應用選中背景
                gridItem.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                // 如果是沒選中的，應用預設背景
                gridItem.setBackgroundResource(R.drawable.bg_grid_normal);
            }

            // Copied into a final local so the click lambda captures this tile's own index.
            final int index = i;
            gridItem.setOnClickListener(v -> {
                if ("None".equals(ble)) {
                    Intent page = new Intent(MainView.this, BluetoothSearchView.class);
                    page.putExtra("devscn", 0);
                    startActivity(page);
                    finish();
                } else {
                    // --- 執行選擇邏輯 ---
                    // 1. 取得當前 ID
                    int clickedId = Integer.parseInt(basicid.get(index));
                    
                    // 2. 儲存 ID
                    SharedPreferences.Editor editor = prefs.edit();
                    // apply() writes to disk in the background but updates the in-memory values
                    // immediately, so refreshGridSelection already reads the new id.
                    editor.putInt("selected_basic_id", clickedId);
                    editor.apply();

                    // 3. 刷新 Grid 的顯示狀態 (讓背景立即變化)
                    // 遍歷所有子 View 來更新背景
                    refreshGridSelection(gridLayout);

                    // The clicked tile's drawable name and localized name are passed along so the
                    // popup can repeat them without another query.
                    showBasicDescription(clickedId, iconName, basicname.get(index));
                }
            });

            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            // A zero width together with the column weight of 1 makes the columns split the row
            // width equally, and the UNDEFINED start lets GridLayout place each tile in the next
            // free cell.
            param.width = 0;
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); // 權重分配
            // Margins are raw pixels, so the visible gap changes with screen density.
            param.setMargins(16, 16, 16, 16);
            gridLayout.addView(gridItem, param);
        }
    }

    /**
     * 輔助方法：更新 Grid 選擇狀態
     */
    private void refreshGridSelection(GridLayout gridLayout) {
        // 重新讀取當前 SharedPreferences 狀態，確保同步
         int currentSelectedId = prefs.getInt("selected_basic_id", -1);
         // Child i is compared with basicid index i, which holds because setupGrid adds tiles in
         // list order. Children beyond the list, or ids that do not match, get the normal
         // background, so at most the matching tiles end up highlighted.
         for (int i = 0; i < gridLayout.getChildCount(); i++) {
             View child = gridLayout.getChildAt(i);
             // 子 View 的順序對應 basicid 的順序
             if (i < basicid.size() && Integer.parseInt(basicid.get(i)) == currentSelectedId) {
                 child.setBackgroundResource(R.drawable.bg_grid_selected);
             } else {
                 child.setBackgroundResource(R.drawable.bg_grid_normal);
             }
         }
    }

    /**
     * The parameters shadow the list fields of the same names and hold single values for the
     * clicked program. The query binds the id as text to LIKE; with no wildcard characters this
     * matches des_id equal to that text. When several rows match, the loop keeps the last one's
     * column 1+lang. If nothing matches or the read fails, the description stays empty.
     */
    private void showBasicDescription(int basicid, String basicicon, String basicname) {
         String description = "";
         // Using try-with-resources for database related operations
         try (DBLibrary dbLibrary = new DBLibrary(this);
              SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
             try (Cursor cursor = db.rawQuery("SELECT * FROM basicdes WHERE des_id LIKE ?", new String[]{String.valueOf(basicid)})) {
                 while (cursor.moveToNext()) {
                     description = cursor.getString(1 + lang);
                 }
             }
         } catch (Exception e) {
             // 讀取失敗時以空白描述顯示
         }

         // Any exception while building the popup is swallowed, and no popup appears.
         try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popview = inflater.inflate(R.layout.item_dialogdescription, findViewById(R.id.popup_desitem));
            // Created focusable, so the popup takes key input such as Back while it is shown.
            final PopupWindow popupwindow = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupwindow.showAtLocation(popview, Gravity.CENTER, 0, 0);

            ImageView desbasicicon = popview.findViewById(R.id.desbasicicon);
            desbasicicon.setImageResource(getResources().getIdentifier(basicicon, "drawable", getPackageName()));
            TextView desbasicname = popview.findViewById(R.id.desbasicname);
            desbasicname.setText(basicname);
            TextView desbscription = popview.findViewById(R.id.descriptiontxt);
            desbscription.setText(description);

            Button uploadBtn = popview.findViewById(R.id.btn_upload_popup);
            uploadBtn.setOnClickListener(v -> {
                popupwindow.dismiss();
                Intent uploadpage = new Intent(this, UploadBasicPresetView.class);
                // The id is sent as an int extra under "libid"; this screen stays open underneath
                // because it is not finished.
                uploadpage.putExtra("libid", basicid);
                startActivity(uploadpage);
            });

            Button closeBtn = popview.findViewById(R.id.btn_close_popup);
            closeBtn.setOnClickListener(v -> popupwindow.dismiss());
         } catch (Exception e) {}
    }

    /**
     * Three entries: positions 0 and 1 open Bluetooth search with devscn set to that position and
     * finish this screen, while position 2 opens the language picker.
     */
    private void settingpop() {
        CharSequence[] choice = {getResources().getString(R.string.newblue), getResources().getString(R.string.newblues), getResources().getString(R.string.lang)};
        AlertDialog.Builder choicedialog = new AlertDialog.Builder(this);
        choicedialog.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.setting)));
        final ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, choice);
        choicedialog.setAdapter(listAdapter, (dialog, item) -> {
            dialog.dismiss();
            if (item < 2) {
                Intent page = new Intent(MainView.this, BluetoothSearchView.class);
                page.putExtra("devscn", item);
                startActivity(page);
                finish();
            } else {
                langpopup();
            }
        });
        AlertDialog alertDialog = choicedialog.create();
        alertDialog.show();
    }

    /**
     * The tapped position, 0 to 10, is stored directly as lang. The list order must therefore
     * match the language column order in basicname and basicdes, because lang is used as a column
     * offset there.
     */
    private void langpopup() {
        CharSequence[] choice = {getResources().getString(R.string.english), getResources().getString(R.string.cnsim), getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese), getResources().getString(R.string.russian), getResources().getString(R.string.hungarian), getResources().getString(R.string.french),
                getResources().getString(R.string.german), getResources().getString(R.string.dutch), getResources().getString(R.string.arbics), getResources().getString(R.string.thai)};
        AlertDialog.Builder choicedialog = new AlertDialog.Builder(this);
        choicedialog.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.lang)));
        final ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, choice);
        choicedialog.setAdapter(listAdapter, (dialog, item) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lang", item);
            editor.apply();
            // After 500 ms the app restarts at SplashScreen and this screen finishes, so the whole
            // flow runs again with the newly saved lang.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                Intent intent = new Intent(MainView.this, SplashScreen.class);
                startActivity(intent);
                finish();
            }, 500);
        });
        AlertDialog alertDialog = choicedialog.create();
        alertDialog.show();
    }
}
