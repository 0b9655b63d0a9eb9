/*
 * Captures microphone audio and streams the encoded frames to the presenter's session.
 * setRecordingEnabled(true) checks the record-audio permission and asks for it if it is missing.
 * When the permission is granted, it builds an AudioRecord and an AudioEncoder whose frameCallback
 * forwards each encoded frame; without the permission it sends one empty frame instead. Disabling,
 * or calling stopRecording, stops the encoder and clears the field, and a non-null encoder field
 * is what marks recording as on.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import com.galtenor.yungame.client.AudioEncoder;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;

import java.util.ArrayList;

/**
 * 录音类
 */
public class AudioRecorder {
    private final PlayerPresenter presenter;
    private AudioEncoder audioEncoder;
    private final AudioEncoder.EncodedFrameListener frameCallback = new AudioEncoder.EncodedFrameListener() {
        @Override
        public void onEncodedFrame(byte[] frame, int flags) {
            // Frames that arrive after recording was disabled, when the field is null, are
            // dropped.
            if (audioEncoder == null) {
                Log.w("lbclda:AudioEncoder", "audio recording disabled, ignore");
                return;
            }
            if (presenter.getSession().getSession() != null) {
                // The config flag is the BUFFER_FLAG_CODEC_CONFIG bit: flags 2 gives true and
                // flags 1 gives false. Frames are dropped while the session has no inner session.
                presenter.getSession().getSession().sendAudioRecordFrame((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, frame);
            }
        }
    };

    public AudioRecorder(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    @SuppressLint("MissingPermission")
    private AudioRecord createAudioRecord() {
        int samplingRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int encodingPcmBit = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(samplingRate, channelConfig, encodingPcmBit);
        // Five times the minimum size for 44.1 kHz mono 16-bit PCM; for example, a minimum of 3584
        // bytes gives 17920.
        int bufferSize = minBufferSize * 5;
        return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, samplingRate, channelConfig, encodingPcmBit, bufferSize);
    }

    public void setRecordingEnabled(boolean enabled) {
        if (enabled) {
            if (audioEncoder != null) {
                Log.w("lbclda:AudioEncoder", "enable audio record while already enabled");
                return;
            }

            if (Settings.enabled) {
                Log.i("lbclda:AudioEncoder", "start audio record");
            }

            if (presenter.getActivity() != null && !PermissionUtils.hasPermission(presenter.getActivity(), Manifest.permission.RECORD_AUDIO)) {
                ArrayList<String> list = new ArrayList();
                list.add(Manifest.permission.RECORD_AUDIO);
                PermissionUtils.requestPermissions(presenter.getActivity(), list);
            }

            // Permission is checked again after the request, so the encoder starts only if the
            // permission is granted at this point.
            if (presenter.getActivity() != null && PermissionUtils.hasPermission(presenter.getActivity(), Manifest.permission.RECORD_AUDIO)) {
                Log.d("lbclda:AudioEncoder", "have record audio permission");
                audioEncoder = new AudioEncoder(presenter.getContext(), createAudioRecord(), frameCallback);
                audioEncoder.start();
            } else {
                Log.d("lbclda:AudioEncoder", "no record audio permission,send empty data");
                if (presenter.getSession().getSession() != null) {
                    // Eight zero bytes, flagged as not codec config, are sent when recording
                    // cannot start.
                    presenter.getSession().getSession().sendAudioRecordFrame(false, new byte[8]);
                }
            }
        } else {
            if (audioEncoder == null) {
                Log.w("lbclda:AudioEncoder", "disable audio record while already disabled");
                return;
            }

            audioEncoder.stop(false);
            audioEncoder = null;
        }
    }

    public void stopRecording() {
        if (audioEncoder != null) {
            audioEncoder.stop(false);
            audioEncoder = null;
        }
    }
}
