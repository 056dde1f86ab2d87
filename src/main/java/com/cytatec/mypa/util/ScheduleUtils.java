package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.CalendarRequestRequest;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import egle.android.rest.RestRequest;

/**
 * Helpers for "try to schedule" meeting requests.
 */
public class ScheduleUtils {

    private static final List<Integer> durations = Arrays.asList(15, 30, 45, 60, 90, 120);

    /**
     * Meeting durations offered, in minutes.
     */
    public static List<Integer> getDurationValues() {
        return new ArrayList<>(durations);
    }

    /**
     * Labels for getDurationValues, in the same order ("15m", "01h 30m", ...).
     */
    public static List<String> getDurationLabels() {
        List<String> labels = new ArrayList<>();
        for (Integer minutes : durations)
            labels.add(FormatUtils.formatDuration(minutes * 60L).trim());
        return labels;
    }

    /**
     * Meeting types: 1 virtual, 2 physical (in person).
     */
    public static List<Integer> getMeetingModeIds() {
        return new ArrayList<>(Arrays.asList(1, 2));
    }

    public static List<String> getMeetingModeLabels() {
        return new ArrayList<>(Arrays.asList("Virtual", "In person"));
    }

    /**
     * Sends the request to the server. Once the server has it, it is kept locally (it shows in
     * the contact's timeline) and the screen closes; otherwise the screen stays for another try.
     */
    public static void submitCalendarRequest(final Activity activity, final CalendarMultiRequest request) {
        CalendarRequestRequest.create(request, activity.getApplicationContext(), new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                if (result != null && result) {
                    new CalendarMultiRequestDao(activity).insert(request);
                    Toast.makeText(activity, R.string.try_schedule_request_sent, Toast.LENGTH_LONG).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity, R.string.try_schedule_request_failed, Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    public static void showRejectDialog(Activity activity, String title, String contactEmail) {
        showRejectDialog(activity, title, contactEmail, false);
    }

    /**
     * After a meeting request was turned down, offers to write to the contact about it: accept
     * opens an e-mail to contactEmail with the meeting as subject. With finishActivity the
     * activity closes once the dialog does.
     */
    public static void showRejectDialog(final Activity activity, final String title, final String contactEmail,
                                        final boolean finishActivity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.schedule_reject_title)
                .setMessage(activity.getString(R.string.schedule_reject_message, contactEmail))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContactActions.sendEmail(activity, contactEmail, title, null, false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishActivity)
                            activity.finish();
                    }
                })
                .show();
    }
}
