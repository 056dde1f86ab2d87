/*
 * Shows one calendar event, loaded by the id passed in the launching intent, as a coloured header
 * with a title and a list of detail rows: date and time, location, description, and external
 * attendees. The rows are rebuilt on every onResume, so the screen picks up changes to the stored
 * event. Each attendee row starts by showing the attendee's name or e-mail and offers to add them
 * as a contact. Two chained async tasks then look up a matching contact by e-mail and load its
 * photo. They update the row in place, falling back to initials when there is no photo. The
 * floating button passes the event id to a calendar action.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CalendarAttendeeEntry;
import com.cytatec.mypa.content.bean.CalendarEventEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.async.ContactListTask;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.AccountEmails;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import egle.android.util.CallbackAsyncTask;

/**
 * Displays detail information about the subject CalendarEvent.
 */
public class CalendarDetailActivity extends BaseActivity {
    /**
     * Intent key for the event id; it is read as a long, and 0 is used when the extra is present
     * but cannot be read as a long.
     */
    public static String EXTRA_EVENT_ID = "extraEventId";

    private View header;
    private ImageButton closeButton;
    private FloatingActionButton floatingButton;
    private TextView titleView;
    private LinearLayout detailsList;

    private CalendarEventEntry event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);
        setContentView(R.layout.activity_calendar_detail);

        header = findViewById(R.id.header);
        closeButton = (ImageButton) findViewById(R.id.close);
        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        titleView = (TextView) findViewById(R.id.title);
        detailsList = (LinearLayout) findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the event
        if(getIntent().hasExtra(EXTRA_EVENT_ID)) {
            // If the intent has no extra, event keeps whatever an earlier onResume loaded; on the
            // first resume it is still null, so the activity finishes below.
            event = new CalendarEventDao(getApplicationContext()).findById(getIntent().getLongExtra(EXTRA_EVENT_ID, 0));
        }

        // Close if no event was found
        if(event == null) {
            finish();
            // Returning here stops every later step, which would otherwise dereference the null
            // event.
            return;
        }

        // Set up the click listeners
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActions.createCalendarEvent(getApplicationContext(), event.getId());
            }
        });

        // Apply the event colour
        if(event.getColor() != null) {
            // getColor returns a nullable boxed value, so the null check above prevents an
            // unboxing failure; without a colour the layout's default header and button tint stay.
            header.setBackgroundColor(event.getColor());
            floatingButton.setBackgroundTintList(ColorStateList.valueOf(event.getColor()));
        }

        titleView.setText(event.getTitle());
        // onResume runs each time the activity returns to the foreground, so the old rows must be
        // cleared first or every detail row would be added again.
        detailsList.removeAllViews();

        // Add the datetime
        if(event.getDtstart() != null) {
            // Derive the time icon
            LinearLayout timeActionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_calendar_details, null);
            ((ImageView) timeActionLayout.findViewById(R.id.icon)).setImageResource(R.mipmap.calendar_time_grey);

            // Create the text, starting with the date
            String strTimeString = FormatUtils.formatWithPattern("EEEE, d MMM yyyy", event.getDtstart());
            // The first line holds the full weekday name, the day of the month, the short month
            // name and the four-digit year; the second line holds the start time, and when an end
            // time exists " - " and the end time are appended.
            strTimeString += "\n" + FormatUtils.formatTime(event.getDtstart());
            if(event.getDtend() != null)
                strTimeString += " - " + FormatUtils.formatTime(event.getDtend());

            ((TextView) timeActionLayout.findViewById(R.id.text)).setText(strTimeString);
            detailsList.addView(timeActionLayout);
        }

        // Add the location
        if(!TextUtils.isEmpty(event.getEventLocation())) {
            // Derive the location icon
            LinearLayout locationLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_calendar_details, null);
            ((ImageView) locationLayout.findViewById(R.id.icon)).setImageResource(R.mipmap.calendar_location_grey);

            // Add the location text
            ((TextView) locationLayout.findViewById(R.id.text)).setText(event.getEventLocation());

            detailsList.addView(locationLayout);
        }

        // Add the description
        if(!TextUtils.isEmpty(event.getDescription())) {
            // Derive the description icon
            LinearLayout textLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_calendar_details, null);
            ((ImageView) textLayout.findViewById(R.id.icon)).setImageResource(R.mipmap.calendar_description_grey);

            // Add the description text
            ((TextView) textLayout.findViewById(R.id.text)).setText(event.getDescription());
            detailsList.addView(textLayout);
        }

        // Add an attendees item
        List<CalendarAttendeeEntry> attendees = filterAttendees(event.getCalendarAttendeeEntries(), getApplicationContext());
        if(attendees.size() > 0) {
            // Inflate the header
            LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_calendar_attendees_details, null);
            // Attendee rows go into this nested list, and the header holding it is added to the
            // details list only after the loop.
            final LinearLayout list = (LinearLayout) headerLayout.findViewById(R.id.attendees_list);

            // Add each atendee
            for(final CalendarAttendeeEntry attendee : attendees) {
                // Inflate the item
                LinearLayout attendeeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_calendar_attendee_details, null);
                final TextView nameTxt = (TextView) attendeeLayout.findViewById(R.id.attendee_name);
                final TextView lettersTxt = (TextView) attendeeLayout.findViewById(R.id.attendee_letters);
                final ImageView image = (ImageView) attendeeLayout.findViewById(R.id.attendee_image);

                // Falls back to the e-mail when the attendee has no name.
                nameTxt.setText((attendee.getName() != null) ? attendee.getName() : attendee.getEmail());
                nameTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Until a matching contact is found, tapping the name or the image offers
                        // to create a contact from the attendee's e-mail and name.
                        ContactActions.insertContact(getApplicationContext(), null, attendee.getEmail(), attendee.getName());
                    }
                });
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActions.insertContact(getApplicationContext(), null, attendee.getEmail(), attendee.getName());
                    }
                });
                // Until the lookups finish, the image is shown and the initials view is hidden;
                // the callbacks below may swap these.
                image.setVisibility(View.VISIBLE);
                lettersTxt.setVisibility(View.GONE);
                list.addView(attendeeLayout);

                // Search for the attendee in the contacts
                ContactListTask contactTask = new ContactListTask(true, null, attendee.getEmail(), null, getApplicationContext(), new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                    @Override
                    public void onResult(CallbackAsyncTask<List<Contact>> callbackAsyncTask, List<Contact> contacts) {
                        if(contacts.size() > 0) {
                            // Create the photo task
                            for(Contact contact : contacts) {
                                if(contact != null) {
                                    // Copied into a final local so the click listeners and the
                                    // photo callback can capture it.
                                    final long contactId = contact.getLocalId();
                                    nameTxt.setText(contact.getDisplayName());
                                    nameTxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ContactActions.openContactDetail(getApplicationContext(), contactId);
                                        }
                                    });

                                    ContactPhotoTask photoTask = new ContactPhotoTask(contactId, getApplicationContext(), new CallbackAsyncTask.ResultCallback<Bitmap>() {
                                        @Override
                                        public void onResult(CallbackAsyncTask<Bitmap> callbackAsyncTask, Bitmap bitmap) {
                                            if(bitmap != null) {
                                                image.setImageBitmap(bitmap);
                                                image.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ContactActions.openContactDetail(getApplicationContext(), contactId);
                                                    }
                                                });
                                                image.setVisibility(View.VISIBLE);
                                                lettersTxt.setVisibility(View.GONE);
                                            } else {
                                                // Still need to set the onclick handler and content
                                                Contact localContact = new ContactDataStore(getApplicationContext()).loadContactById(contactId);
                                                if(localContact != null) {
                                                    lettersTxt.setText(FormatUtils.getInitials(localContact.getDisplayName()));
                                                    lettersTxt.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ContactActions.openContactDetail(getApplicationContext(), contactId);
                                                        }
                                                    });

                                                    image.setVisibility(View.GONE);
                                                    lettersTxt.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    photoTask.execute();
                                }
                            }
                        }
                    }
                });
                contactTask.execute();
            }

            // Add the list to the layout
            detailsList.addView(headerLayout);
        }
    }

    /**
     * Keeps the attendee entries that have a valid e-mail address which is not one of the
     * user's own accounts.
     *
     * @param entries The entries
     * @param context The application context
     * @return A list of attendee entries that only has external people
     */
    private List<CalendarAttendeeEntry> filterAttendees(List<CalendarAttendeeEntry> entries, Context context) {
        // Builds a new list rather than changing the event's own attendee list. For example,
        // entries with the user's own address, an invalid address, and an outside address give a
        // one-element list holding only the outside attendee. Empty input gives an empty list.
        List<CalendarAttendeeEntry> filteredList = new ArrayList<>();
        Set<String> emails = AccountEmails.getInstance(context).getEmails();

        // Add the default account name
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string so the emptiness check skips it when no account address was
        // stored.
        String emailAccount = prefs.getString("EmailAccountAddress", "");
        if(!TextUtils.isEmpty(emailAccount))
            emails.add(emailAccount);

        // Loop through them and filter
        for(CalendarAttendeeEntry entry : entries)
            if(AppUtils.isValidEmail(entry.getEmail()))
                if(!emails.contains(entry.getEmail()))
                    filteredList.add(entry);

        return filteredList;
    }
}
