/*
 * Shows a splash screen with a version label and installs the process-wide exception handler.
 * After 700 ms it opens ActivationCodeActivity and finishes, but on API 23 and up it does so only
 * if write-storage permission is already granted. Otherwise it requests the permission and waits
 * for the result callback. A denial shows a toast and leaves the splash on screen.
 */
package com.belvedex.keyboard.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvedex.keyboard.app.R;
import com.belvedex.keyboard.app.util.CustomizedExceptionHandler;

public class SplashActivity extends AppCompatActivity {
    Handler handler = new Handler();
    private static final int REQUEST_CODE = 122;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();

        ((TextView)findViewById(R.id.version_tv)).setText("K\u0289ny\u0268rda'\u014b Juro\u0301: 1.0.3");

        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/mnt/sdcard/"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Returning here leaves the next step to onRequestPermissionsResult, which
                        // matches this request by code 101.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        return;
                    } else {
                        Intent intent = new Intent(SplashActivity.this, ActivationCodeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else {
                    // Below API 23 the permission is granted at install, so no runtime check is
                    // needed.
                    Intent intent = new Intent(SplashActivity.this, ActivationCodeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 700L);
    }

    @Override
    protected void onDestroy() {
        // A splash left within the 700 ms no longer opens the activation screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 101) {
                // The grant is re-read with checkSelfPermission rather than from grantResults;
                // after a denial nothing asks again, so the user stays on the splash.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(SplashActivity.this, "Permission Denied", Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    Intent intent = new Intent(SplashActivity.this, ActivationCodeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
