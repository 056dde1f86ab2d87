/*
 * Turns contact data into Android actions: an editable note view, mail, dial, navigation, calendar
 * and contacts-app intents, the in-app detail and scheduling screens, a contact photo, and a
 * per-contact tally of pending interactions. Every method is static and keeps no state. Most of
 * them build an Intent, attach extras and start it from the given Context, and several show a
 * toast instead when resolveActivity finds no handler. The note binder writes through
 * ContactDataStore and then patches the in-memory Contact, so later dialogs see the saved text.
 * The interaction counter walks several DAO cursors in turn and passes every matched contact id to
 * one counting helper that skips ids in the excluded set.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.app.ContactDetailActivity;
import com.cytatec.mypa.content.bean.CalendarAttendeeEntry;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.content.contact.StructuredPostal;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Has only static methods and no fields, so callers never need an instance.
 */
public class ContactActions {

    /**
     * Shows the contact's first note, or a centred add-note prompt, and opens an edit dialog when
     * the view is clicked. Only element 0 of getNotes() is ever read or changed here.
     */
    public static void bindNoteView(View notesView, final Contact contact, final Context context) {
        final TextView notes = (TextView) notesView.findViewById(R.id.note);
        // The note shows only when the list is non-empty and the first note is non-null and has at
        // least one character; every other case becomes an empty string, which applyNoteText
        // treats as "no note".
        String text = (contact.getNotes().size() > 0 && contact.getNotes().get(0).getNote() != null)
                && contact.getNotes().get(0).getNote().length() > 0 ? contact.getNotes().get(0).getNote() : "";

        // The text view might be updated multiple times. This class helps initialize it.
        class NoteViewHelper {
            /**
             * Switches the view between prompt mode (resource string, centred) and note mode (the
             * text, left aligned, compound drawables cleared). The helper is held in a final local
             * so the dialog callbacks can apply it again after a save or a delete.
             */
            private void applyNoteText(TextView notes, String noteText, Context context) {
                if (noteText.equals("")) {
                    notes.setText(context.getString(R.string.contact_detail_add_note));
                    notes.setGravity(Gravity.CENTER);
                } else {
                    notes.setText(noteText);
                    notes.setGravity(Gravity.LEFT);
                    notes.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        }
        final NoteViewHelper helper = new NoteViewHelper();
        helper.applyNoteText(notes, text, context);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.contact_detail_edit_note_title));
                final EditText noteText = new EditText(context);
                // Prefills the editor with the current note, read from the Contact object and not
                // from storage, and puts the cursor at the end of the text.
                if (!contact.getNotes().isEmpty() && contact.getNotes().get(0).getNote() != null && contact.getNotes().get(0).getNote().length() > 0) {
                    noteText.setText(contact.getNotes().get(0).getNote());
                    noteText.setSelection(noteText.getText().length());
                }
                builder.setView(noteText);

                builder.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String noteStr = noteText.getText().toString();
                        // Persists first, then copies the text into the Contact captured by this
                        // listener, because each later click reads the note from that object.
                        new ContactDataStore(context).saveNote(contact, noteStr);
                        // reflect change in view model
                        if (!contact.getNotes().isEmpty()) {
                            contact.getNotes().get(0).setNote(noteStr);
                        } else {
                            // a new note row: take it in, so that a later edit updates it
                            contact.getNotes().addAll(new ContactDataStore(context).loadContactById(contact.getLocalId()).getNotes());
                        }
                        // Refreshes the TextView. An accepted empty text falls back to the
                        // add-note prompt.
                        helper.applyNoteText(notes, noteStr, context);
                    }
                });

                builder.setNegativeButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete saves an empty string instead of removing the row, then blanks
                        // the cached note so the next dialog opens empty.
                        new ContactDataStore(context).saveNote(contact, "");
                        // reflect change in view model
                        if (!contact.getNotes().isEmpty()) {
                            contact.getNotes().get(0).setNote("");
                        }
                        helper.applyNoteText(notes, "", context);
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * This overload chain runs from the Email object to its address, and then to the full form
     * with no subject, body or CC. This entry point also sets isFollowUp to false.
     */
    public static void sendEmail(Context context, Email email) {
        sendEmail(context, email, false);
    }

    public static void sendEmail(Context context, Email email, boolean isFollowUp) {
        sendEmail(context, email.getAddress(), isFollowUp);
    }

    public static void sendEmail(Context context, String emailAddress, boolean isFollowUp) {
        sendEmail(context, emailAddress, null, null, null, isFollowUp);
    }

    public static void sendEmail(Context context, String emailAddress, String emailSubject, String bodyText, boolean isFollowUp) {
        sendEmail(context, emailAddress, emailSubject, bodyText, null, isFollowUp);
    }

    /**
     * Uses the message/rfc822 type so that only mail-capable apps match. A null subject, body or
     * cc is put as a null extra. NEW_TASK lets a non-Activity context start the intent.
     */
    public static void sendEmail(Context context, String emailAddress, String emailSubject, String bodyText, String[] cc, boolean isFollowUp) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailAddress});
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        i.putExtra(Intent.EXTRA_TEXT   , bodyText);
        i.putExtra(Intent.EXTRA_CC     , cc);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("finishActivityOnSaveCompleted", true);
        if (isFollowUp) {
            // For follow up invites, the message is BCC'd to the follow-up address
            i.putExtra(Intent.EXTRA_BCC, new String[]{"followup@mail.example"});
        }

        // If there is an app installed that can send an email, show it in an intent.
        if (i.resolveActivity(context.getPackageManager()) == null) {
            // No email app is installed on this system.
            Toast.makeText(context, context.getString(R.string.no_email_app_installed), Toast.LENGTH_LONG).show();
        } else
            context.startActivity(i);
    }

    /**
     * Dials the number in its normalized form, not its display form.
     */
    public static void dialPhone(Context context, Phone phone) {
        dialNumber(context, phone.getNormalizedNumber());
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer. The number is appended
     * to "tel:" as given, and the intent is started without a resolveActivity check.
     */
    public static void dialNumber(Context context, String normalizedPhoneNumber) {
        String uri = "tel:" + normalizedPhoneNumber;
        Intent i = new Intent(Intent.ACTION_CALL);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(uri));
        i.putExtra("finishActivityOnSaveCompleted", true);

        context.startActivity(i);
    }

    public static void navigateToAddress(Context context, String address) {
        // The address is concatenated into the URI without encoding, so "Main St 1" gives
        // google.navigation:q=Main St 1. When no installed app handles that scheme, a toast is
        // shown instead.
        Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address));
        navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        navIntent.putExtra("finishActivityOnSaveCompleted", true);
        if (navIntent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(navIntent);
        else {
            Toast.makeText(context, context.getString(R.string.no_navigation_app_installed), Toast.LENGTH_LONG).show();
        }
    }

    public static void navigateToPostal(Context context, StructuredPostal postal) {
        // Uses the postal entry's formatted address as the navigation query.
        navigateToAddress(context, postal.getFormattedAddress());
    }

    /**
     * Opens the app's own scheduling screen for this contact. The address extra is added only when
     * it is non-null, so the receiving screen sees it missing otherwise.
     */
    public static void scheduleMeeting(Context context, Contact contact, String emailAddress) {
        Intent i = new Intent(context, CalendarTryScheduleActivity.class);
        i.putExtra("extra_contact_id", contact.getLocalId());
        if (emailAddress != null)
            i.putExtra("extra_address", emailAddress);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    /**
     * Passes no event id and no attendee, which opens the editor for a new event.
     */
    public static void createCalendarEvent(Context context) {
        createCalendarEvent(context, null, null);
    }

    public static void createCalendarEvent(Context context, Long calEventId) {
        createCalendarEvent(context, calEventId, null);
    }

    /**
     * A null id targets the Events collection URI for a new event. Otherwise the id is appended,
     * so the editor opens that existing event. The default begin and end times are put in both
     * cases.
     */
    public static void createCalendarEvent(Context context, Long calEventId, String attendeeEmail) {
        Uri eventUri;
        if (calEventId == null)
            eventUri = android.provider.CalendarContract.Events.CONTENT_URI;
        else {
            eventUri = ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, calEventId);
        }

        // add event
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(eventUri);
        // Truncates the current time to the hour and adds one. At 14:37:12.500, begin becomes
        // 15:00:00.000, and after the second add the end becomes 16:00:00.000. The same Calendar
        // is reused, so begin has to be read before the second add.
        Calendar beginTime = Calendar.getInstance(Locale.getDefault());
        beginTime.setTimeInMillis(System.currentTimeMillis());
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        beginTime.add(Calendar.HOUR, 1);
        intent.putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
        beginTime.add(Calendar.HOUR, 1);
        intent.putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, beginTime.getTimeInMillis());

        if (attendeeEmail != null) {
            // The attendee is put as a single string, not as a string array.
            intent.putExtra(Intent.EXTRA_EMAIL, attendeeEmail);
        }

        // NEW_TASK is added only when an existing event is edited. A new event is started without
        // it.
        if (calEventId != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
        else {
            Toast.makeText(context, context.getString(R.string.no_calendar_app_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system contact editor prefilled with whichever of phone, email and name are
     * non-null. From an Activity it is started for result with request code 32, so that Activity's
     * onActivityResult receives it. Other contexts just start it.
     */
    public static void insertContact(Context context, String phoneNumber, String email, String name) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (phoneNumber != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        }
        if (email != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        if (name != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 32);
        } else
            context.startActivity(intent);
    }

    /**
     * Builds a lookup URI from both the id and the lookup key and opens it with the single-contact
     * item type. Activities start it for result with request code 33, and other contexts start it
     * plainly.
     */
    public static void editContact(Context context, long localId, String lookupKey) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        Uri contactUri = ContactsContract.Contacts.getLookupUri(localId, lookupKey);
        intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 33);
        } else
            context.startActivity(intent);
    }

    /**
     * Builds the detail intent but does not start it, so a caller can wrap it or start it. The id
     * always goes under EXTRA_UID, and the lookup key and notification id are added only when
     * non-null.
     */
    public static Intent contactDetailIntent(Context context, long localId, Integer notificationId, String lookupKey) {
        Intent i = new Intent(context, ContactDetailActivity.class);
        i.putExtra(Intent.EXTRA_UID, localId);
        if (lookupKey != null)
            i.putExtra(ContactDetailActivity.EXTRA_LOOKUP_KEY, lookupKey);
        if (notificationId != null)
            i.putExtra(NotificationHelper.extraNotificationId, notificationId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static void openContactDetail(Context context, long localId) {
        // Both openContactDetail forms pass a null notification id, so only a caller of
        // contactDetailIntent can attach one.
        context.startActivity(contactDetailIntent(context, localId, null, null));
    }

    public static void openContactDetail(Context context, long localId, String lookupKey) {
        context.startActivity(contactDetailIntent(context, localId, null, lookupKey));
    }

    /**
     * Passes false for the flag, so only the photo-directory blob is tried.
     */
    public static Bitmap loadContactPhoto(long contactId, Context context) {
        return loadContactPhoto (contactId, context, false);
    }

    /**
     * With the flag true, this first decodes the display photo file through an asset descriptor.
     * If opening it throws IOException, it falls through to the blob in the contact's photo
     * directory. It returns null when neither source gives data.
     */
    public static Bitmap loadContactPhoto(long contactId, Context context, Boolean thumbnail) {
        Bitmap photo = null;
        ContentResolver cr = context.getContentResolver();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        if (thumbnail) {
            Uri photoUri = Uri.withAppendedPath(contactUri,
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            try {
                AssetFileDescriptor fd =
                        cr.openAssetFileDescriptor(photoUri, "r");
                Bitmap displayPhoto = BitmapFactory.decodeStream(fd.createInputStream());
                fd.close();
                return displayPhoto;
            } catch (IOException e) {
                // when no photo is set, we'll end up here.
            }
        }
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        if (photoUri != null) {
            // Reads only the PHOTO column of the first row. The finally block closes the cursor
            // even when the decoded bitmap is returned from inside the try.
            Cursor cursor = cr.query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                            return BitmapFactory.decodeStream(inputStream);
                        }
                    }
                }
                finally {
                    cursor.close();
                }
            }
        } // photoUri
        // Nothing assigns photo, so reaching this line means null.
        return photo;
    }

    /**
     * Map from contact local id to the number of pending interactions found for it
     * (unanswered emails, unresolved duplicates, pending call, email and calendar requests,
     * calendar events). Contacts whose id is in the given set are not counted.
     * @return Number of (pending) communication actions for each contact.
     */
    public static Map<Long, Integer> countContactInteractions(Context context, Set<Long> favoriteTagLocalIds) {
        // The LinkedHashMap keeps ids in the order they were first counted, which follows the
        // source order below, starting with unanswered emails.
        Map<Long, Integer> interactionCountMap = new LinkedHashMap<>();

        // 1. Unanswered emails
        InvalidEmailDao invalidEmailDao = new InvalidEmailDao(context);
        Cursor pendingEmails = invalidEmailDao.queryUnanswered();
        if (pendingEmails != null) {
            while (pendingEmails.moveToNext()) {
                // Each unanswered-email row adds one to its contact.
                long cid = pendingEmails.getLong(pendingEmails.getColumnIndex("contact_local_id"));
                countContact(interactionCountMap, cid, favoriteTagLocalIds);
            }
            pendingEmails.close();
        }

        // 2. Unresolved duplicates
        DuplicateContactsDao duplicateContactsDao = new DuplicateContactsDao(context);
        Cursor duplicates = duplicateContactsDao.queryUnresolved();
        if (duplicates != null) {
            while (duplicates.moveToNext()) {
                // An unresolved pair counts once for each side, so a contact that appears in two
                // pairs gets 2 from this step.
                long cid = duplicates.getLong(duplicates.getColumnIndex("contact1_local_id"));
                countContact(interactionCountMap, cid, favoriteTagLocalIds);

                cid = duplicates.getLong(duplicates.getColumnIndex("contact2_local_id"));
                countContact(interactionCountMap, cid, favoriteTagLocalIds);
            }
            duplicates.close();
        }

        // 3. Pending call requests
        CallPoolDao callpoolDao = new CallPoolDao(context);
        Cursor calls = callpoolDao.queryAll();
        if (calls != null) {
            while (calls.moveToNext()) {
                String number =  calls.getString(calls.getColumnIndex("normalized_number"));
                // One number can match several contacts, and each of them gets one count. A new
                // store is built for every call row.
                for (Long cid : new ContactDataStore(context, false).findContactIdsByPhone(number)) {
                    countContact(interactionCountMap, cid, favoriteTagLocalIds);
                }
            }
            calls.close();
        }

        // 4. Pending email requests
        EmailMessageDao emailMessageDao = new EmailMessageDao(context);
        Cursor emails = emailMessageDao.queryPending();
        if (emails != null) {
            while (emails.moveToNext()) {
                List<String> emailStrings = new ArrayList<>();
                // Collects every address of one pending message and resolves them in a single
                // lookup. A message with no addresses is skipped.
                for (EmailAddress emailAddress : emailMessageDao.readMessage(emails).getAllEmailAddress()) {
                    emailStrings.add(emailAddress.getAddress());
                }
                if (!emailStrings.isEmpty()) {
                    for (Long cid : new ContactDataStore(context, false).findContactIdsByEmails(emailStrings)) {
                        countContact(interactionCountMap, cid, favoriteTagLocalIds);
                    }
                }
            }
            emails.close();
        }

        // 5. Pending single calendar requests
        CalendarSingleRequestDao calendarSingleRequestDao = new CalendarSingleRequestDao(context);
        Cursor singleCalendarRequests = calendarSingleRequestDao.queryAll();
        if (singleCalendarRequests != null) {
            while (singleCalendarRequests.moveToNext()) {
                // Rows with a null contact id are skipped before the id is read, so only linked
                // requests count.
                if (!singleCalendarRequests.isNull(singleCalendarRequests.getColumnIndex("contact_local_id"))) {
                    long localId = singleCalendarRequests.getLong(singleCalendarRequests.getColumnIndex("contact_local_id"));
                    countContact(interactionCountMap, localId, favoriteTagLocalIds);
                }
            }
            singleCalendarRequests.close();
        }

        // 6. Pending multi calendar requests
        CalendarMultiRequestDao calendarMultiRequestDao = new CalendarMultiRequestDao(context);
        Cursor multiCalendarRequest = calendarMultiRequestDao.queryAll();
        if (multiCalendarRequest != null) {
            while (multiCalendarRequest.moveToNext()) {
                // The same null-id guard applies to multi requests, and each linked row adds one.
                if (!multiCalendarRequest.isNull(multiCalendarRequest.getColumnIndex("contact_local_id"))) {
                    long localId = multiCalendarRequest.getLong(multiCalendarRequest.getColumnIndex("contact_local_id"));
                    countContact(interactionCountMap, localId, favoriteTagLocalIds);
                }
            }
            multiCalendarRequest.close();
        }

        // 7. Pending calendar events
        CalendarEventDao calendarEventDao = new CalendarEventDao(context);
        // Unlike the call and email loops, this step reuses one store for all events.
        ContactDataStore contactDataStore = new ContactDataStore(context, false);
        Cursor events = calendarEventDao.queryNonRecurringEvents(true);
        if (events != null) {
            while (events.moveToNext()) {
                // Collect the attendee emails of the event.
                List<String> attendeeEmails = new ArrayList<>();
                // Each event's attendee emails are matched together, and an event with no
                // attendees adds nothing.
                for (CalendarAttendeeEntry entry : calendarEventDao.readEvent(events).getCalendarAttendeeEntries()) {
                    attendeeEmails.add(entry.getEmail());
                }
                if (!attendeeEmails.isEmpty()) {
                    for (Long cid : contactDataStore.findContactIdsByEmails(attendeeEmails)) {
                        countContact(interactionCountMap, cid, favoriteTagLocalIds);
                    }
                }
            }
            events.close();
        }

        // Contacts with no pending interaction have no key at all, instead of a zero count.
        return interactionCountMap;
    }

    /**
     * Adds one to the contact's count and treats a missing entry as 0. Ids in the excluded set are
     * dropped. For example, id 7 seen once as an unanswered email and once in a duplicate pair
     * gives {7=2}, while an excluded id never becomes a key.
     */
    private static void countContact(Map<Long, Integer> contactIdToCount, long contactId, Set<Long> favoriteTagLocalIds) {
        if (!favoriteTagLocalIds.contains(contactId)) {
            Integer curCount = contactIdToCount.get(contactId);
            if (curCount == null) {
                curCount = Integer.valueOf(0);
            }
            contactIdToCount.put(contactId, curCount + 1);
        }
    }

}
