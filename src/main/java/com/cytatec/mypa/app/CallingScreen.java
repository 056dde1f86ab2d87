/*
 * Builds the in-call overlay view for one call. It resolves the caller to a stored contact or a
 * placeholder, fills in the name, number and organization, and wires buttons that end, answer,
 * mute or switch to speaker through PhoneUtils. When the contact has a local id, a timeline
 * loader's cursor is loaded on an AsyncTask into a ContactDetailAdapter shown below a flexible
 * header, and onScrollChanged shrinks and moves the photo and header as that list scrolls. The
 * owner shows getRootView, calls onCallStateChanged to start the call timer, and must call
 * closeCursor when the view is removed. closeCursor releases the detail cursor and makes any load
 * still running discard its result.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.service.RingingService;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.PhoneUtils;

/**
 * This class provides some textual information on call. It also enables
 * the user to either accept or reject the call.
 */
public class CallingScreen implements ObservableScrollViewCallbacks {

    /**
     * The caller's context with the mypa theme applied in the constructor; it supplies resources,
     * preferences and the theme attributes read while scrolling.
     */
    private Context context;

    private View rootView;

    /**
     * Detail cursor the adapter currently holds; the next load result closes and replaces it, and
     * closeCursor closes it.
     */
    private Cursor cursor;

    // Set by closeCursor; a detail load that finishes later closes its cursor instead of keeping it.
    private boolean removed;

    /**
     * Set by loadContact, which never leaves it null.
     */
    private Contact contact;

    private String phoneNumber;

    private ImageView contactPhoto;

    private View toolbar;

    private View contactInfo;

    private Chronometer chronometer;

    /**
     * Height in pixels of the area above the list. It sizes the list's padding header, limits how
     * far the header moves and positions the tooltip.
     */
    private float flexibleSpaceHeight;

    /**
     * eventAndNumber must be an Object[] holding the CallEvent at index 0 and the phone number
     * String at index 1; any other shape fails the casts. The number may be null or empty.
     */
    public CallingScreen(Context context, Object eventAndNumber) {

        this.context = context;

        Object[] values = (Object[]) eventAndNumber;
        RingingService.CallEvent event = (RingingService.CallEvent) values[0];
        phoneNumber = (String) values[1];
        // Must run after phoneNumber is set, since loadContact looks the caller up by that field.
        contact = loadContact();

        // try to enhance theme if from current context
        this.context.setTheme(R.style.Theme_mypa);

        // Inflated after setTheme so the theme attributes in the calling_screen layout resolve
        // against the mypa theme.
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            rootView = layoutInflater.inflate(R.layout.calling_screen, null);
        } catch (RuntimeException ex) {
            AnalyticsHelper.logError(context, ex);
            // On failure the error is logged and construction stops, leaving rootView and every
            // view field null; getRootView then returns null.
            return;
        }

        toolbar = rootView.findViewById(R.id.toolbar);

        // contact name & number
        contactInfo = rootView.findViewById(R.id.contact_info);

        // number
        TextView contactNumber = (TextView) contactInfo.findViewById(R.id.contact_number);
        // A null or empty number is shown as the hidden label.
        contactNumber.setText(TextUtils.isEmpty(phoneNumber) ? this.context.getString
                (R.string.hidden_uppercase) : phoneNumber);

        // name
        TextView contactName = (TextView) contactInfo.findViewById(R.id.contact_name);
        contactName.setText(contact.getDisplayName());
        contactName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A MARQUEE ellipsize only scrolls while the view is selected, and single-line mode keeps
        // the name on one row.
        contactName.setSelected(true);
        contactName.setSingleLine(true);

        //organization / icon
        if (contact != null) {
            TextView txt_organization = (TextView) contactInfo.findViewById(R.id.contact_entity);
            txt_organization.setText(EntityLinkDialogs.getOrganizationNames(contact));
            txt_organization.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txt_organization.setSelected(true);
            txt_organization.setSingleLine(true);
        }

        // hide accept button if outgoing call
        if (event == RingingService.CallEvent.OUTGOING) {
            // Outgoing calls keep only the end button, END_CALL hides all call buttons, and every
            // other event shows both accept and end.
            rootView.findViewById(R.id.accept_wrapper).setVisibility(View.GONE);
        } else if (event == RingingService.CallEvent.END_CALL) {
            rootView.findViewById(R.id.calling_buttons).setVisibility(View.GONE);
        }

        // cancel button
        final View cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled after the first tap so repeated taps send no further end-call requests.
                view.setEnabled(false);
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                PhoneUtils.endPhoneCall(context);
            }
        });

        // mute button
        rootView.findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The button's selected state follows the mute state returned by the toggle.
                view.setSelected(PhoneUtils.toggleMicrophoneMute(context));
            }
        });

        // speaker button
        rootView.findViewById(R.id.speaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The selected state mirrors the speaker state returned by the toggle.
                view.setSelected(PhoneUtils.toggleSpeakerphone(context));
            }
        });

        // accept button
        rootView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled so the answer action runs only once.
                view.setEnabled(false);

                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // All three animations last 500 ms and start together; the media play/pause event
                // is sent right away, not after they finish.
                View acceptWrapper = rootView.findViewById(R.id.accept_wrapper);
                View cancelWrapper = rootView.findViewById(R.id.cancel_wrapper);

                // hide accept button
                acceptWrapper.animate()
                        .alpha(0)
                        .setDuration(500)
                        .start();

                // move cancel button to center
                cancelWrapper.animate()
                        .translationX(-cancelWrapper.getWidth() / 2)
                        .setDuration(500)
                        .start();

                // rotate cancel button icon
                cancelButton.animate()
                        .rotation(-360)
                        .setDuration(500)
                        .start();

                // accept call
                PhoneUtils.sendMediaPlayPause(context);
            }
        });

        // timer
        chronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
        // Hidden until onCallStateChanged receives ACTION_CALL_STATE.
        chronometer.setVisibility(View.GONE);

        //-------- stuff for the list ------------------------------------------

        // translatable elements
        flexibleSpaceHeight = this.context.getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        contactPhoto = (ImageView) rootView.findViewById(R.id.contact_photo);
        ObservableListView listView = (ObservableListView) rootView.findViewById(R.id.calling_screen_list);
        // Scroll events from this list drive onScrollChanged.
        listView.setScrollViewCallbacks(this);

        // An empty header view as tall as the flexible space keeps the first detail row below the
        // photo area.
        View paddingView = new View(this.context);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Math.round(flexibleSpaceHeight));
        paddingView.setLayoutParams(lp);

        // This is required to disable header's list selector effect
        paddingView.setClickable(true);

        listView.addHeaderView(paddingView);

        // Only a contact with a local id gets timeline details; otherwise the list gets no
        // adapter.
        if (contact.getLocalId() != null) {

            // details view
            final ContactDetailAdapter adapter = new ContactDetailAdapter(layoutInflater, true, context, null, 2);

            // details load
            Loader<Cursor> loader =
                    new TimelineLoaderCallbacks(contact, context, adapter).onCreateLoader(0, null);

            // The loader is never registered with a LoaderManager. Its loadInBackground is called
            // directly on the AsyncTask's worker thread, and onPostExecute hands the result over
            // on the main thread.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadCursor((Loader[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    swapCursor((Cursor) result);
                }

                protected Cursor loadCursor(Loader... loaders) {
                    return ((CursorLoader) loaders[0]).loadInBackground();
                }

                protected void swapCursor(Cursor result) {
                    // closeCursor may run before the load ends; a result that arrives after that
                    // is closed and dropped, so no cursor outlives the view.
                    if (removed) {
                        if (result != null) {
                            result.close();
                        }
                        return;
                    }
                    // Clean up the cursor loaded by a previous call
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = result;
                    adapter.swapCursor(cursor);
                }
            }
                    .execute(new Loader[]{loader});

            // The adapter is attached at once and stays empty until swapCursor delivers rows.
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }

        // contact photo
        if (contact.getLocalId() != null) {
            // The photo is loaded on the constructor's thread; with no bitmap, the photo view
            // keeps the visibility set in the layout.
            Bitmap bitmap = ContactActions.loadContactPhoto(contact.getLocalId(), this.context);
            if (bitmap != null) {
                contactPhoto.setImageBitmap(bitmap);
                contactPhoto.setVisibility(View.VISIBLE);
            }
        }

        // show tooltip for closing the screen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Shown while the CallScreenTooltip preference is missing or true; tapping the tooltip
        // stores false, so it appears only until the first tap.
        if (prefs.getBoolean("CallScreenTooltip", true)) {

            ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.close_tooltipRelativeLayout);
            com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip()
                    .withText(context.getString(R.string.call_screen_close_tooltip))
                    .withTextColor(Color.WHITE)
                    .withColor(context.getResources().getColor(R.color.primary_dark));

            float size = this.context.getResources().getDimensionPixelSize(R.dimen.calling_screen_toolbar_button_size);

            com.nhaarman.supertooltips.ToolTipView toolTipView =
                    toolTipRelativeLayout.showToolTipForView(toolTip, rootView.findViewById(R.id.close));

            // Places the tooltip two toolbar button heights above the bottom of the flexible
            // space.
            toolTipView.setY(flexibleSpaceHeight - 2 * size);

            toolTipView.setOnToolTipViewClickedListener(new com.nhaarman.supertooltips.ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(com.nhaarman.supertooltips.ToolTipView toolTipView) {
                    toolTipView.remove();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("CallScreenTooltip", false);
                    // apply writes the preference in the background, so the click handler does not
                    // wait on storage.
                    editor.apply();
                }
            });
        }
    }

    /**
     * Maps the list's scroll offset to header motion: the contact info slides up, and the photo
     * shrinks and moves in the direction set out below.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        // Translate space and title

        float translateY = ScrollUtils.getFloat(scrollY, 0,
                flexibleSpaceHeight - toolbar.getHeight());

        // contact information
        com.nineoldandroids.view.ViewHelper.setTranslationY(contactInfo, -translateY);

        // Translate overlay and image

        // get default size
        float maxContactPhotoSize = this.context.getResources().getDimension
                (R.dimen.calling_screen_contact_photo_size);

        // translateY above is scrollY clamped to the flexible height minus the toolbar height, so
        // the contact info stops once the header is down to toolbar size. The scale below falls
        // from 1 as scrollY grows, down to minButtonSize / maxContactPhotoSize. With a 120 px
        // photo and a 40 px button the floor is 1/3, reached at scrollY 320, since 320 / 480 =
        // 2/3.
        float minButtonSize = this.context.getResources().getDimension(R.dimen.calling_screen_toolbar_button_size);

        // max photo, min button

        float scale = 1
                - ScrollUtils.getFloat(scrollY / (4 * maxContactPhotoSize), 0, (1 - minButtonSize / maxContactPhotoSize));

        com.nineoldandroids.view.ViewHelper.setScaleX(contactPhoto, scale);
        com.nineoldandroids.view.ViewHelper.setScaleY(contactPhoto, scale);

        // move image towards the close button
        // 1) calc available size (image size - button size) / 2
        // 2) calc final size of button (action bar height - button size) / 2
        // 3) available size - final size
        // 4) translate by scroll / 2

        float actionBarSize = 0;
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        // typedValue.data is 0 for a new TypedValue, so actionBarSize is read from the context's
        // theme, the one set in the constructor; a missing attribute gives -1.
        TypedArray a = this.context.obtainStyledAttributes(typedValue.data, actionBarSizeAttr);

        actionBarSize = a.getDimensionPixelSize(0, -1);
        // Recycled at once since a TypedArray is pooled, and this runs on every scroll event.
        a.recycle();

        float margin = this.context.getResources().getDimension(R.dimen.margin_long);

        float avail = (maxContactPhotoSize - minButtonSize) / 2;
        float remain = (actionBarSize - minButtonSize) / 2;
        // With a 120 px photo, a 40 px button and a 56 px action bar, avail is 40, remain is 8 and
        // diff is 32.
        float diff = avail - remain;

        // Both x and y use half the scroll by integer division, so odd offsets round down. x is
        // bounded by 0 and margin minus diff, and y by translateY less a value bounded by 0 and
        // margin plus diff, so the photo also rises with the contact info.
        float x = ScrollUtils.getFloat(scrollY / 2, 0, margin - diff);
        float y =
                translateY
                        - ScrollUtils.getFloat(scrollY / 2, 0, margin + diff);

        com.nineoldandroids.view.ViewHelper.setTranslationX(contactPhoto, x);
        com.nineoldandroids.view.ViewHelper.setTranslationY(contactPhoto, y);
    }

    /**
     * Touch start and end need no handling; only the scroll offset moves the header.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Close cursor when removed view
     */
    public void closeCursor() {
        // Set before closing so a detail load still running sees it in swapCursor and closes its
        // own result. Calling this again does nothing more, since a closed cursor is skipped.
        removed = true;

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Start timer when call signal received
     *
     * @param action
     * @param context
     */
    public void onCallStateChanged(String action, Context context){
        // Each ACTION_CALL_STATE call resets the base to now and starts the timer, so it counts
        // from zero at the latest such call; other actions are ignored.
        if (action.equals(RingingService.ACTION_CALL_STATE)) {
            chronometer.setVisibility(View.VISIBLE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }
    }

    /**
     * @return rootView
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * @return view for closing the call screen after finishing call
     */
    public View getCloseButton() {
        // Looks the close view up again on every call.
        return  rootView.findViewById(R.id.close);
    }

    public Contact loadContact() {
        // Attempt to retrieve contact by the phoneNumber
        // before creating an artificial contact
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Takes the first contact whose number matches; a null or empty number skips the
            // lookup.
            contact = new ContactDataStore(context).loadFirstContactByPhone(phoneNumber);
        }

        // With no match, a placeholder named with the unknown label and holding the raw number
        // takes its place, so the result is never null.
        if (contact == null) {
            contact = new Contact(context.getString(R.string.unknown_uppercase), phoneNumber, null, null, null);
            contact.setDisplayName(context.getString(R.string.unknown_uppercase));
            contact.setContactType(1);
        }
        return contact;
    }
}
