/*
 * Drives the calling-screen overlay through broadcast call-state changes and checks what it shows
 * and does. Device.callState and Device.broadcast feed ringing, off-hook, idle and outgoing-call
 * events into the app. The current CallingScreen is read from Application.getSession, and its root
 * view is checked against the views the window manager holds. The tests cover the buttons' effects
 * on the audio service, the wizard gate and the one-time tooltip for outgoing calls, and a known
 * caller's details, timeline and the pooling of the finished call. setUp marks the wizard done, so
 * calls are handled unless a test clears the flag.
 */
package com.cytatec.mypa.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.app.Application;
import com.cytatec.mypa.app.CallPoolTest;
import com.cytatec.mypa.app.CallingScreen;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.dao.CallPoolDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static com.cytatec.mypa.app.CallPoolTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 (and 4): a call drives PhoneStateReceiver, which starts RingingService, which shows
 * CallingScreen as an overlay; the call's end puts it into the call pool.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private Application app;
    private AudioManager audio;
    /**
     * The overlay is added through this window manager, and its shadow lists the views currently
     * shown.
     */
    private WindowManager windows;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // commit writes synchronously, so the flag is in place before the first call event.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
        Device.install();
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    @Test
    public void anIncomingCallFromAnUnknownNumberShowsTheCallingScreenUntilIdle() throws Exception {
        // A ringing state with an unknown number opens the screen straight away; the test reads
        // getSession without waiting.
        Device.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550300");

        CallingScreen screen = app.getSession();
        assertNotNull(screen);
        View root = screen.getRootView();
        assertTrue(overlays().contains(root));
        assertEquals(app.getString(R.string.unknown_uppercase), text(root, R.id.contact_name));
        assertEquals("5550300", text(root, R.id.contact_number));
        // An incoming call shows the accept controls and hides the chronometer until the call goes
        // off hook.
        assertEquals(View.VISIBLE, root.findViewById(R.id.accept_wrapper).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.chronometer).getVisibility());
        // The close tooltip shows until it is tapped.
        ViewGroup tooltips = (ViewGroup) root.findViewById(R.id.close_tooltipRelativeLayout);
        assertEquals(1, tooltips.getChildCount());

        // The buttons work through PhoneUtils on the audio and telecom services.
        root.findViewById(R.id.accept).performClick();
        // Accepting dispatches a media play/pause key through the audio service, and the accept
        // button is disabled afterwards.
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
        assertFalse(root.findViewById(R.id.accept).isEnabled());
        // Going off hook shows the chronometer; mute and speaker then act directly on
        // AudioManager.
        Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.chronometer).getVisibility());
        root.findViewById(R.id.mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(root.findViewById(R.id.mute).isSelected());
        root.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // Cancel is disabled after the tap, but the overlay goes away only when the state returns
        // to idle.
        root.findViewById(R.id.cancel).performClick();
        assertFalse(root.findViewById(R.id.cancel).isEnabled());
        Device.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(overlays().contains(root));
    }

    @Test
    public void outgoingCallsOnlyOnceTheWizardIsDoneAndTheTooltipShowsOnce() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550301");
        // With the wizard unfinished, the outgoing-call broadcast opens no screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", false).commit();
        Device.broadcast(outgoing);
        assertNull(app.getSession());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
        Device.broadcast(outgoing);
        View root = app.getSession().getRootView();
        // Outgoing calls show no accept controls.
        assertEquals(View.GONE, root.findViewById(R.id.accept_wrapper).getVisibility());
        ViewGroup tooltips = (ViewGroup) root.findViewById(R.id.close_tooltipRelativeLayout);
        assertEquals(1, tooltips.getChildCount());
        // Tapping the tooltip dismisses it, and the third call shows that it stays dismissed.
        tooltips.getChildAt(0).performClick();
        // The close button takes the screen away during the call.
        root.findViewById(R.id.close).performClick();
        // Close removes the overlay while the call goes on; the off-hook and idle events that
        // follow end that call.
        assertFalse(overlays().contains(root));
        Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Device.callState(TelephonyManager.EXTRA_STATE_IDLE, null);

        Device.broadcast(outgoing);
        root = app.getSession().getRootView();
        assertTrue(overlays().contains(root));
        // The tooltip has no children on a later call because it was tapped once.
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.close_tooltipRelativeLayout)).getChildCount());
    }

    @Test
    public void aKnownCallerShowsTheirDetailsAndTheFinishedCallJoinsThePool() throws Exception {
        long ann = CallPoolTest.addAnn();
        long now = System.currentTimeMillis();
        // An earlier missed call from her number, one hour (3,600,000 ms) ago, gives her timeline
        // something to list.
        Device.addCall("5550401", CallLog.Calls.MISSED_TYPE, now - 3600000, 0);
        Device.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550401");

        View root = app.getSession().getRootView();
        assertEquals("Ann Lee", text(root, R.id.contact_name));
        assertEquals("Acme", text(root, R.id.contact_entity));
        assertEquals(View.VISIBLE, root.findViewById(R.id.contact_photo).getVisibility());
        // Her compact timeline lists the earlier call.
        final ListView timeline = (ListView) root.findViewById(R.id.calling_screen_list);
        // The timeline fills asynchronously, so the test polls until it has more than one row
        // before looking for the earlier call.
        Await.until(() -> timeline.getAdapter().getCount() > 1);
        ArrayList<View> rows = new ArrayList<>();
        timeline.findViewsWithText(rows, "5550401", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());

        // A short answered call ends: the service, started again, puts it into the pool.
        Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The log entry must exist before the idle event that pools the call; it lasts one second
        // under shortCallDuration, so it counts as a short call.
        Device.addCall("5550401", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), CallPoolDao.shortCallDuration - 1);
        Device.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(overlays().contains(root));
        CallLogEntry pooled = new CallPoolDao(app).findByNumber("5550401");
        // A short answered call leaves the number pending (1), tied to Ann's contact id and kept
        // as an incoming call.
        assertEquals(1, pooled.getPoolType());
        assertEquals(ann, (long) pooled.getCachedContactId());
        assertEquals(CallLog.Calls.INCOMING_TYPE, pooled.getType());
    }
}
