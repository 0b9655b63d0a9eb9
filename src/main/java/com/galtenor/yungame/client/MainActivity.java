/*
 * Lets the user enter a server IPv4 address and opens either a video screen with a chosen
 * orientation or a shared camera preview test against it, remembering the last address used.
 * Clicks on every button go through onClick, which validates the typed address and checks
 * connectivity before calling launchVideo or startCameraTest. Both of those save the address to
 * default shared preferences, and onCreate reads it back to prefill the input. onResume shows the
 * device's first non-loopback IPv4 address. The prefs field is assigned in onCreate and must be
 * set before any click handler runs.
 */
package com.galtenor.yungame.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.yungame.R;
import com.galtenor.yungame.test.SharedCameraPreviewTestActivity;
import com.galtenor.yungame.token.DeviceTokenProvider;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Acts as its own click listener for each button registered in onCreate.
 */
public class MainActivity extends Activity implements View.OnClickListener{

    private EditText remoteAddressInput;
    private Button submitButton;
    private Button submitPortButton;
    private Button submitLandscapeButton;
    private Button cameraTestButton;
    private Button settingsButton;
    private TextView localAddressView;
    private SharedPreferences prefs;

    private void putServerExtras(Intent intent, String remoteAddr){
        String[] parts = remoteAddr.split(":");
        intent.putExtra("server_addr", parts[0]);
        if(parts.length > 1) {
            try {
                int port = Integer.parseInt(parts[1]);
                intent.putExtra("server_port", port);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Passes the whole address string as server_addr with no port split, along with the configured
     * home package and the orientation code chosen in onClick, then records the address as the
     * last one used.
     */
    private void launchVideo(String remoteAddr, int orientation) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, VideoActivity.class);

        intent.putExtra("server_addr", remoteAddr);
        intent.putExtra("home_package", prefs.getString("pref_home_package", "com.supercell.clashofclans.kunlun"));
        intent.putExtra("screen_orientation", orientation);
        startActivity(intent);
        // Both launch paths write the last address while holding the activity's monitor, since
        // startCameraTest does so from a background thread.
        synchronized (MainActivity.this) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_last_remote_ip_addr", remoteAddr);
            editor.apply();
        }
    }

    private void startCameraTest(final String remoteAddr) {
        // Builds and starts the intent on a new thread rather than the UI thread; the prefs field
        // must already be set by onCreate.
        Thread thread = new Thread() {
            public void run() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SharedCameraPreviewTestActivity.class);

                putServerExtras(intent, remoteAddr);
                intent.putExtra("home_package", prefs.getString("pref_home_package", ""));
                // Adds session_token0 and session_token1, each being the device token with the
                // loop index appended, e.g. "<token>-0" and "<token>-1".
                for (int i = 0; i < 2; i++) {
                    String token = DeviceTokenProvider.getToken(MainActivity.this);
                    intent.putExtra("session_token" + i,
                            String.format("%s-%d", token, i));
                }
                startActivity(intent);
                synchronized (MainActivity.this) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_last_remote_ip_addr", remoteAddr);
                    editor.apply();
                }
            }
        };
        thread.start();
    }

    /**
     * Returns false when there is no active network or it is not connected, so callers can stop
     * before launching anything.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

    private boolean isValidIpAddress(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress)) {
            return false;
        }
        // The -1 limit keeps trailing empty pieces, so "1.2.3." yields four parts whose last one
        // is empty and fails parsing, instead of being dropped and counted as three.
        String[] parts = ipAddress.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int digit;
        for (int i = 0; i < parts.length; i++) {
            try {
                digit = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
            if (digit < 0 || digit > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first IPv4, non-loopback address in interface enumeration order; any exception
     * is logged and, like finding no such address, yields the fallback text.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface
                    .getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            android.util.Log.e("IP Address:", ex.toString());
        }
        return "no ip address";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        submitPortButton = (Button) findViewById(R.id.submit_port);
        submitPortButton.setOnClickListener(this);

        submitLandscapeButton = (Button) findViewById(R.id.submit_landscape);
        submitLandscapeButton.setOnClickListener(this);

        cameraTestButton = (Button) findViewById(R.id.start_shared_camera_test);
        cameraTestButton.setOnClickListener(this);

        remoteAddressInput = (EditText) findViewById(R.id.remote_addr);
        localAddressView = (TextView) findViewById(R.id.local_addr);

        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Prefills the field only when it is empty and the stored address passes the same check
        // the buttons use, so a bad saved value is never shown.
        if(TextUtils.isEmpty(remoteAddressInput.getText())){
            String lastRemoteAddr = prefs.getString("pref_last_remote_ip_addr", "");
            if(isValidIpAddress(lastRemoteAddr)){
                remoteAddressInput.setText(lastRemoteAddr);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once in onCreate, so the label reflects network
        // changes made while the activity was in the background.
        localAddressView.setText("local ip:" + getLocalIpAddress());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
            case R.id.submit_port:
            case R.id.submit_landscape:
                String remoteAddr = remoteAddressInput.getText().toString();
                // Invalid input is rejected with a toast and the field is cleared before the
                // network check runs.
                if (!isValidIpAddress(remoteAddr)) {
                    Toast.makeText(this, "not a valid ip address", Toast.LENGTH_SHORT).show();
                    remoteAddressInput.setText("");
                    return;
                }
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Orientation code by button: submit_port passes 1, submit_landscape passes 6, and
                // plain submit falls through to 4.
                launchVideo(remoteAddr, view.getId() == R.id.submit_port ? 1 :
                        (view.getId() == R.id.submit_landscape ? 6: 4));
                break;
            case R.id.start_shared_camera_test:
                // Reuses the remoteAddr variable declared in the earlier case; this path repeats
                // the same validation and network check before starting the camera test.
                remoteAddr = remoteAddressInput.getText().toString();
                if (!isValidIpAddress(remoteAddr)) {
                    Toast.makeText(this, "not a valid ip address", Toast.LENGTH_SHORT).show();
                    remoteAddressInput.setText("");
                    return;
                }
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                    return;
                }
                startCameraTest(remoteAddr);
                break;
            case R.id.settings:
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                Log.w("MainActivity", "unknown click event");
        }
    }
}
