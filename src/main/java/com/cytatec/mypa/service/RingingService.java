package com.cytatec.mypa.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;

import com.cytatec.mypa.app.Application;
import com.cytatec.mypa.app.CallingScreen;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.dao.CallLogDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;

import java.util.List;

/**
 * Shows the CallingScreen over the phone app while a call rings or is placed, and once an
 * accepted call has finished, puts it into the call pool; a call that was never answered is
 * pooled as a missed call when the service is stopped. Started by PhoneStateReceiver.
 */
public class RingingService extends Service {

    public static final String ACTION_CALL_STATE = "com.cytatec.mypa.action.CALL_STATE";
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_CALL_FINISHED = "call_finished";

    /**
     * When the current call started. The call log dates a call from its creation, a little before
     * the broadcast that starts this service, so the lookup allows a minute more.
     */
    private static long callStartedAt = 0;

    public enum CallEvent {
        INCOMING,
        OUTGOING,
        END_CALL
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra(EXTRA_CALL_FINISHED, false)) {
            addFinishedCall(false);
            removeOverlay(((Application) getApplication()).getSession());
            stopSelf();
        } else {
            callStartedAt = System.currentTimeMillis();
            showOverlay(intent.getBooleanExtra(EXTRA_INCOMING, true) ? CallEvent.INCOMING : CallEvent.OUTGOING,
                    intent.getStringExtra(EXTRA_PHONE_NUMBER));
        }
        return START_NOT_STICKY;
    }

    private void showOverlay(CallEvent event, String phoneNumber) {
        // A new call replaces the screen of an earlier one.
        removeOverlay(((Application) getApplication()).getSession());
        final CallingScreen callingScreen = new CallingScreen(this, new Object[]{event, phoneNumber});
        ((Application) getApplication()).setSession(callingScreen);

        // The screen has no view when its layout failed to inflate.
        if (callingScreen.getRootView() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(callingScreen.getRootView(), params);

            callingScreen.getCloseButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeOverlay(callingScreen);
                }
            });
        }
    }

    /**
     * Detaches a CallingScreen from the window manager, if it is shown.
     */
    private void removeOverlay(CallingScreen callingScreen) {
        if (callingScreen != null && callingScreen.getRootView() != null && callingScreen.getRootView().getWindowToken() != null) {
            callingScreen.closeCursor();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(callingScreen.getRootView());
        }
    }

    @Override
    public void onDestroy() {
        // A call that never went off-hook gets no call-finished start, so its missed call is pooled
        // here; after a finished call the newest entry is that answered or placed call.
        addFinishedCall(true);
        super.onDestroy();
    }

    /**
     * Adds the newest call of the call log since the call started to the call pool; with
     * missedOnly, only when that call is a missed one.
     */
    private void addFinishedCall(boolean missedOnly) {
        List<CallLogEntry> calls = new CallLogDao(getContentResolver()).getRecentCalls(callStartedAt - DateUtils.MINUTE_IN_MILLIS);
        // The entries come in ascending id order, so the finished call is the last one.
        if (!calls.isEmpty()) {
            CallLogEntry call = calls.get(calls.size() - 1);
            if (!missedOnly || call.getType() == CallLog.Calls.MISSED_TYPE) {
                new CallPoolDao(this).addCallLogEntry(call, new ContactDataStore(this).loadFirstContactByPhone(call.getNumber()), this, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
