/*
 * Asks for SMS, phone-state, internet and boot permissions at start, and once every one is granted
 * it initializes the Mpats library and shows its token and IMSI strings. Init runs either straight
 * from onCreate or later from the permission-result callback, whichever path finds everything
 * granted. A local broadcast receiver is registered in onCreate and unregistered in onDestroy. It
 * takes messages sent on this package's ".MPATS" action, hands those with a nonzero type to
 * MpatsNotification as system notifications, and fills in the message views.
 */
package com.valronor.mpatsdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mpats.lib.Mpats;

public class MainActivity extends AppCompatActivity {
    /**
     * Four permission names, all requested together through the permissions array below.
     */
    private final String BOOT_COMPLETED = "android.permission.RECEIVE_BOOT_COMPLETED";
    private final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private final String INTERNET = "android.permission.INTERNET";
    private final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;

    private TextView msgNotice;
    private TextView msgTitle;
    private TextView msgContent;

    /**
     * Lets onRequestPermissionsResult tell the answer to this activity's request apart from any
     * other.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    String[] permissions = {RECEIVE_SMS, READ_PHONE_STATE, INTERNET, BOOT_COMPLETED};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerLocalReceiver();

        // When something is missing, the system dialog is shown and init plus setUI wait for
        // onRequestPermissionsResult instead.
        boolean isAllGranted = checkPermissionAllGranted(permissions);

        if (isAllGranted) {
            Mpats.init(getApplicationContext());
            setUI();
        } else {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
        }

        // setUI only reads the token and imsi views, so these three lookups after it don't change
        // its result; receiveMsg needs them.
        msgNotice = findViewById(R.id.msg_notice);
        msgTitle = findViewById(R.id.msg_title);
        msgContent = findViewById(R.id.msg_content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerLocalReceiver; the manager holds the receiver, which as an inner
        // class keeps a reference to this activity.
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes other than MY_PERMISSION_REQUEST_CODE are ignored.
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CODE:
                // A single denied permission skips init. An empty grantResults array means the
                // request was cancelled, which skips it too.
                boolean isAllGranted = grantResults.length > 0;
                for (int grant : grantResults
                ) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    Mpats.init(this);
                    setUI();
                } else {
                    // Without init and setUI, the token and IMSI views stay unfilled.
                    Toast.makeText(this, "请手动开启必要的权限，否则程序将无法运行!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void registerLocalReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        // The action is the runtime package name plus ".MPATS", e.g. "com.valronor.mpatsdemo"
        // gives "com.valronor.mpatsdemo.MPATS"; only local broadcasts in this process carrying it
        // reach the receiver.
        intentFilter.addAction(getPackageName() + ".MPATS");
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    /**
     * Stops at the first permission not granted; an empty array counts as all granted.
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void setUI() {
        // No network only triggers a warning; the token and IMSI are still read and shown.
        if (!Mpats.isNetworkAvailable(this)) {
            Toast.makeText(this, "当前无网络连接，请打开网络后重新开启本应用", Toast.LENGTH_SHORT).show();
        }

        TextView token = findViewById(R.id.token);
        TextView imsi = findViewById(R.id.imsi);
        String tokenStr = Mpats.getTokenStr(this);
        String imsiStr = Mpats.getImsiStr(this);
        token.setText(tokenStr);
        imsi.setText(imsiStr);
    }

    private void receiveMsg(String title, String content) {
        // The notice view is made visible only once a message has arrived.
        msgNotice.setVisibility(View.VISIBLE);
        msgTitle.setText(title);
        msgContent.setText(content);
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String link = intent.getStringExtra("link");
            // A missing "type" extra reads as 0 and the message is dropped; 18 treats "link" as a
            // package to launch, and any other nonzero value treats it as a URI to view.
            int type = intent.getIntExtra("type", 0);

            if (type != 0) {
                MpatsNotification.sendNotification(MainActivity.this, title, content, link, type);
                receiveMsg(title, content);
            }
        }
    }

}
