/*
 * Screen for composing a scheduling request to one contact, or for viewing one already stored.
 * onCreate either loads a stored request by id or builds a new one from a contact, binds the form
 * into the views holder, and then hands off to setupNewRequest for an editable form or
 * setupExistingRequest for a read-only one. In the new-request form, the free-text availability is
 * sent to a date-parsing service by searchAvailability, and the send button is enabled only after
 * that service returns at least one slot. Sending copies the form into the shared request object
 * and passes it to ScheduleUtils. The request field and the views holder are read by every
 * listener, so both must be set before either setup method runs.
 */
package com.cytatec.mypa.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.ParseDateRequest;
import com.cytatec.mypa.api.RejectScheduleRequest;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.bean.CalendarSlot;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.PlacesAutocomplete;
import com.cytatec.mypa.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import egle.android.rest.RestRequest;

public class CalendarTryScheduleActivity extends BaseActivity {

    /**
     * Set only for a new request opened with a contact id extra whose lookup succeeds;
     * setupNewRequest reads it for location suggestions and it stays null otherwise.
     */
    private Contact contact;
    /**
     * The one request shown or edited here; listeners write form values and parsed slots into it
     * before it is submitted, rejected or exported.
     */
    private CalendarMultiRequest request;
    /**
     * The value and label lists are parallel: the spinner shows the labels, and its selected
     * position indexes the values list, so both lists of a pair must keep the same order and
     * length.
     */
    private List<Integer> durationValues = new ArrayList<>();
    private List<String> durationLabels = new ArrayList<>();
    private List<Integer> typeValues = new ArrayList<>();
    private List<String> typeLabels = new ArrayList<>();

    /**
     * Holds the form widgets so the anonymous listeners can reach them; filled once in onCreate.
     */
    private ScheduleViews views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_schedule);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The lists are loaded before the adapters are built because spinner positions index them
        // later.
        durationValues = ScheduleUtils.getDurationValues();
        durationLabels = ScheduleUtils.getDurationLabels();
        typeValues = ScheduleUtils.getMeetingModeIds();
        typeLabels = ScheduleUtils.getMeetingModeLabels();

        // A stored request is opened by id; if the extra is present but unreadable, the id falls
        // back to -1.
        if (getIntent().hasExtra("extra_calendar_request_id")) {
            // open a stored request
            request = new CalendarMultiRequestDao(getApplicationContext()).findById(getIntent().getLongExtra("extra_calendar_request_id", -1));
            // If the lookup fails, the screen closes and returns at once, so nothing below runs
            // with a null request.
            if (request == null) {
                Toast.makeText(getApplicationContext(), "Error opening this try schedule", Toast.LENGTH_LONG).show();
                AnalyticsHelper.logMessage(this, "Error opening this try schedule");
                finish();
                return;
            }
        }
        else {
            // new request
            request = new CalendarMultiRequest();
            // The contact id is optional; without it, or if the contact is not found, the request
            // carries no contact fields.
            if (getIntent().hasExtra("extra_contact_id")) {
                final ContactDataStore contactStore = new ContactDataStore(getApplicationContext());
                contact = contactStore.loadContactById(getIntent().getLongExtra("extra_contact_id", 0));
                if (contact != null) {
                    // An explicit address extra takes precedence; otherwise the contact's first
                    // email address is used.
                    if (getIntent().hasExtra("extra_address")) {
                        request.setContactEmail(getIntent().getStringExtra("extra_address"));
                    }
                    else {
                        request.setContactEmail(contact.getEmails().get(0).getAddress());
                    }
                    request.setContactDisplayName(contact.getDisplayName());
                    request.setContactLookupKey(contact.getLookupKey());
                    request.setContactLocalId(contact.getLocalId());
                }
            }
        }

        // The contact name is appended to the screen title, with an empty fallback when the
        // request has no display name.
        setTitle(getString(R.string.activity_title_try_schedule) + " " + FormatUtils.firstNonEmpty(request.getContactDisplayName(), ""));

        views = new ScheduleViews();
        views.title = (EditText) findViewById(R.id.try_schedule_title);
        views.type = (Spinner) findViewById(R.id.try_schedule_type);
        views.location = (AutoCompleteTextView) findViewById(R.id.try_schedule_location);
        views.duration = (Spinner) findViewById(R.id.try_schedule_duration);
        views.date = (EditText) findViewById(R.id.try_schedule_date);
        views.description = (EditText) findViewById(R.id.try_schedule_description);
        views.seeDates = (ImageView) findViewById(R.id.see_dates);
        views.checkDates = (ImageView) findViewById(R.id.check_dates);
        views.acceptButton = (Button) findViewById(R.id.button_accept);
        views.cancelButton = (Button) findViewById(R.id.button_cancel);
        views.mypaHandleButton = (Button) findViewById(R.id.button_mypa_handle);
        // The send button is given the try-schedule label here, before either setup method
        // configures its state.
        views.mypaHandleButton.setText(getString(R.string.try_schedule_send));

        // setup duration dropdown
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, durationLabels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        views.duration.setAdapter(dataAdapter);

        // setup meeting type dropdown
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        views.type.setAdapter(typeAdapter);

        // A request without an id has never been stored, so it gets the editable form; a loaded
        // request is shown read-only.
        if (request.getId() == null) {
            setupNewRequest();
        }
        else {
            setupExistingRequest();
        }
        AppUtils.hideKeyboard(this);
    }

    /**
     * Returns true for every item, including the ones not handled; the home arrow just closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Makes the form editable, suggests addresses from the contact, and wires the availability
     * check, the meeting type switch, send, export to calendar and cancel.
     */
    private void setupNewRequest() {
        List<String> cities = new ArrayList<>();
        // Starts as an empty list, so the adapter and the default address below still work when
        // there is no contact.
        if (contact != null) {
            cities = contact.getAllAddress();
        }
        // set title and location autocomplete
        views.title.setText(String.format(getString(R.string.try_schedule_title_prefix), FormatUtils.firstNonEmpty(request.getContactDisplayName(), "")));
        views.location.setAdapter(new PlacesAutocomplete.PlacesAutocompleteAdapter(this, android.R.layout.simple_list_item_1, cities));
        if (!cities.isEmpty()) {
            views.location.setText(cities.get(0));
        }
        // Send stays disabled until searchAvailability parses at least one slot from the date
        // text.
        views.mypaHandleButton.setEnabled(false);
        views.seeDates.setVisibility(View.GONE);
        views.checkDates.setVisibility(View.GONE);

        // setup listeners for manual availability entry
        views.date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                views.seeDates.setVisibility(View.GONE);
                views.mypaHandleButton.setEnabled(false);
                if (TextUtils.isEmpty(s.toString())) {
                    views.checkDates.setVisibility(View.GONE);
                }
                else {
                    views.checkDates.setVisibility(View.VISIBLE);
                }
            }
        });
        views.checkDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate the entered dates
                searchAvailability();
            }
        });
        // Leaving the date field also runs the parse, so the user does not have to tap the check
        // icon.
        views.date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchAvailability();
                }
            }
        });

        // define default address if there are any
        final String defaultAddress = cities.isEmpty() ? "" : cities.get(0);

        // add listener to meeting type field (1 = virtual, 2 = physical)
        views.type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (typeValues.get(position) == CalendarMultiRequest.CALENDAR_EVENT_VIRTUAL) {
                    views.location.setText("");
                    views.title.setText(views.title.getText().toString().replaceAll(getString(R.string.try_schedule_title_prefix_physical), getString(R.string.try_schedule_title_prefix_virtual)));
                }
                if (typeValues.get(position) == CalendarMultiRequest.CALENDAR_EVENT_PHYSICAL) {
                    views.location.setText(defaultAddress);
                    views.title.setText(views.title.getText().toString().replaceAll(getString(R.string.try_schedule_title_prefix_virtual), getString(R.string.try_schedule_title_prefix_physical)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fields are validated in a fixed order: title, then location (required only for physical
        // meetings), then description. The first field that fails gets an error and focus, and
        // nothing is submitted.
        views.mypaHandleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(CalendarTryScheduleActivity.this);
                if (TextUtils.isEmpty(views.title.getText())) {
                    views.title.setError(getString(R.string.try_schedule_title_empty));
                    views.title.requestFocus();
                }
                else {
                    int typePos = views.type.getSelectedItemPosition();
                    // The event type is stored before the location check, so it is kept on the
                    // request even when validation stops there.
                    request.setEventType(typeValues.get(typePos));
                    if (TextUtils.isEmpty(views.location.getText()) && (typeValues.get(typePos) == CalendarMultiRequest.CALENDAR_EVENT_PHYSICAL)) {
                        views.location.setError(getString(R.string.try_schedule_location_needed));
                        views.location.requestFocus();
                    }
                    else {
                        if (TextUtils.isEmpty(views.description.getText())) {
                            views.description.setError(getString(R.string.try_schedule_description_empty));
                            views.description.requestFocus();
                        }
                        else {
                            request.setEventTitle(views.title.getText().toString());
                            request.setEventLocation(views.location.getText().toString());
                            request.setEventDescription(views.description.getText().toString());
                            request.setEventAvailabilityPlainText(views.date.getText().toString());
                            int durationPos = views.duration.getSelectedItemPosition();
                            // The duration in minutes is converted to milliseconds using long
                            // arithmetic; for example, 30 becomes 30 × 60 × 1000 = 1,800,000.
                            request.setEventDuration(durationValues.get(durationPos) * 60L * 1000L);
                            // A fresh server id is generated on every successful tap.
                            request.setServerId(UUID.randomUUID().toString());

                            ScheduleUtils.submitCalendarRequest(CalendarTryScheduleActivity.this, request);
                        }
                    }
                }
            }
        });
        // Opens the system calendar insert screen with the form values, marked as tentative, and
        // then closes this screen.
        views.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE, views.title.getText().toString())
                        .putExtra(CalendarContract.Events.DESCRIPTION, views.description.getText().toString())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, views.location.getText().toString())
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE)
                        .putExtra(Intent.EXTRA_EMAIL, request.getContactEmail());

                // The suggested time span runs from the start of the first parsed slot to the end
                // of the last one; with no slots, no times are passed.
                if (!request.getEventAvailability().isEmpty()) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.getEventAvailability().get(0).getDtstart());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getEventAvailability().get(request.getEventAvailability().size() - 1).getDtend());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Locks every field, fills it from the stored request, and turns the cancel button into a
     * reject action.
     */
    private void setupExistingRequest() {
        views.title.setEnabled(false);
        views.type.setEnabled(false);
        views.duration.setEnabled(false);
        views.location.setEnabled(false);
        views.description.setEnabled(false);
        views.date.setEnabled(false);
        views.seeDates.setVisibility(View.GONE);
        views.checkDates.setVisibility(View.GONE);

        views.title.setText(request.getEventTitle());
        // indexOf maps the stored values back to spinner positions; the duration is stored in
        // milliseconds and converted back to minutes, for example 1,800,000 / 1000 / 60 = 30.
        views.type.setSelection(typeValues.indexOf(request.getEventType()));
        views.duration.setSelection(durationValues.indexOf(request.getEventDuration().intValue() / 1000 / 60));
        views.location.setText(request.getEventLocation());
        views.description.setText(request.getEventDescription());
        views.date.setText(request.getEventAvailabilityPlainText());

        views.cancelButton.setVisibility(View.VISIBLE);
        views.acceptButton.setVisibility(View.GONE);
        views.seeDates.setVisibility(View.VISIBLE);
        views.seeDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent previewIntent = new Intent(getApplicationContext(), PreviewTimeTableActivity.class);
                // The stored slots are serialised to snake-case JSON, the same format the parse
                // service returns in searchAvailability.
                previewIntent.putExtra(android.content.Intent.EXTRA_TEXT, FormatUtils.createSnakeCaseGson().toJson(request.getEventAvailability()));
                startActivity(previewIntent);
            }
        });
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local record is deleted and the reject dialog shown only when the server
                // answers true; a false or null answer leaves everything unchanged.
                RejectScheduleRequest.create(request.getServerId(), getApplicationContext(), new RestRequest.ResponseCallback<Boolean>() {
                    @Override
                    public void onResult(RestRequest.ResultStatus status, Boolean response) {
                        if (response != null && response) {
                            new CalendarMultiRequestDao(getApplicationContext()).deleteById(request.getId());
                            ScheduleUtils.showRejectDialog(CalendarTryScheduleActivity.this, request.getEventDescription(), request.getContactEmail(), true);
                        }
                    }
                }).execute(new Void[0]);
            }
        });
    }

    /**
     * Sends the date text and the selected duration in milliseconds (as a string, so 60 minutes
     * becomes "3600000") to the parse service. On a non-empty slot list it stores the slots and
     * enables send; otherwise it shows an error.
     */
    private void searchAvailability() {
        views.date.setError(null);
        int durationPos = views.duration.getSelectedItemPosition();
        ParseDateRequest.create(views.date.getText().toString(), Integer.toString(durationValues.get(durationPos) * 60 * 1000), getApplicationContext(), new RestRequest.ResponseCallback<String>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, final String slotsJson) {
                // Starts as true, so both a null reply and an empty array fall through to the
                // error branch.
                boolean error = true;
                if (slotsJson != null) {
                    CalendarSlot[] slots = FormatUtils.createSnakeCaseGson().fromJson(slotsJson, CalendarSlot[].class);
                    if (slots.length != 0) {
                        error = false;

                        // The slots are kept on the request, where the accept and send handlers
                        // read them.
                        request.setEventAvailability(Arrays.asList(slots));
                        views.mypaHandleButton.setEnabled(true);
                        views.seeDates.setVisibility(View.VISIBLE);
                        views.checkDates.setVisibility(View.GONE);
                        views.seeDates.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent previewIntent = new Intent(getApplicationContext(), PreviewTimeTableActivity.class);
                                // The preview receives the raw reply JSON rather than a
                                // re-serialised copy of the slots.
                                previewIntent.putExtra(android.content.Intent.EXTRA_TEXT, slotsJson);
                                startActivity(previewIntent);
                            }
                        });
                    }
                }
                // On failure the pattern error is shown, send is disabled, and the check icon is
                // offered again so the user can retry.
                if (error) {
                    views.date.setError(getString(R.string.try_schedule_date_pattern_error));
                    views.mypaHandleButton.setEnabled(false);
                    views.seeDates.setVisibility(View.GONE);
                    views.checkDates.setVisibility(View.VISIBLE);
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * Plain holder for the form widgets, filled once in onCreate and read by every listener.
     */
    private class ScheduleViews {
        EditText title;
        Spinner type;
        AutoCompleteTextView location;
        Spinner duration;
        EditText date;
        EditText description;
        ImageView seeDates;
        ImageView checkDates;
        Button acceptButton;
        Button cancelButton;
        Button mypaHandleButton;
    }
}
