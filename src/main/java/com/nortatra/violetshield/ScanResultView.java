/*
 * Shows the results of a scan passed in by intent: a list of scanned element keys, a total count,
 * and an array of long values reduced to single-digit periods. Each key is resolved through
 * SysFunc into a frequency string and a display name, which are kept in lists indexed in step with
 * the keys and the periods and shown in a list whose long press opens a description popup. From
 * this screen the results can be handed to the upload screen, or saved under a name from a dialog
 * as one custom program row plus one element row per entry. Saving, the back button and system
 * back each return to the preset screen.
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScanResultView extends AppCompatActivity {
	/**
	 * freq and freqname are filled together in listviewcre, so index i in each matches scannedele
	 * index i.
	 */
	private final ArrayList<String> freq = new ArrayList<>(), freqname = new ArrayList<>();
	private final ArrayList<Integer> freqperiod = new ArrayList<>();
	private ArrayList<String> scannedele = new ArrayList<>();
	private ListView list_viewcate;
	private int lang;
	private String ble;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		lang = sharedPref.getInt("lang", 0);
		ble = sharedPref.getString("ble", "None").trim();
		SysFunc.setLang(this, lang);
		setContentView(R.layout.activity_scanresult);
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent and is only used for display.
		long toshow = intent.getLongExtra("totalsc", 0);
		this.scannedele = intent.getStringArrayListExtra("resultele");
		long[] tempperiod = intent.getLongArrayExtra("indexkey");
		if (tempperiod != null) {
			for (long t: tempperiod) {
				// Integer halving brings each value to 9 or below, e.g. 40 becomes 20, then 10,
				// then 5, and 19 becomes 9; values of 0 or below are dropped, so freqperiod can
				// hold fewer entries than the array.
				while (t > 9) {
					t = t / 2;
				}
				if (t >= 1) {
					this.freqperiod.add((int) t);
				}
			}
		}

		list_viewcate = findViewById(R.id.listview);
		listviewcre();
		TextView timeshow = findViewById(R.id.timscn);
		// US grouping is used regardless of the app language, e.g. 12345 shows as "12,345".
		timeshow.setText(NumberFormat.getNumberInstance(Locale.US).format(toshow));

		FloatingActionButton upload = findViewById(R.id.uploadbtn);
		upload.setOnClickListener(v -> {
			Intent cuspre = new Intent(ScanResultView.this, UploadScanResultView.class);
			cuspre.putStringArrayListExtra("freqout", this.freq);
			cuspre.putIntegerArrayListExtra("freqperiod", this.freqperiod);
			startActivity(cuspre);
		});

		FloatingActionButton save = findViewById(R.id.savebtn);
		save.setOnClickListener(v -> addprogname());

		FloatingActionButton back_btn = findViewById(R.id.backbtn);
		back_btn.setOnClickListener(v -> {
			startActivity(new Intent(ScanResultView.this, PresetView.class));
			finish();
		});

		// System back does the same as the back button: it opens the preset screen and finishes
		// this one.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				startActivity(new Intent(ScanResultView.this, PresetView.class));
				finish();
			}
		});
	}

	private void addprogname() {
		final AlertDialog.Builder dia_add = new AlertDialog.Builder(ScanResultView.this);
		TextView heading = SysFunc.popupheading(ScanResultView.this, getResources().getString(R.string.preset));
		dia_add.setCustomTitle(heading);
		final EditText set_name = new EditText(ScanResultView.this);
		set_name.setInputType(InputType.TYPE_CLASS_TEXT);
		InputFilter[] filterArray = new InputFilter[1];
		// Limits the preset name to 20 characters.
		filterArray[0] = new InputFilter.LengthFilter(20);
		set_name.setFilters(filterArray);
		set_name.setGravity(Gravity.TOP | Gravity.START);
		set_name.setHint(getResources().getString(R.string.insertprename));
		set_name.setHorizontalScrollBarEnabled(false);
		set_name.requestFocus();
		LinearLayout layoutform = new LinearLayout(ScanResultView.this);
		layoutform.setOrientation(LinearLayout.VERTICAL);
		layoutform.addView(set_name);
		dia_add.setView(layoutform);
		dia_add.setPositiveButton(getResources().getString(R.string.conf),(dia, which) -> {
			String inputname = set_name.getText().toString();
			// A blank entry falls back to the default preset name resource, so a program row
			// always gets a non-empty name.
			if (inputname.isEmpty()) {
				inputname = getResources().getString(R.string.createpre);
			}
			listsavetodb(inputname);});
		dia_add.setNegativeButton(getResources().getString(R.string.canc),(dia, which) -> dia.dismiss());
		AlertDialog dialog = dia_add.create();
		dialog.show();
	}

	private void listsavetodb(String prehead) {
		// The month name follows the device's default locale, not the app language setting.
		DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
		Date date = new Date();
		String date_save = dateFormat.format(date);
		DBCustom dbCustom = new DBCustom(ScanResultView.this);
		SQLiteDatabase dbcus = dbCustom.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("cus_name", prehead);
		contentValues.put("cus_temp1", date_save);
		dbcus.insert("cusprogram", null, contentValues);
		// After the loop, cusmax holds column 0 of the last row the unordered query returns, and
		// this value is used as the new program's id; it stays 0 if the query throws.
		int cusmax = 0;
		try (Cursor cursor = dbcus.rawQuery("SELECT * FROM cusprogram", null)) {
			if (cursor.moveToFirst()) {
				do  {
					cusmax = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {}

		// Each element row pairs the name, frequency, raw key and period at the same index, so
		// scannedele and freqperiod need at least as many entries as freq.
		for (int i = 0; i < freq.size(); i++) {
			ContentValues contentValues2 = new ContentValues();
			contentValues2.put("cus_id",cusmax);
			contentValues2.put("ele_name",freqname.get(i));
			contentValues2.put("ele_freq",freq.get(i));
			contentValues2.put("ele_temp1",scannedele.get(i));
			contentValues2.put("ele_temp2",freqperiod.get(i));
			dbcus.insert("cuselement", null, contentValues2);
		}
		// The database is closed before navigating away, since this activity finishes right after.
		dbcus.close();
		startActivity(new Intent(ScanResultView.this, PresetView.class));
		finish();
	}

	private void listviewcre() {
		for (int i = 0; i < this.scannedele.size(); i++) {
			String fr = SysFunc.getfreq(ScanResultView.this, scannedele.get(i));
			this.freq.add(fr);
			String namer = SysFunc.getfreqname(ScanResultView.this, lang, scannedele.get(i));
			// A name "Alpha" with frequency "528" becomes "Alpha 528 Hz".
			namer = namer + " " + fr + " Hz";
			this.freqname.add(namer);
		}

		SysFunc.CustomAdapterIconPreset custom_adapter = new SysFunc.CustomAdapterIconPreset(ScanResultView.this, freqname, freqperiod, ble);
		list_viewcate.setAdapter(custom_adapter);
		list_viewcate.invalidateViews();

		// pos indexes scannedele and freqname alike because both were built in the same order.
		list_viewcate.setOnItemLongClickListener((parent, view, pos, id) -> {
			String what = SysFunc.getFreqDescription(ScanResultView.this, lang, scannedele.get(pos));
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
				// The popup is created focusable, and only the close button dismisses it
				// explicitly.
				final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
				popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
				// get heading from parent list
				final TextView heading = layout.findViewById(R.id.heading);
				heading.setText(freqname.get(pos));
				final TextView description = layout.findViewById(R.id.descriptiontxt);
				description.setText(what);
				Button close_popup = layout.findViewById(R.id.btn_close_popup);
				close_popup.setOnClickListener(v -> popup.dismiss());
			} catch (Exception ignored) {
			}
			// Reports the long click as not consumed.
			return false;
		});
	}
}
