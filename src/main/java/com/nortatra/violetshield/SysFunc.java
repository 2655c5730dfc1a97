package com.nortatra.violetshield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

// Shared helpers: language, dialogs, sound, library lookups and list adapters.
public class SysFunc {

    // Language menu order, the same as the "lang" preference and the database columns.
    private static final String[] LANG_TAGS = {
            "en", "zh-CN", "zh-TW", "ja", "ru", "hu", "fr", "de", "nl", "ar", "th"
    };

    // Applies the chosen language to this context's resources. The default locale is left alone,
    // so number formatting (e.g. "F%.2f") keeps its dot.
    public static void setLang(Context context, int lang) {
        String tag = (lang >= 0 && lang < LANG_TAGS.length) ? LANG_TAGS[lang] : "en";
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.forLanguageTag(tag));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    // The dialog title used across the app: bold text with the app icon on its left.
    public static TextView popupheading(Context context, String title) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(20, 30, 20, 30);
        titleView.setTextSize(20);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // iconapp must be a bitmap; it is scaled to 50x50 pixels.
        Drawable img = ContextCompat.getDrawable(context, R.drawable.iconapp);
        Bitmap bitmap = ((BitmapDrawable) img).getBitmap();
        Drawable ic = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
        titleView.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.parseColor("#E619191F"));
        return titleView;
    }

    // Plays the "done" sound once.
    public static void soundsuccess(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.succs);
        if (mp == null) return;
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    // Frequency text of a library item, e.g. "528".
    public static String getfreq(Context context, String id) {
        return readLibrary(context, "SELECT * FROM item WHERE id = ?", id, 3);
    }

    // Item name in the given language; null when the item has no name row.
    public static String getfreqname(Context context, int lang, String id) {
        return readLibrary(context, "SELECT * FROM itemname WHERE name_id = ?", id, lang + 1);
    }

    // Item description in the given language.
    public static String getFreqDescription(Context context, int lang, String id) {
        return readLibrary(context, "SELECT * FROM itemdes WHERE des_id = ?", id, lang + 1);
    }

    // Reads one column of the first matching row of the library database, or null.
    private static String readLibrary(Context context, String query, String id, int column) {
        try (DBLibrary database = new DBLibrary(context);
             SQLiteDatabase db = database.getWritableDatabase();
             Cursor cursor = db.rawQuery(query, new String[]{id})) {
            if (cursor.moveToFirst()) {
                return cursor.getString(column);
            }
        } catch (Exception e) {
            Log.e("SysFunc", "Error reading library", e);
        }
        return null;
    }

    // A cancelable "please wait" dialog.
    public static class LoadingDialog {
        private final Activity activity;
        private final AlertDialog dialog;

        public LoadingDialog(Activity activity) {
            this.activity = activity;
            dialog = new AlertDialog.Builder(activity)
                    .setView(R.layout.item_dialogloading)
                    .setCancelable(true)
                    .create();
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }

        public void showDialog() {
            if (!activity.isFinishing() && !dialog.isShowing()) dialog.show();
        }

        public void dismissDialog() {
            if (dialog.isShowing() && !activity.isDestroyed()) dialog.dismiss();
        }
    }

    // Plain text rows for AlertDialog.Builder.setAdapter; the layout's root is a TextView.
    public static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {
        public PopupDialogCustomAdapter(Context context, int layout, CharSequence[] items) {
            super(context, layout, items);
        }
    }

    // Rows with a checkbox; getCheckedItems maps position -> checked.
    public static class PopupDialogCustomAdapterCheck extends ArrayAdapter<CharSequence> {
        private final SparseBooleanArray checked = new SparseBooleanArray();

        public PopupDialogCustomAdapterCheck(Context context, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, R.id.item_text, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            CheckBox box = row.findViewById(R.id.item_checkbox);
            // Clear the listener first: a reused row must not write into another position.
            box.setOnCheckedChangeListener(null);
            box.setChecked(checked.get(position));
            box.setOnCheckedChangeListener((b, isChecked) -> checked.put(position, isChecked));
            return row;
        }

        public SparseBooleanArray getCheckedItems() {
            return checked;
        }
    }

    // FrequencyView rows: name and "<freq> Hz" (no frequency for the library list).
    public static class CustomAdapterIcon extends ArrayAdapter<String> {
        private final ArrayList<String> freqs;
        private int selected = -1;

        public CustomAdapterIcon(Context context, ArrayList<String> names, ArrayList<String> freqs) {
            super(context, R.layout.itemlist_iconfrequency, R.id.itemTitle, names);
            this.freqs = freqs;
        }

        public void setSelectedPosition(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView num = row.findViewById(R.id.num);
            if (freqs != null && position < freqs.size()) {
                num.setText(freqs.get(position) + " Hz");
                num.setVisibility(View.VISIBLE);
            } else {
                num.setText("");
                num.setVisibility(View.GONE);
            }
            row.setBackgroundColor(position == selected
                    ? ContextCompat.getColor(getContext(), R.color.onpresslist) : Color.TRANSPARENT);
            return row;
        }
    }

    // PresetView rows: preset name and date.
    public static class CustomAdapterPreset extends ArrayAdapter<String> {
        private final ArrayList<String> dates;

        public CustomAdapterPreset(Context context, ArrayList<String> names, ArrayList<String> dates) {
            super(context, R.layout.itemlist_iconpreset, R.id.prename, names);
            this.dates = dates;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView date = row.findViewById(R.id.predate);
            date.setText(position < dates.size() ? dates.get(position) : "");
            return row;
        }
    }

    // A preset's frequencies: name, and the period on VS2/BLE2 devices. The lists are the
    // caller's live lists.
    public static class CustomAdapterIconPreset extends ArrayAdapter<String> {
        private final ArrayList<Integer> periods;
        private final boolean showPeriod;

        public CustomAdapterIconPreset(Context context, ArrayList<String> names, ArrayList<Integer> periods, String ble) {
            super(context, R.layout.itemlist_iconfrequency, R.id.itemTitle, names);
            this.periods = periods;
            showPeriod = ble.startsWith("VS2") || ble.startsWith("BLE2");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView num = row.findViewById(R.id.num);
            if (showPeriod && position < periods.size()) {
                num.setText(String.valueOf(periods.get(position)));
                num.setVisibility(View.VISIBLE);
            } else {
                num.setText("");
                num.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
