/*
 * Lets the user edit the app's settings: switches, and text fields for streaming, server and test
 * values. onCreate binds every view and registers the activity as the switches' checked-change
 * listener and the save button's click listener. Each onResume runs loadSettings, which fills the
 * views from the stored values or from the defaults declared at the bottom of the class. A switch
 * change goes straight to storage through onCheckedChanged. Text fields reach storage only through
 * saveSettings, which validates them all and applies them together, or applies none.
 */
package com.galtenor.yungame.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.galtenor.yungame.R;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

/**
 * Settings screen over the default shared preferences. Each switch is written the moment it is
 * toggled, while text fields are written only when the save button is pressed. The H.265 switch is
 * the exception and is kept in a separate store through PreferenceUtils.
 */
public class SettingsActivity extends Activity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Switches from here down are registered in onCreate with this activity as their
     * OnCheckedChangeListener, so onCheckedChanged matches them by reference to find the key to
     * write.
     */
    private Switch homePackageSwitch;
    private Switch mockLocationSwitch;
    private Switch fixedTokenSwitch;
    private Switch showConnectionStatusSwitch;
    /**
     * EditText fields have no listener; their contents are read only when saveSettings runs from
     * the save button.
     */
    private EditText cameraRotationInput;
    private Button saveButton;
    private Switch remoteRenderSwitch;
    private Switch remoteImeSwitch;
    private Switch remoteNetProxySwitch;
    private Switch transportUdpSwitch;
    private Switch destroyDockerImmediatelySwitch;
    private Switch enableUiAutomationSwitch;
    private Switch videoCbrModeSwitch;
    private Switch audioOpusModeSwitch;
    private Switch newUserModeSwitch;
    private Switch autoTestModeSwitch;

    private Switch videoStreamKcpNackModeSwitch;
    private Switch videoStreamKcpRsFecSwitch;
    private Switch videoStreamKcpPaceSendModeSwitch;
    private Switch videoStreamKcpEnableJitterBufferSwitch;
    private EditText videoStreamKcpJitterBufferMaxDelayInput;
    private Switch enableKcpPacketLossBasedQosSwitch;
    private Switch enableLowDelayModeSwitch;
    private Switch debugRoomSwitch;
    /**
     * The only switch whose value is not stored in prefs; both loadSettings and onCheckedChanged
     * route it through PreferenceUtils under the key "hardware_support_h265".
     */
    private Switch enableH265Switch;
    private EditText customRtmpServerAddrInput;
    private Switch forceDisableDataCacheSwitch;
    private Switch forceDisableGlBufferDataCacheSwitch;

    private Switch useInnerNetworkSwitch;
    private Switch fixIpPortSwitch;

    private EditText bitrateInput;
    private EditText videoIFrameInput;
    private EditText packageNameInput;
    private EditText videoFpsInput;
    private EditText serverIpInput;
    private EditText serverPortInput;
    private EditText chidInput;
    private EditText cloudIdInput;
    private EditText oldUserNumberInput;
    private EditText releaseTimeInput;
    private EditText debugIpInput;
    private EditText uuidInput;

    /**
     * Assigned in onCreate before any other method uses it; loadSettings, saveSettings and
     * onCheckedChanged all read or write through this one instance.
     */
    private SharedPreferences prefs;

    /**
     * Builds one editor and stages every field into it, then applies it once at the end. Each
     * validation failure returns before editor.apply(), so the staged puts are dropped and stored
     * values stay as they were. Checks run in this order: camera orientation, then the numeric and
     * text fields, then the jitter buffer delay. An error in any of them blocks saving every
     * field.
     */
    private void saveSettings() {
        // -1 is a sentinel meaning "not a valid number". It is never one of the accepted
        // orientations, and it falls below the 0–200 jitter range, so a failed parse always takes
        // the rejection branch.
        int value = -1;
        final SharedPreferences.Editor editor = prefs.edit();
        String s = cameraRotationInput.getText().toString();
        // An empty orientation field is reported on its own and stops the save. Unlike the bitrate
        // and other optional fields below, it is never skipped.
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, "input camera orientation", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Text such as "abc" or "90.0" throws here and leaves value at -1, so it is rejected
            // by the check that follows.
            value = Integer.parseInt(s);
        } catch(NumberFormatException e) {
            value = -1;
        }
        // Only these four exact values are accepted. For example "180" is staged, while "45" or
        // "360" shows a message, clears the field and aborts the save.
        if(value == 0 || value == 90 || value == 180 || value == 270) {
            editor.putInt(SettingsActivity.PREF_CAMERA_ORIENTATION, value);
        } else {
            Toast.makeText(this, "camera orientation must be 0/90/180/270", Toast.LENGTH_SHORT).show();
            cameraRotationInput.setText("");
            return;
        }
        // An empty address is skipped rather than saved, so clearing the field keeps the
        // previously stored address.
        if(!TextUtils.isEmpty(customRtmpServerAddrInput.getText())){
            editor.putString(SettingsActivity.PREF_CUSTOM_RTMP_SERVER_ADDR, customRtmpServerAddrInput.getText().toString());
        }
        // Every parseInt in this block shares the catch below. One bad number among these fields
        // aborts the whole save, even if earlier fields in the block parsed.
        try {
            String text = bitrateInput.getText().toString();
            // An empty field is skipped, leaving the stored value (or the default that
            // loadSettings shows) unchanged.
            if (!text.isEmpty()) {
                editor.putInt(SettingsActivity.PREF_BITRATE, Integer.parseInt(text));
            }
            text = videoIFrameInput.getText().toString();
            if (!text.isEmpty()) {
                editor.putInt(SettingsActivity.PREF_VIDEO_I_FRAME, Integer.parseInt(text));
            }
            text = packageNameInput.getText().toString();
            if(!text.isEmpty()){
                editor.putString(SettingsActivity.PREF_PACKAGE_NAME, text);
            }
            text = videoFpsInput.getText().toString();
            if (!text.isEmpty()) {
                // The frame rate is clamped to 20–60 instead of rejected. "15" is stored as 20 and
                // "75" as 60. The field is rewritten with the clamped number, and saving
                // continues.
                value = Integer.parseInt(text);
                if (value < 20) {
                    value = 20;
                    videoFpsInput.setText(String.valueOf(value));
                    Toast.makeText(this, "fps 不得小于20", Toast.LENGTH_SHORT).show();
                } else if (value > 60) {
                    value = 60;
                    videoFpsInput.setText(String.valueOf(value));
                    Toast.makeText(this, "fps 不得大于60", Toast.LENGTH_SHORT).show();
                }
                // The clamped value is staged, not the typed one. The field already shows it, so
                // the screen and storage agree after the save.
                editor.putInt(SettingsActivity.PREF_VIDEO_FPS, value);
            }
            text = serverIpInput.getText().toString();
            if(!text.isEmpty()){
                editor.putString(SettingsActivity.PREF_SERVER_IP, text);
            }
            text = serverPortInput.getText().toString();
            if(!text.isEmpty()){
                // The port is stored as whatever int was typed; only non-numeric text is caught.
                editor.putInt(SettingsActivity.PREF_SERVER_PORT, Integer.parseInt(text));
            }
            text = chidInput.getText().toString();
            if(!text.isEmpty()){
                editor.putInt(SettingsActivity.PREF_CHID, Integer.parseInt(text));
            }
            text = cloudIdInput.getText().toString();
            if(!text.isEmpty()){
                // Both this and the field above hold ints. When either key is absent, loadSettings
                // falls back to a value read from CloudUtils.
                editor.putInt(SettingsActivity.PREF_CLOUD, Integer.parseInt(text));
            }
            text = oldUserNumberInput.getText().toString();
            if (!text.isEmpty()) {
                editor.putInt(SettingsActivity.PREF_OLD_USER_NUMBER, Integer.parseInt(text));
            }
            text = releaseTimeInput.getText().toString();
            if (!text.isEmpty()) {
                editor.putInt(SettingsActivity.PREF_RELEASE_TIME, Integer.parseInt(text));
            }
            text = debugIpInput.getText().toString();
            if (!text.isEmpty()) {
                editor.putString(SettingsActivity.PREF_DEBUG_IP, text);
            }
            text = uuidInput.getText().toString();
            if (!text.isEmpty()) {
                editor.putString(SettingsActivity.PREF_UUID, text);
            }
        } catch (NumberFormatException e) {
            // A number too large for an int, or a lone sign, is rejected like the checks above:
            // nothing on the screen is saved.
            Toast.makeText(this, "invalid number: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Like the orientation, this field must not be empty. Reaching here means every earlier
        // field passed, but an empty delay still discards them all.
        s = videoStreamKcpJitterBufferMaxDelayInput.getText().toString();
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, "input video stream kcp jitter buffer max delay in ms",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A parse failure gives -1, which fails the 0–200 range check below.
            value = Integer.parseInt(s);
        } catch(NumberFormatException e) {
            value = -1;
        }
        // Bounds are inclusive. "0" and "200" are accepted, "201" clears the field and aborts, and
        // "-5" is rejected the same way.
        if(value >= 0 && value <= 200) {
            editor.putInt(SettingsActivity.PREF_VIDEO_STREAM_KCP_JITTER_BUFFER_MAX_DELAY_MS, value);
        } else {
            Toast.makeText(this, "video stream kcp jitter buffer max delay must between 0-200 ms",
                    Toast.LENGTH_SHORT).show();
            videoStreamKcpJitterBufferMaxDelayInput.setText("");
            return;
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // It is reached only when every check above passed.
        editor.apply();
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies stored values into every view, using each key's default when it is absent. Switch
     * listeners are already registered when this runs from onResume. So setChecked on a switch
     * whose state changes fires onCheckedChanged, which writes the shown value back to storage,
     * including a default that was never stored.
     */
    private void loadSettings() {
        final String packageName =
                prefs.getString(SettingsActivity.PREF_HOME_PACKAGE, "");
        // The switch is checked only when the stored string equals this exact package name. The
        // empty default and any other stored value both leave it unchecked.
        homePackageSwitch.setChecked(packageName.equals("com.tencent.mm"));

        // Each boolean's default here decides the switch's state on first launch. Some default to
        // true (connection status, IME, UDP, CBR, Opus and several KCP switches), and the rest
        // default to false.
        mockLocationSwitch.setChecked(
                prefs.getBoolean(SettingsActivity.PREF_MOCK_LOCATION, false));

        fixedTokenSwitch.setChecked(
                prefs.getBoolean(SettingsActivity.PREF_FIXED_TOKEN, false));
        showConnectionStatusSwitch.setChecked(
                prefs.getBoolean(SettingsActivity.PREF_SHOW_CONNECTION_STATUS, true));

        // With no stored orientation the field shows 0, one of the four values saveSettings
        // accepts.
        final int value = prefs.getInt(SettingsActivity.PREF_CAMERA_ORIENTATION, 0);
        cameraRotationInput.setText(Integer.toString(value));

        remoteRenderSwitch.setChecked(prefs.getBoolean(PREF_REMOTE_RENDER, false));
        remoteImeSwitch.setChecked(prefs.getBoolean(PREF_REMOTE_IME, true));
        remoteNetProxySwitch.setChecked(prefs.getBoolean(PREF_REMOTE_NET_PROXY, false));
        transportUdpSwitch.setChecked(prefs.getBoolean(PREF_TRANSPORT_TYPE_UDP, true));
        destroyDockerImmediatelySwitch.setChecked(prefs.getBoolean(PREF_DESTROY_DOCKER_IMMEDIATELY, false));
        enableUiAutomationSwitch.setChecked(prefs.getBoolean(PREF_ENABLE_UI_AUTOMATION, false));
        videoCbrModeSwitch.setChecked(prefs.getBoolean(PREF_VIDEO_CBR_MODE, true));
        // When no address was saved, the field shows DEFAULT_CUSTOM_RTMP_SERVER_ADDR.
        customRtmpServerAddrInput.setText(prefs.getString(PREF_CUSTOM_RTMP_SERVER_ADDR, DEFAULT_CUSTOM_RTMP_SERVER_ADDR));
        forceDisableDataCacheSwitch.setChecked(prefs.getBoolean(PREF_FORCE_DISABLE_DATA_CACHE, false));
        forceDisableGlBufferDataCacheSwitch.setChecked(prefs.getBoolean(PREF_FORCE_DISABLE_GL_BUFFER_DATA_CACHE, false));

        // Int values are shown as decimal text so saveSettings can parse them back with
        // Integer.parseInt.
        bitrateInput.setText(String.valueOf(prefs.getInt(PREF_BITRATE, PREF_BITRATE_DEFAULT_VALUE)));
        final String defaultPackageName = this.getPackageName();
        // Falls back to this app's own package name when none was saved.
        packageNameInput.setText(prefs.getString(PREF_PACKAGE_NAME, defaultPackageName));
        videoIFrameInput.setText(String.valueOf(prefs.getInt(PREF_VIDEO_I_FRAME, PREF_VIDEO_I_FRAME_DEFAULT_VALUE)));

        useInnerNetworkSwitch.setChecked(prefs.getBoolean(
                SettingsActivity.PREF_USE_INNER_NETWORK, false));
        videoFpsInput.setText(String.valueOf(prefs.getInt(
                SettingsActivity.PREF_VIDEO_FPS, PREF_VIDEO_FPS_DEFAULT_VALUE)));

        fixIpPortSwitch.setChecked(prefs.getBoolean(SettingsActivity.PREF_FIX_IP_PORT, false));
        serverIpInput.setText(prefs.getString(PREF_SERVER_IP, DEFAULT_SERVER_IP));
        serverPortInput.setText(String.valueOf(prefs.getInt(PREF_SERVER_PORT,
                DEFAULT_SERVER_PORT)));
        // The fallback comes from CloudUtils each time the key is absent. Once saveSettings stores
        // a value, that stored value is shown instead.
        chidInput.setText(String.valueOf(prefs.getInt(PREF_CHID, CloudUtils.getMetaChannelId(getApplicationContext()))));
        cloudIdInput.setText(String.valueOf(prefs.getInt(PREF_CLOUD, CloudUtils.getMetaCloudId(getApplicationContext()))));

        audioOpusModeSwitch.setChecked(prefs.getBoolean(PREF_AUDIO_OPUS_MODE, true));
        newUserModeSwitch.setChecked(prefs.getBoolean(SettingsActivity.PREF_NEW_USER_MODE, false));
        autoTestModeSwitch.setChecked(prefs.getBoolean(PREF_AUTO_TEST_MODE, false));
        debugRoomSwitch.setChecked(prefs.getBoolean(PREF_DEBUG_ROOM, false));
        // H.265 support is kept in a separate store, not in the default preferences
        final int hardwareSupportH265 = PreferenceUtils.getInt(getApplicationContext(), "hardware_support_h265", 1);
        // The default of 1 means the switch starts checked when nothing was stored; any stored
        // value other than 1 shows it unchecked.
        enableH265Switch.setChecked(hardwareSupportH265 == 1);
        // Defaults of 1000 and 7200 are shown until the user saves other values.
        oldUserNumberInput.setText(String.valueOf(prefs.getInt(PREF_OLD_USER_NUMBER, 1000)));
        releaseTimeInput.setText(String.valueOf(prefs.getInt(PREF_RELEASE_TIME, 7200)));
        debugIpInput.setText(prefs.getString(PREF_DEBUG_IP, ""));
        uuidInput.setText(prefs.getString(PREF_UUID, ""));

        videoStreamKcpNackModeSwitch.setChecked(prefs.getBoolean(PREF_VIDEO_STREAM_KCP_NACK_MODE, true));
        videoStreamKcpRsFecSwitch.setChecked(prefs.getBoolean(PREF_VIDEO_STREAM_KCP_RS_FEC, true));
        videoStreamKcpPaceSendModeSwitch.setChecked(prefs.getBoolean(PREF_VIDEO_STREAM_KCP_PACE_SEND_MODE, false));
        videoStreamKcpEnableJitterBufferSwitch.setChecked(prefs.getBoolean(PREF_VIDEO_STREAM_KCP_ENABLE_JITTER_BUFFER, true));
        // The default of 30 lies inside the 0–200 range saveSettings enforces, so saving without
        // edits passes that check.
        videoStreamKcpJitterBufferMaxDelayInput.setText(Integer.toString(prefs.getInt(PREF_VIDEO_STREAM_KCP_JITTER_BUFFER_MAX_DELAY_MS, 30)));
        enableKcpPacketLossBasedQosSwitch.setChecked(prefs.getBoolean(PREF_ENABLE_KCP_PACKET_LOSS_BASE_QOS, true));
        enableLowDelayModeSwitch.setChecked(prefs.getBoolean(PREF_ENABLE_LOW_DELAY_MODE, true));
    }

    /**
     * Binds views and registers listeners but loads no values. Loading happens in onResume, which
     * always follows onCreate, so the fields are filled before the user can touch them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null
        // and the following listener calls throw.
        setContentView(R.layout.activity_settings);

        // The default shared preferences are the same store for every activity of this app that
        // uses the same keys.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        homePackageSwitch = (Switch) findViewById(R.id.home_package_mm_switch);
        homePackageSwitch.setOnCheckedChangeListener(this);

        mockLocationSwitch = (Switch) findViewById(R.id.mock_location_switch);
        mockLocationSwitch.setOnCheckedChangeListener(this);

        fixedTokenSwitch = (Switch) findViewById(R.id.fixed_token_switch);
        fixedTokenSwitch.setOnCheckedChangeListener(this);
        showConnectionStatusSwitch =
                (Switch) findViewById(R.id.show_connection_status_switch);
        showConnectionStatusSwitch.setOnCheckedChangeListener(this);

        // No listener is attached here; the orientation reaches storage only through the save
        // button.
        cameraRotationInput = (EditText) findViewById(R.id.camera_rotation);

        saveButton = (Button) findViewById(R.id.settings_save);
        // onClick checks the view id, so only this button triggers saveSettings.
        saveButton.setOnClickListener(this);

        remoteRenderSwitch = (Switch) findViewById(R.id.remote_render_switch);
        remoteRenderSwitch.setOnCheckedChangeListener(this);
        remoteImeSwitch = (Switch) findViewById(R.id.remote_ime_switch);
        remoteImeSwitch.setOnCheckedChangeListener(this);
        remoteNetProxySwitch = (Switch) findViewById(R.id.remote_net_proxy_switch);
        remoteNetProxySwitch.setOnCheckedChangeListener(this);
        transportUdpSwitch = (Switch) findViewById(R.id.transport_udp_switch);
        transportUdpSwitch.setOnCheckedChangeListener(this);
        destroyDockerImmediatelySwitch = (Switch) findViewById(R.id.destroy_docker_immediately_switch);
        destroyDockerImmediatelySwitch.setOnCheckedChangeListener(this);
        enableUiAutomationSwitch = (Switch) findViewById(R.id.enable_ui_automation_switch);
        enableUiAutomationSwitch.setOnCheckedChangeListener(this);
        videoCbrModeSwitch = (Switch)findViewById(R.id.video_cbr_mode_switch);
        videoCbrModeSwitch.setOnCheckedChangeListener(this);
        audioOpusModeSwitch = (Switch) findViewById(R.id.audio_opus_mode_switch);
        audioOpusModeSwitch.setOnCheckedChangeListener(this);
        autoTestModeSwitch = (Switch) findViewById(R.id.auto_mode_switch);
        autoTestModeSwitch.setOnCheckedChangeListener(this);
        newUserModeSwitch = (Switch) findViewById(R.id.new_user_mode_switch);
        newUserModeSwitch.setOnCheckedChangeListener(this);
        debugRoomSwitch = (Switch) findViewById(R.id.switch_debug_room);
        debugRoomSwitch.setOnCheckedChangeListener(this);
        enableH265Switch = (Switch) findViewById(R.id.switch_enable_h265);
        enableH265Switch.setOnCheckedChangeListener(this);
        // The debug IP field, like the other EditTexts, is saved only through the save button.
        debugIpInput = (EditText) findViewById(R.id.input_debug_ip);

        videoStreamKcpNackModeSwitch = (Switch)findViewById(R.id.video_stream_kcp_nack_mode_switch);
        videoStreamKcpNackModeSwitch.setOnCheckedChangeListener(this);
        videoStreamKcpRsFecSwitch = (Switch)findViewById(R.id.video_stream_kcp_rs_fec_switch);
        videoStreamKcpRsFecSwitch.setOnCheckedChangeListener(this);
        videoStreamKcpPaceSendModeSwitch = (Switch)findViewById(R.id.video_stream_kcp_pace_send_mode_switch);
        videoStreamKcpPaceSendModeSwitch.setOnCheckedChangeListener(this);

        videoStreamKcpEnableJitterBufferSwitch = (Switch)findViewById(R.id.video_stream_kcp_enable_jitter_buffer_switch);
        videoStreamKcpEnableJitterBufferSwitch.setOnCheckedChangeListener(this);
        // Plain text field; its 0–200 range is checked only at save time.
        videoStreamKcpJitterBufferMaxDelayInput = (EditText)findViewById(R.id.video_stream_kcp_jitter_buffer_max_delay_ms);

        enableKcpPacketLossBasedQosSwitch = (Switch)findViewById(R.id.enable_kcp_packet_loss_based_qos_switch);
        enableKcpPacketLossBasedQosSwitch.setOnCheckedChangeListener(this);
        enableLowDelayModeSwitch = (Switch)findViewById(R.id.enable_low_delay_mode_switch);
        enableLowDelayModeSwitch.setOnCheckedChangeListener(this);
        customRtmpServerAddrInput = (EditText)findViewById(R.id.custom_rtmp_server_addr);
        forceDisableDataCacheSwitch = (Switch) findViewById(R.id.force_disable_data_cache_switch);
        forceDisableDataCacheSwitch.setOnCheckedChangeListener(this);
        forceDisableGlBufferDataCacheSwitch = (Switch) findViewById(R.id.force_disable_gl_buffer_data_cache_switch);
        forceDisableGlBufferDataCacheSwitch.setOnCheckedChangeListener(this);
        useInnerNetworkSwitch = (Switch) findViewById(R.id.use_inner_network_switch);
        useInnerNetworkSwitch.setOnCheckedChangeListener(this);
        bitrateInput = (EditText) findViewById(R.id.input_bitrate);
        videoIFrameInput = (EditText) findViewById(R.id.input_video_iframe);
        packageNameInput = (EditText) findViewById(R.id.input_package_name);
        videoFpsInput = (EditText) findViewById(R.id.input_video_fps);
        fixIpPortSwitch = (Switch) findViewById(R.id.fixed_ip_and_port);
        fixIpPortSwitch.setOnCheckedChangeListener(this);
        serverIpInput = (EditText) findViewById(R.id.input_server_ip);
        serverPortInput = (EditText) findViewById(R.id.input_server_port);
        chidInput = (EditText) findViewById(R.id.input_chid);
        cloudIdInput = (EditText) findViewById(R.id.input_cloud_id);
        oldUserNumberInput = (EditText) findViewById(R.id.input_old_user_number);
        releaseTimeInput = (EditText) findViewById(R.id.input_yun_game_release_time);
        uuidInput = (EditText) findViewById(R.id.input_uuid);
    }

    /**
     * Reloads on every resume, not only on first creation. Typed text that was not saved is
     * replaced by stored values when the user leaves the screen and comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadSettings();
    }

    /**
     * Any other view sent to this listener is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.settings_save) {
            saveSettings();
        }
    }

    /**
     * Writes one key per toggle and applies it at once. Branches are matched by object identity
     * with the fields bound in onCreate. Each branch opens its own editor, and the shared apply()
     * at the end commits it.
     */
    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        SharedPreferences.Editor editor;
        // Stores a fixed package name when checked and an empty string when unchecked.
        // loadSettings reads it back by exact match.
        if (button == homePackageSwitch) {
            final String text = isChecked ? "com.tencent.mm" : "";
            editor = prefs.edit();
            editor.putString(PREF_HOME_PACKAGE, text);
        } else if (button == mockLocationSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_MOCK_LOCATION, isChecked);
        } else if (button == fixedTokenSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_FIXED_TOKEN, isChecked);
        } else if (button == showConnectionStatusSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_SHOW_CONNECTION_STATUS, isChecked);
        } else if (button == remoteRenderSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_REMOTE_RENDER, isChecked);
        } else if (button == remoteImeSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_REMOTE_IME, isChecked);
        } else if (button == remoteNetProxySwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_REMOTE_NET_PROXY, isChecked);
        } else if (button == transportUdpSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_TRANSPORT_TYPE_UDP, isChecked);
        } else if (button == destroyDockerImmediatelySwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_DESTROY_DOCKER_IMMEDIATELY, isChecked);
        } else if (button == enableUiAutomationSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_ENABLE_UI_AUTOMATION, isChecked);
        }  else if (button == videoCbrModeSwitch) {
            editor = prefs.edit();
            editor.putBoolean(PREF_VIDEO_CBR_MODE, isChecked);
        } else if(button == forceDisableDataCacheSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_FORCE_DISABLE_DATA_CACHE, isChecked);
        } else if (button == forceDisableGlBufferDataCacheSwitch) {
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_FORCE_DISABLE_GL_BUFFER_DATA_CACHE, isChecked);
        } else if(button == useInnerNetworkSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_USE_INNER_NETWORK, isChecked);
        } else if(button == fixIpPortSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_FIX_IP_PORT, isChecked);
        }else if(button == audioOpusModeSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_AUDIO_OPUS_MODE, isChecked);
        }else if(button == autoTestModeSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_AUTO_TEST_MODE, isChecked);
        } else if (button == newUserModeSwitch) {
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_NEW_USER_MODE, isChecked);
        } else if (button == debugRoomSwitch) {
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_DEBUG_ROOM, isChecked);
        } else if (button == enableH265Switch) {
            // H.265 goes to the PreferenceUtils store as 1 or 0. This branch returns early because it
            // never assigns the preferences editor.
            PreferenceUtils.putValue(getApplicationContext(), "hardware_support_h265", isChecked ? 1 : 0);
            return;
        } else if(button == videoStreamKcpNackModeSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_VIDEO_STREAM_KCP_NACK_MODE, isChecked);
        } else if(button == videoStreamKcpRsFecSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_VIDEO_STREAM_KCP_RS_FEC, isChecked);
        } else if(button == videoStreamKcpPaceSendModeSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_VIDEO_STREAM_KCP_PACE_SEND_MODE, isChecked);
        }else if(button == videoStreamKcpEnableJitterBufferSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_VIDEO_STREAM_KCP_ENABLE_JITTER_BUFFER, isChecked);
        }else if(button == enableKcpPacketLossBasedQosSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_ENABLE_KCP_PACKET_LOSS_BASE_QOS, isChecked);
        }else if(button == enableLowDelayModeSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_ENABLE_LOW_DELAY_MODE, isChecked);
        }else if(button == forceDisableDataCacheSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_FORCE_DISABLE_DATA_CACHE, isChecked);
        }else if(button == forceDisableGlBufferDataCacheSwitch){
            editor = prefs.edit();
            editor.putBoolean(SettingsActivity.PREF_FORCE_DISABLE_GL_BUFFER_DATA_CACHE, isChecked);
        }else {
            // A button not matched above leaves editor unassigned, so this return is needed before
            // the shared apply() call.
            return;
        }
        // Reached only by branches that assigned editor; apply() writes in the background without
        // blocking the UI thread.
        editor.apply();
    }

    /**
     * Preference keys used by loadSettings, saveSettings and onCheckedChanged. Being public
     * static, any class can read the same stored values with them.
     */
    public static final String PREF_HOME_PACKAGE = "pref_home_package";

    public static final String PREF_MOCK_LOCATION = "pref_mock_location";

    public static final String PREF_FIXED_TOKEN = "pref_fixed_token";

    public static final String PREF_SHOW_CONNECTION_STATUS = "pref_show_connection_status";

    /**
     * Stored as an int that saveSettings limits to 0, 90, 180 or 270.
     */
    public static final String PREF_CAMERA_ORIENTATION = "pref_camera_orientation";

    public static final String PREF_REMOTE_RENDER = "pref_remote_render";

    public static final String PREF_REMOTE_IME = "pref_remote_ime";

    public static final String PREF_REMOTE_NET_PROXY = "pref_remote_net_proxy";

    public static final String PREF_VIDEO_CBR_MODE = "pref_video_cbr_mode";

    public static final String PREF_CUSTOM_RTMP_SERVER_ADDR = "pref_custom_rtmp_server_addr";

    public static final String PREF_TRANSPORT_TYPE_UDP = "pref_transport_type_udp";

    public static final String PREF_DESTROY_DOCKER_IMMEDIATELY = "pref_destroy_docker_immediately";

    public static final String PREF_ENABLE_UI_AUTOMATION = "pref_enable_ui_automation";

    public static final String PREF_PACKAGE_NAME = "pref_package_name";

    public static final String PREF_BITRATE = "pref_bitrate";

    public static final String PREF_VIDEO_I_FRAME = "pref_video_i_frame";

    /**
     * Stored as an int that saveSettings clamps to 20–60.
     */
    public static final String PREF_VIDEO_FPS = "pref_video_fps";

    public static final String PREF_USE_INNER_NETWORK = "pref_use_inner_network";

    public static final String PREF_FIX_IP_PORT = "pref_fix_ip_port";
    public static final String PREF_SERVER_IP = "pref_server_ip";
    public static final String PREF_SERVER_PORT = "pref_server_port";

    public static final String PREF_CHID = "pref_chid";
    public static final String PREF_CLOUD = "pref_cloud";

    public static final String PREF_OLD_USER_NUMBER = "pref_old_user_number";
    public static final String PREF_RELEASE_TIME = "pref_release_time";
    public static final String PREF_DEBUG_IP = "pref_debug_ip";

    public static final String PREF_FORCE_DISABLE_DATA_CACHE = "pref_force_disable_data_cache";

    public static final String PREF_FORCE_DISABLE_GL_BUFFER_DATA_CACHE = "pref_force_disable_gl_buffer_data_cache";

    public static final String PREF_AUDIO_OPUS_MODE = "pref_audio_opus_mode";

    public static final String PREF_AUTO_TEST_MODE = "pref_auto_test_mode";

    public static final String PREF_NEW_USER_MODE = "pref_new_user_mode";
    public static final String PREF_DEBUG_ROOM = "pref_debug_room";
    public static final String PREF_UUID = "pref_uuid";

    public static final String PREF_VIDEO_STREAM_KCP_NACK_MODE = "pref_video_stream_kcp_nack_mode";
    public static final String PREF_VIDEO_STREAM_KCP_RS_FEC = "pref_video_stream_kcp_rs_fec";
    public static final String PREF_VIDEO_STREAM_KCP_PACE_SEND_MODE = "pref_video_stream_kcp_pace_send_mode";
    public static final String PREF_VIDEO_STREAM_KCP_ENABLE_JITTER_BUFFER = "pref_video_stream_kcp_enable_jitter_buffer";
    /**
     * Stored as an int in milliseconds; saveSettings accepts only 0–200.
     */
    public static final String PREF_VIDEO_STREAM_KCP_JITTER_BUFFER_MAX_DELAY_MS = "pref_video_stream_kcp_jitter_buffer_max_delay_ms";

    public static final String PREF_ENABLE_KCP_PACKET_LOSS_BASE_QOS = "pref_enable_kcp_packet_loss_based_qos";
    public static final String PREF_ENABLE_LOW_DELAY_MODE = "pref_enable_low_delay_mode";

    /**
     * Fallbacks that loadSettings shows when the matching key has never been saved. The fps
     * default of 30 lies within the 20–60 clamp range.
     */
    public static final int PREF_BITRATE_DEFAULT_VALUE = 3000000;
    public static final int PREF_VIDEO_I_FRAME_DEFAULT_VALUE = 3000;
    public static final int PREF_VIDEO_FPS_DEFAULT_VALUE = 30;

    /**
     * Shown in the server IP and port fields until saveSettings stores other values.
     */
    public static final String DEFAULT_SERVER_IP = "10.0.0.61";
    public static final int DEFAULT_SERVER_PORT = 20485;
    /**
     * Shown in the custom address field until a non-empty address is saved.
     */
    public static final String DEFAULT_CUSTOM_RTMP_SERVER_ADDR = "rtmp://10.0.0.95:1935/mystream/1";
}
