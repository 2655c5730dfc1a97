package com.nortatra.violetshield;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

/**
 * Launcher screen: applies the saved language, asks for the Bluetooth permissions where Android
 * needs them at run time, then opens MainActivity. The language menus restart the app through it.
 */
public class SplashScreen extends AppCompatActivity {

    private static final String[] BLE_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_splashscreen);

        ImageView gif = findViewById(R.id.loadingGif);
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gif);
        TextView version = findViewById(R.id.loadingversion);
        try {
            version.setText(getString(R.string.version) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // From Android 12 the scan and the device names need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (checkSelfPermission(BLE_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(BLE_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, BLE_PERMISSIONS, 1);
        } else {
            openMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The home screen opens also when the user refuses; the search screen then lists nothing.
        openMain();
    }

    private void openMain() {
        // The splash stays one second.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, 1000);
    }
}
