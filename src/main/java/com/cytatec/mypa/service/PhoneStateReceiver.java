/*
 * Follows one phone call at a time across separate broadcasts, keeping its state in static fields
 * so it lasts between them. Nothing happens until the "WizardCompleted" preference is true. A
 * ringing state or an outgoing-call broadcast creates a CallSession, which at once starts
 * RingingService; a later OFFHOOK state accepts the session and updates the calling screen, and
 * IDLE cancels it, removing that screen and stopping RingingService, then starting it again with
 * the call-finished flag if the call had been answered.
 */
package com.cytatec.mypa.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cytatec.mypa.app.Application;
import com.cytatec.mypa.app.CallingScreen;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.PhoneUtils;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Last phone state seen, used to drop repeated broadcasts of the same state; starting as ""
     * lets the first real state through.
     */
    private static String lastState = "";
    /**
     * Current call; a new ringing or outgoing broadcast replaces it without cancelling the earlier
     * one.
     */
    private static CallSession session = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only handle calls once the wizard is completed
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean completed = prefs.getBoolean("WizardCompleted", false);
        if (completed) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state extra (null) never matches and leaves lastState unchanged. Example:
            // RINGING, RINGING, OFFHOOK handles the first RINGING and the OFFHOOK and drops the
            // second RINGING.
            if (lastState.equals(phoneState)) {
                return;
            } else if (phoneState != null){
                lastState = phoneState;
            }


            // The action test comes first, so an outgoing-call intent never reaches the state
            // comparison; PhoneUtils.isPhoneRinging must also agree before a session starts.
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)
                    && PhoneUtils.isPhoneRinging(context)) {
                // Ringing
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                session = new CallSession(context, phoneNumber, true);
            } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // Initiation
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                session = new CallSession(context, phoneNumber, false);
            } else {
                // Any other broadcast lands here; with no session, OFFHOOK and IDLE are ignored.
                if (session != null) {
                    if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        session.accept();
                    } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        session.cancel();
                    }
                }
            }
        }
    }

    /**
     * Per-call state machine: INIT on creation, ACCEPTED on the first OFFHOOK, CANCELLED on IDLE.
     * accept moves only from INIT and cancel only from INIT or ACCEPTED, so repeated signals do
     * nothing.
     */
    private static class CallSession {

        private String phoneNumber = "";
        private boolean incoming = true;
        private CallState state;
        private Context context;

        CallSession(Context context, String phoneNumber, boolean callIncoming) {
            this.phoneNumber = phoneNumber;
            this.incoming = callIncoming;
            this.state = CallState.INIT;
            this.context = context;
            this.startRingingService();
        }

        void accept() {
            if (this.state == CallState.INIT) {
                this.state = CallState.ACCEPTED;
                this.showOverlay();
            }
        }

        void cancel() {
            if (this.state == CallState.INIT || this.state == CallState.ACCEPTED) {
                // Read before the state changes, it decides whether endCall restarts
                // RingingService. Example: RINGING then IDLE gives false, a call never answered;
                // RINGING, OFFHOOK, IDLE gives true.
                boolean wasAccepted = this.state == CallState.ACCEPTED;
                this.state = CallState.CANCELLED;
                this.endCall(wasAccepted);
            }
        }

        /**
         * The screen is only updated when its root view has a window token, meaning it is attached
         * to a window.
         */
        void showOverlay() {
            CallingScreen callingScreen = ((Application) this.context.getApplicationContext()).getSession();

            // Check if screen is shown
            if (callingScreen != null && callingScreen.getRootView() != null && callingScreen.getRootView().getWindowToken() != null) {
                callingScreen.onCallStateChanged(RingingService.ACTION_CALL_STATE, this.context);
            }
        }

        void endCall(boolean wasAccepted) {
            CallingScreen callingScreen = ((Application) this.context.getApplicationContext()).getSession();

            // removeView throws IllegalArgumentException for a view the window manager does not
            // hold; that is logged and the service is still stopped below.
            if (callingScreen != null) {
                try {

                    // Check if screen is shown
                    if (callingScreen.getRootView() != null && callingScreen.getRootView().getWindowToken() != null) {
                        // Release the cursor
                        callingScreen.closeCursor();
                        // Window Manager detach
                        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).removeView(callingScreen.getRootView());
                    }
                } catch (IllegalArgumentException e) {
                    AnalyticsHelper.logError(this.context, e);
                }
            }

            // Stop the service
            Intent mServiceIntent = new Intent(this.context, RingingService.class);
            // Stopping first ends the ringing-phase service; for an answered call the same intent,
            // now with the finished flag and number, then starts it afresh.
            this.context.stopService(mServiceIntent);

            // If the call was accepted, start the service again with the call-finished flag
            if (wasAccepted) {
                mServiceIntent.putExtra(RingingService.EXTRA_CALL_FINISHED, true);
                mServiceIntent.putExtra(RingingService.EXTRA_PHONE_NUMBER, phoneNumber);
                this.context.startService(mServiceIntent);
            }
        }

        void startRingingService() {
            Intent mServiceIntent = new Intent(this.context, RingingService.class);
            // Direction and number come from the broadcast; the number is null when that extra was
            // absent.
            mServiceIntent.putExtra(RingingService.EXTRA_INCOMING, this.incoming);
            mServiceIntent.putExtra(RingingService.EXTRA_PHONE_NUMBER, this.phoneNumber);
            this.context.startService(mServiceIntent);
        }

        private enum CallState {
            INIT,
            ACCEPTED,
            CANCELLED
        }
    }

}
