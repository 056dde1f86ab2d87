package com.cytatec.mypa.util;

import android.content.Context;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

/**
 * Call controls for the calling screen.
 */
public class PhoneUtils {

    /**
     * Hangs up the current call, or rejects a ringing one (needs ANSWER_PHONE_CALLS).
     */
    public static void endPhoneCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        telecomManager.endCall();
    }

    /**
     * Flips the microphone mute and returns the new state (true = muted).
     */
    public static boolean toggleMicrophoneMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean mute = !audioManager.isMicrophoneMute();
        audioManager.setMicrophoneMute(mute);
        return mute;
    }

    /**
     * Flips the speakerphone and returns the new state (true = on).
     */
    public static boolean toggleSpeakerphone(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = !audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(speaker);
        return speaker;
    }

    /**
     * Presses and releases the media play/pause key, as a headset button does: it answers a
     * ringing call.
     */
    public static void sendMediaPlayPause(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    /**
     * True while a call is ringing (the audio system is in ringtone mode).
     */
    public static boolean isPhoneRinging(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_RINGTONE;
    }
}
