/*
 * startActivityForResult packs the permissions into an extra. onCreate unpacks them. onResume
 * checks them once, then either finishes at once or asks for the missing ones.
 * onRequestPermissionsResult turns the answer into the result code, which the caller reads in
 * onActivityResult under the requestCode it passed.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.aliyun.iot.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions it is started with and returns PERMISSIONS_GRANTED when all
 * are granted, PERMISSIONS_DENIED otherwise. Start it with startActivityForResult(activity,
 * requestCode, permissions...).
 */
public class PermissionsActivity extends Activity {
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;
    private static final String EXTRA_PERMISSIONS = "com.aliyun.iot.ilop.demo.permission.extra";
    /**
     * Used only between this activity and the system dialog; the caller's code goes to
     * startActivityForResult instead.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private String[] permissions;
    /**
     * onResume runs again when the permission dialog closes; this flag keeps that second pass from
     * asking again.
     */
    private boolean requested;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // With no extra there is nothing to check, so the screen finishes as granted.
        if (permissions == null) permissions = new String[0];
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requested) return;
        requested = true;
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Only permissions not yet held are asked for; if all are held, the screen finishes
            // without showing the dialog.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            finishWith(PERMISSIONS_GRANTED);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        for (int result : grantResults) {
            // One refusal is enough for DENIED, shown with a toast.
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                finishWith(PERMISSIONS_DENIED);
                return;
            }
        }
        // An empty result, as when the request is interrupted, counts as denied.
        finishWith(grantResults.length > 0 ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
    }

    private void finishWith(int result) {
        setResult(result);
        finish();
    }
}
