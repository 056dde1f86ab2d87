package com.cytatec.mypa.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cytatec.mypa.R;
import com.cytatec.mypa.app.Application;
import com.cytatec.mypa.event.ProgressEvent;
import com.cytatec.mypa.event.ProgressEvent.ProgressState;
import com.cytatec.mypa.event.ProgressEvent.ProgressType;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.bean.DuplicateContacts;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.NotificationHelper;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles incoming push intents one at a time on the IntentService worker thread, dispatching on
 * the "type" extra to a handler that receives the "message" extra.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getSimpleName();
    private com.google.gson.Gson gson;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once here so every onHandleIntent call reuses the same instance.
        gson = FormatUtils.createSnakeCaseGson();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras skip all handling but still reach the final release call
        // below.
        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                NotificationHelper.showNotification("Send error: " + extras.toString(), this);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                NotificationHelper.showNotification("Deleted messages on server: " +
                        extras.toString(), this);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (extras.getString("type") != null) {
                    String type = extras.getString("type");
                    String message = extras.getString("message");

                    // Only the exact string "true" enables decoding; a missing "gzip" extra counts
                    // as "false". The payload is then Base64 text (default flags) of compressed
                    // bytes. If decompression throws IOException, the error is logged and the
                    // undecoded text is dispatched as is.
                    if (extras.getString("gzip", "false").equals("true")) {
                        try {
                            message = AppUtils.decompress(android.util.Base64.decode(message, android.util.Base64.DEFAULT));
                        } catch (IOException e) {
                            AnalyticsHelper.logError(getApplicationContext(), e);
                        }
                    }
                    // Types not listed here are ignored. An exception thrown by a handler is logged
                    // with the message below, and the release call still follows.
                    try {
                        if (type.equals("house_keeping_duplicate_contact")) {
                            processDuplicateContacts(message);
                        } else if (type.equals("house_keeping_company_detected")) {
                            processCompanyDetected(message);
                        } else if (type.equals("house_keeping_invalid_email")) {
                            processInvalidEmails(message);
                        } else if (type.equals("email_received") || type.equals("email_updated") || type.equals("email_past")) {
                            processEmail(message, type);
                        } else if (type.equals("email_deleted")) {
                            deleteEmail(message);
                        } else if (type.equals("calendar_single_request")) {
                            scheduleSingleRequest(message);
                        } else if (type.equals("calendar_multiple_request")) {
                            scheduleMultiRequest(message);
                        } else if (type.equals("calendar_accepted_request")) {
                            acceptCalendarRequest(message);
                        } else if (type.equals("calendar_rejected_request")) {
                            rejectCalendarRequest(message);
                        } else if (type.equals("calendar_unavailable_request")) {
                            unavailableCalendarRequest(message);
                        } else if (type.equals("email_followup_received")) {
                            processFollowUpEmail(message);
                        }  else if (type.equals("email_past_started")) {
                            notifyEmailPastProgress(true);
                        } else if (type.equals("email_past_ended")) {
                            notifyEmailPastProgress(false);
                        } else if (type.equals("detect_duplicates_started")) {
                            notifyDuplicatesProgress(true);
                        } else if (type.equals("detect_duplicates_ended")) {
                            notifyDuplicatesProgress(false);
                        } else if (type.equals("find_entities_started")) {
                            notifyFindEntitiesProgress(true);
                        } else if (type.equals("find_entities_ended")) {
                            notifyFindEntitiesProgress(false);
                        } else if (type.equals("invalid_emails_started")) {
                            notifyInvalidEmailsProgress(true);
                        } else if (type.equals("invalid_emails_ended")) {
                            notifyInvalidEmailsProgress(false);
                        } else if (type.equals("new_update_available")) {
                            showUpdateNotification();
                        }
                    } catch (com.google.gson.JsonSyntaxException e) {
                        AnalyticsHelper.logException(getApplicationContext(), message, e);
                    } catch (RuntimeException e) {
                        AnalyticsHelper.logException(getApplicationContext(), message, e);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Processes a batch of DuplicateContacts items
     * @param message Json-formatted duplicate contacts object
     */
    private void processDuplicateContacts(String message) {
        // A null or empty array stores nothing and posts no progress event.
        DuplicateContacts[] contacts = gson.fromJson(message, DuplicateContacts[].class);
        if (contacts != null && contacts.length >= 1) {
            DuplicateContactsDao dao = new DuplicateContactsDao(getApplicationContext());
            // Each entry is stored on its own; the progress event below is posted once per batch,
            // not per entry.
            for (DuplicateContacts contact : contacts) {
                dao.addDuplicate(contact, getApplicationContext());
            }
            // Progress is only reported when the first duplicate's accuracy is below 1.0
            if (contacts[0].getAccuracy() < 1.0f) {
                Application.quietEventBus.post(new ProgressEvent(ProgressType.DUPLICATES,
                        ProgressState.ITEM_PROCESSED));
            }
        }
    }

    /**
     * Stores a company (entity) detected by the server
     * @param message Json-formatted Contact object
     */
    private void processCompanyDetected(String message) {
        // Only contact type null or 2 is accepted; any other type is logged and dropped.
        Contact detected = gson.fromJson(message, Contact.class);
        if (detected != null) {
            if (detected.getContactType() == null || detected.getContactType() == 2) {
                ContactDataStore contactDataStore = new ContactDataStore(getApplicationContext());
                // Insert a new entity if it has no local id yet, otherwise link its members
                if (detected.getLocalId() == null) {
                    // Progress and analytics follow only a successful insert, that is a non-null
                    // return.
                    if (contactDataStore.insertContact(detected) != null) {
                        Application.quietEventBus.post(new ProgressEvent(ProgressType.FIND_ENTITIES,
                                ProgressState.ITEM_PROCESSED));
                        try {
                            JSONObject meta = new JSONObject();
                            // The event carries the first structured name in the collection's
                            // iteration order, or no name property when the collection is null or
                            // empty.
                            if (detected.getStructuredNames() != null && detected.getStructuredNames().size() > 0) {
                                meta.put("Entity Name", detected.getStructuredNames().iterator().next().getDisplayName());
                            }
                            AnalyticsHelper.getMixpanel(getApplicationContext()).track("Entity creation automatic", meta);
                        } catch (Exception e) {
                            AnalyticsHelper.logError(getApplicationContext(), e);
                        }
                    }
                } else if (detected.getContactType() != null && detected.getContactType() == 2) {
                    // If it's for an organisation then link the contacts with it
                    for (com.cytatec.mypa.content.contact.Member item : detected.getMembers()) {
                        contactDataStore.addOrganizationLink(item.getContactLocalId(), detected.getLocalId());
                    }
                }
            } else {
                AnalyticsHelper.logMessage(this, "Problems creating new entity - It's has to be an entity!!!");
            }
        }
    }

    /**
     * Processes a received email item
     * @param message Json-formatted email object
     * @param type GCM message type
     */
    private void processEmail(String message, String type) {
        EmailMessage email = gson.fromJson(message, EmailMessage.class);
        if (email != null) {
            // Uid and mailbox together form the lookup key; a payload missing either is logged and
            // dropped.
            if (email.getUid() == null || email.getMailbox() == null) {
                AnalyticsHelper.logMessage(getApplicationContext(), email.toString());
                return;
            }

            EmailMessageDao emailMessageDao = new EmailMessageDao(getApplicationContext());
            EmailMessage local = emailMessageDao.findByUid(email.getUid(), email.getMailbox());
            // With no local match the email is inserted; otherwise the local row with the matched
            // id is overwritten.
            if (local == null) {
                emailMessageDao.insert(email);
            } else {
                emailMessageDao.updateById(email, local.getId());
            }
            // Only backfilled ("email_past") unread emails count toward READ_EMAILS progress.
            if (type.equals("email_past") && !email.getIsRead()) {
                EventBus.getDefault().post(new ProgressEvent(ProgressType.READ_EMAILS,
                        ProgressState.ITEM_PROCESSED));
            }
        }
    }

    /**
     * Stores an array of invalid emails
     * @param message Json-formatted InvalidEmail objects
     */
    private void processInvalidEmails(String message) {
        // A null or empty array stores nothing; a non-empty batch posts exactly one progress
        // event.
        InvalidEmail[] invalidEmails = gson.fromJson(message, InvalidEmail[].class);
        if (invalidEmails != null && invalidEmails.length >= 1) {
            InvalidEmailDao invalidEmailDao = new InvalidEmailDao(getApplicationContext());
            for (InvalidEmail email : invalidEmails) {
                invalidEmailDao.insert(email);
            }
            Application.quietEventBus.post(new ProgressEvent(ProgressType.INVALID_EMAILS,
                    ProgressState.ITEM_PROCESSED));
        }
    }

    /**
     * Processes a deleted email item
     * @param message Json-formatted email object
     */
    private void deleteEmail(String message) {
        EmailMessage email = gson.fromJson(message, EmailMessage.class);
        if (email != null) {
            EmailMessageDao emailMessageDao = new EmailMessageDao(getApplicationContext());
            // Found by the same uid and mailbox key that processEmail uses.
            EmailMessage local = emailMessageDao.findByUid(email.getUid(), email.getMailbox());
            if (local != null) {
                emailMessageDao.disable(local.getId());
            } else {
                // An unknown email is only logged; nothing is stored.
                Log.e(TAG, "Email to be deleted does not exist: " + message);
            }
        }
    }

    /**
     * Clears the follow-up of an email and shows a notification for it
     * @param message Numeric id of the email
     */
    private void processFollowUpEmail(String message) {
        // Here the message is a bare decimal id such as "42", not JSON; anything else throws
        // NumberFormatException, which onHandleIntent logs.
        int emailServerId = Integer.parseInt(message);
        EmailMessageDao emailMessageDao = new EmailMessageDao(getApplicationContext());
        EmailMessage email = emailMessageDao.findByFollowUp(emailServerId);
        if (email != null) {
            // The cleared follow-up is saved before the notification is shown.
            email.setFollowUp(null);
            emailMessageDao.updateById(email, email.getId());
            NotificationHelper.showEmailFollowUpNotification(this, email);
        } else {
            Log.e(TAG, "Email to be un-followup does not exist: " + message);
        }
    }

    /**
     * Generates a local notification for a single time calendar request
     * @param message Json data with time parameters, describing the calendar invitation
     */
    private void scheduleSingleRequest(String message) {
        CalendarSingleRequest singleRequest = gson.fromJson(message, CalendarSingleRequest.class);
        // The request is stored and notified only when a matching local contact exists; otherwise
        // it is dropped.
        Contact contact = new ContactDataStore(getApplicationContext()).findContactByLookupOrName(singleRequest.getContactLookupKey(), singleRequest.getContactLocalId(), singleRequest.getContactEmail());
        if (contact != null) {
            // Contact fields are replaced by the local contact's values, and this must precede the
            // default title, which uses the display name set here.
            singleRequest.setContactDisplayName(contact.getDisplayName());
            singleRequest.setContactLocalId(contact.getLocalId());
            singleRequest.setContactLookupKey(contact.getLookupKey());

            // Fall back to a default title when none is given
            if (TextUtils.isEmpty(singleRequest.getEventTitle())) {
                singleRequest.setEventTitle(String.format(getString(R.string.try_schedule_title_prefix), singleRequest.getContactDisplayName()));
                // Event type 1 swaps the physical prefix text for the virtual one. replaceAll
                // reads its first argument as a regular expression, so metacharacters in that
                // string resource change what matches.
                if (singleRequest.getEventType() == 1) {
                    singleRequest.setEventTitle(singleRequest.getEventTitle().replaceAll(getString(R.string.try_schedule_title_prefix_physical), getString(R.string.try_schedule_title_prefix_virtual)));
                }
            }

            // Stored before the notification is shown.
            new CalendarSingleRequestDao(getApplicationContext()).insert(singleRequest);
            NotificationHelper.showMeetingRequest(this, contact);
        }
    }

    /**
     * Generates a local notification for a multiple time calendar request
     * @param message Json data with time parameters, describing the calendar invitation
     */
    private void scheduleMultiRequest(String message) {
        CalendarMultiRequest multiRequest = gson.fromJson(message, CalendarMultiRequest.class);
        // Same steps as scheduleSingleRequest, stored in the multi-request table.
        Contact contact = new ContactDataStore(getApplicationContext()).findContactByLookupOrName(multiRequest.getContactLookupKey(), multiRequest.getContactLocalId(), multiRequest.getContactEmail());
        if (contact != null) {
            multiRequest.setContactDisplayName(contact.getDisplayName());
            multiRequest.setContactLocalId(contact.getLocalId());
            multiRequest.setContactLookupKey(contact.getLookupKey());

            // Fall back to a default title when none is given
            if (TextUtils.isEmpty(multiRequest.getEventTitle())) {
                multiRequest.setEventTitle(String.format(getString(R.string.try_schedule_title_prefix), multiRequest.getContactDisplayName()));
                if (multiRequest.getEventType() == 1) {
                    multiRequest.setEventTitle(multiRequest.getEventTitle().replaceAll(getString(R.string.try_schedule_title_prefix_physical), getString(R.string.try_schedule_title_prefix_virtual)));
                }
            }

            new CalendarMultiRequestDao(getApplicationContext()).insert(multiRequest);
            NotificationHelper.showMeetingRequest(this, contact);
        }
    }

    /**
     * Removes a stored calendar request and shows an accepted notification
     * @param message Json-formatted server ID of the processed calendar request
     */
    @SuppressWarnings("unchecked")
    private void acceptCalendarRequest(String message) {
        // Unlike reject and unavailable, the message here is a JSON object whose "server_id" value
        // must be a JSON string, e.g. {"server_id":"17"}.
        String serverId = (String) gson.fromJson(message, HashMap.class).get("server_id");
        // Only the multi-request table is searched.
        CalendarMultiRequest request = new CalendarMultiRequestDao(getApplicationContext()).findByServerId(serverId);
        if (request != null && message != null) {
            new CalendarMultiRequestDao(getApplicationContext()).deleteById(request.getId());
            // The full JSON message, not just the id, is handed to the notification.
            NotificationHelper.showAcceptedScheduleNotification(this, message, request.getContactLookupKey(), request.getContactLocalId(), request.getContactEmail());
        }
    }

    /**
     * Removes a stored calendar request and shows a rejected notification
     * @param message Server ID of the processed calendar request
     */
    private void rejectCalendarRequest(String message) {
        if (message != null) {
            // Here the message is the bare server id, not JSON.
            CalendarMultiRequest request = new CalendarMultiRequestDao(getApplicationContext()).findByServerId(message);
            if (request != null) {
                new CalendarMultiRequestDao(getApplicationContext()).deleteById(request.getId());
                // Notification text is the title and description joined by a newline.
                NotificationHelper.showScheduleRejectedNotification(this, request.getEventTitle() + "\n" + request.getEventDescription(), request.getContactLookupKey(), request.getContactLocalId(), request.getContactEmail());
            }
        }
    }

    /**
     * Removes a stored calendar request and shows a fallback notification
     * @param message Server ID of the processed calendar request
     */
    private void unavailableCalendarRequest(String message) {
        if (message != null) {
            // Same lookup and removal as rejectCalendarRequest, followed by the fallback
            // notification.
            CalendarMultiRequest request = new CalendarMultiRequestDao(getApplicationContext()).findByServerId(message);
            if (request != null) {
                new CalendarMultiRequestDao(getApplicationContext()).deleteById(request.getId());
                NotificationHelper.showScheduleRejectedFallbackNotification(this, request.getEventTitle() + "\n" + request.getEventDescription(), request.getContactLookupKey(), request.getContactLocalId(), request.getContactEmail());
            }
        }
    }

    /**
     * Notify the GUI of processing progress (progress dialog), used in email retrieval
     * @param started Whether to show the dialog (true) or whether to hide it (false)
     */
    private void notifyEmailPastProgress(boolean started) {
        if (started) {
            // Start and end events go through Application.verboseEventBus, while the per-item
            // events of the duplicate, entity and invalid-email handlers use
            // Application.quietEventBus.
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.READ_EMAILS,
                    ProgressState.STARTED));
        } else {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.READ_EMAILS,
                    ProgressState.ENDED));
        }
    }

    /**
     * Notify the GUI of processing progress (progress dialog), used in duplicate detection
     * @param started Whether to show the dialog (true) or whether to hide it (false)
     */
    private void notifyDuplicatesProgress(boolean started) {
        if (started) {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.DUPLICATES,
                    ProgressState.STARTED));
        } else {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.DUPLICATES,
                    ProgressState.ENDED));
        }
    }

    /**
     * Notify the GUI of processing progress (progress dialog), used in detection of new entities
     * @param started Whether to show the dialog (true) or whether to hide it (false)
     */
    private void notifyFindEntitiesProgress(boolean started) {
        if (started) {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.FIND_ENTITIES,
                    ProgressState.STARTED));
        } else {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.FIND_ENTITIES,
                    ProgressState.ENDED));
        }
    }

    /**
     * Notify the GUI of processing progress (progress dialog), used in junk email detection
     * @param started Whether to show the dialog (true) or whether to hide it (false)
     */
    private void notifyInvalidEmailsProgress(boolean started) {
        if (started) {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.INVALID_EMAILS,
                    ProgressState.STARTED));
        } else {
            Application.verboseEventBus.post(new ProgressEvent(ProgressType.INVALID_EMAILS,
                    ProgressState.ENDED));
        }
    }

    /**
     * Creates a local update notification
     */
    private void showUpdateNotification() {
        NotificationHelper.showUpdateAvailableNotification(getApplicationContext());
    }
}
