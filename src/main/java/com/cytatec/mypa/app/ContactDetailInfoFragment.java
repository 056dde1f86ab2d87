/*
 * Shows a contact's note, linked contacts, phones, emails and postal addresses in an observable
 * scroll view, with a floating action menu for calling, emailing and scheduling. onCreateView sets
 * the scroll view field and loads the contact, and onResume then reloads that contact, rebuilds
 * the menu and rebuilds every info row, so those steps run in that order on each resume. Scroll
 * offsets go to ContactDetailActivity, and a preference decides whether the menu is locked.
 */
package com.cytatec.mypa.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.content.contact.StructuredPostal;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.ContactDialogs;

import java.util.List;

public class ContactDetailInfoFragment extends BaseContactDetailFragment<ObservableScrollView> {

    /**
     * The click listeners read this field when clicked, so they act on the contact most recently
     * reloaded by onResume.
     */
    private Contact contact;
    private ObservableScrollView scrollView;
    /**
     * Replaced on every onResume; the previous menu is closed before a new one is built.
     */
    private com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu actionMenu;

    public ContactDetailInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_detail_info, container, false);

        scrollView = (ObservableScrollView) view.findViewById(R.id.fragment_contact_detail_scroll);
        scrollView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_contact_detail_info_root));

        Bundle bundle = getArguments();
        // The contact is loaded only when ARG_SCROLL_Y is present. Without it, or once the contact
        // is gone, onResume reloads nothing and fills no rows.
        if (bundle != null && bundle.containsKey("ARG_SCROLL_Y")) {
            // A missing CONTACT_ID makes getLong return 0.
            contact = new ContactDataStore(getActivity()).loadContactById(bundle.getLong("CONTACT_ID"));

            final int scrollY = bundle.getInt("ARG_SCROLL_Y", 0);
            // The scroll is delayed until layout, because before layout the content has no height
            // to scroll into.
            ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
            applyScrollOffset(scrollY, view);
        } else {
            // set background
            applyScrollOffset(0, view);
        }

        scrollView.setScrollViewCallbacks(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the menu left open from an earlier resume, with animation.
        if (actionMenu != null) {
            actionMenu.close(true);
        }

        if (contact != null) {
            // Reloading by lookup key and local id picks up changes made while the fragment was
            // paused.
            contact = new ContactDataStore(getActivity()).loadContactByLookup(contact.getLookupKey(), contact.getLocalId());
        }
        setupActionMenu();
        populateInfo(scrollView);
    }

    @Override
    protected void applyScroll(int scrolly) {
        // Unlike the base version, this also moves the scroll view itself before forwarding the
        // offset.
        getScrollView().scrollVerticallyTo(scrolly);
        applyScrollOffset(scrolly, getView());
    }

    @Override
    protected void applyScrollOffset(int y, View view) {
        // Only the offset is forwarded here; this fragment slides no background.
        ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.fragment_contact_detail_scroll);

        ContactDetailActivity activity = (ContactDetailActivity) getActivity();
        if (activity != null) {
            activity.onScrollChanged(y, scrollView);
        }
    }

    @Override
    public void scrollToPosition(int y, int diffY) {
        View view = getView();
        if (view != null) {
            Scrollable scrollView = (Scrollable) view.findViewById(R.id.fragment_contact_detail_scroll);
            if (scrollView != null) {
                // If the content is shorter than the scroll view's child, the view scrolls;
                // otherwise the invisible header is resized to the flexible height minus y, so 300
                // and y 120 give 180.
                if (getContentHeight() < ((ObservableScrollView) scrollView).getChildAt(0).getHeight())
                    scrollView.scrollVerticallyTo(y);
                else {
                    RelativeLayout invisibleHeader = (RelativeLayout) view.findViewById(R.id.contact_detail_invisible_header);
                    int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight - y);
                    if (invisibleHeader != null) {
                        invisibleHeader.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    private void setupActionMenu() {
        // The menu is locked when "SharedWithFriends" is false or has never been set. A locked
        // menu shows the lock icon and has no sub buttons.
        boolean locked = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("SharedWithFriends", false);

        // Main Button
        final ImageView mainIcon = new ImageView(getActivity());
        mainIcon.setImageResource(locked ? R.mipmap.lock_white : R.drawable.ic_action_new);

        com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton mainButton = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.Builder(getActivity())
                .setPosition(com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.POSITION_BOTTOM_RIGHT)
                .setBackgroundDrawable(R.drawable.button_action_selector)
                .setContentView(mainIcon)
                .build();

        com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder menuBuilder = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder(getActivity());


        // Sub buttons are added only when unlocked, so a locked menu opens to the locked-features
        // dialog alone.
        if (!locked) {
            Drawable subButtonBackground = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.button_sub_action_selector);
            // One builder makes all three sub buttons; each build sets a new content view and the
            // shared background.
            com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder subButtonBuilder = new com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder(getActivity());

            // Sub Buttons

            ImageView callIcon = new ImageView(getActivity());
            callIcon.setImageResource(R.mipmap.call_pending_white);
            com.oguzdev.circularfloatingactionmenu.library.SubActionButton callButton = subButtonBuilder.setContentView(callIcon).setBackgroundDrawable(subButtonBackground).build();
            callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The chooser gets the contact held at click time.
                    ContactDialogs.showPhoneChooser(getActivity(), contact);
                }
            });
            menuBuilder.addSubActionView(callButton);

            ImageView emailIcon = new ImageView(getActivity());
            emailIcon.setImageResource(R.mipmap.email_followup_white);
            com.oguzdev.circularfloatingactionmenu.library.SubActionButton emailButton = subButtonBuilder.setContentView(emailIcon).setBackgroundDrawable(subButtonBackground).build();
            emailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactDialogs.showEmailChooser(getActivity(), contact);
                }
            });
            menuBuilder.addSubActionView(emailButton);

            ImageView scheduleIcon = new ImageView(getActivity());
            scheduleIcon.setImageResource(R.mipmap.calendar_try2schedule_white);
            com.oguzdev.circularfloatingactionmenu.library.SubActionButton scheduleButton = subButtonBuilder.setContentView(scheduleIcon).setBackgroundDrawable(subButtonBackground).build();
            scheduleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactDialogs.showScheduleEmailChooser(getActivity(), contact);
                }
            });
            menuBuilder.addSubActionView(scheduleButton);
        }

        actionMenu = menuBuilder
                .attachTo(mainButton)
                .build();

        // Opening shows the locked-features dialog when locked, otherwise rotates the main icon
        actionMenu.setStateChangeListener(new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                // Any result from the dialog closes the menu without animation, so the menu does
                // not stay open behind it.
                if (locked) {
                    ContactDialogs.showDialogWithCallback(getActivity(), getActivity().getLayoutInflater().inflate(R.layout.dialog_locked_features, null), new ContactDialogs.ResultCallback() {
                        @Override
                        public void onResult(long result) {
                            actionMenu.close(false);
                        }
                    });
                } else {
                    // The icon is set to 0 before turning to 45, and closing sets 45 before
                    // turning back to 0, so each animation starts from a known angle.
                    mainIcon.setRotation(0);
                    PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                    ObjectAnimator.ofPropertyValuesHolder(mainIcon, pvhR).start();
                }
            }

            @Override
            public void onMenuClosed(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                if (!locked) {
                    mainIcon.setRotation(45);
                    PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                    ObjectAnimator.ofPropertyValuesHolder(mainIcon, pvhR).start();
                }
            }
        });
    }

    /**
     * Rows are added in a fixed order: header, note, divider, then the linked, phone, email and
     * postal sections. Counting every row lets a section add its trailing divider only while rows
     * remain, so none follows the last section. With one linked contact and two phones, count is
     * 3: after the linked section progress is 1 and a divider is added, after the phones it is 3
     * and none is.
     */
    private void populateInfo(ObservableScrollView scrollView) {
        if (contact != null) {
            List<Contact> linkedContacts;
            // For a person the linked rows are its organizations from the contact; otherwise the
            // people linked to this entity are queried by local id.
            if (contact.isPerson())
                linkedContacts = contact.getMypaOrganizations();
            else
                linkedContacts = new ContactDataStore(getActivity()).queryLinkedContacts(contact.getLocalId());
            int count = linkedContacts.size() + contact.getPhones().size() + contact.getEmails().size() + contact.getStructuredPostals().size();
            int progress = 0;

            LinearLayout infoLayout = (LinearLayout) scrollView.findViewById(R.id.contact_detail_info);
            // Clearing first keeps each onResume from adding a second copy of every row.
            infoLayout.removeAllViews();
            infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_detail_info_header, infoLayout, false));
            View note = getActivity().getLayoutInflater().inflate(R.layout.note, infoLayout, false);
            infoLayout.addView(note);
            ContactActions.bindNoteView(note, contact, getActivity());
            infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, infoLayout, false));

            if (!linkedContacts.isEmpty()) {
                LinearLayout linkedContactsView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_contact_detail_entities_info, infoLayout, false);

                ((TextView) linkedContactsView.findViewById(R.id.contact_detail_info_entity_relation))
                        .setText(contact.isPerson() ? getActivity().getString(R.string.person_in_entity) : getActivity().getString(R.string.entity_with_person));
                LinearLayout linkedContactsRows = (LinearLayout) linkedContactsView.findViewById(R.id.contact_detail_info_entity_rows);
                linkedContactsRows.removeAllViews();
                for (final Contact ec : linkedContacts) {
                    // infoLayout is passed only for layout parameters; the row is added to
                    // linkedContactsRows.
                    TextView row = (TextView)
                            getActivity().getLayoutInflater().inflate(R.layout.item_contact_detail_entity_info, infoLayout, false);
                    row.setText(ec.getDisplayName());
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each row opens the detail of its own linked contact by its local id.
                            ContactActions.openContactDetail(getActivity(), ec.getLocalId());
                        }
                    });
                    linkedContactsRows.addView(row);
                    progress++;
                }
                infoLayout.addView(linkedContactsView);

                if (progress < count) {
                    infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, infoLayout, false));
                }
            }

            if (!contact.getPhones().isEmpty()) {
                int i = 0;
                for (final Phone p : contact.getPhones()) {
                    LinearLayout row = (LinearLayout)
                            bindRow(
                                    ((LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_contact_detail_info, infoLayout, false)),
                                    i > 0 ? null : R.mipmap.phone_primary,
                                    p.getNumber(),
                                    p.getNameType(getActivity()));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactActions.dialPhone(getActivity(), p);
                        }
                    });
                    infoLayout.addView(row);
                    progress++;
                    i++;
                }
                if (progress < count) {
                    infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, infoLayout, false));
                }
            }

            if (!contact.getEmails().isEmpty()) {
                int i = 0;
                for (final Email e : contact.getEmails()) {
                    LinearLayout row = (LinearLayout)
                            bindRow(
                                    ((LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_contact_detail_info, infoLayout, false)),
                                    i > 0 ? null : R.mipmap.email_primary,
                                    e.getAddress(),
                                    e.getNameType(getActivity()));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactActions.sendEmail(getActivity(), e);
                        }
                    });
                    infoLayout.addView(row);
                    progress++;
                    i++;
                }
                if (progress < count) {
                    infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, infoLayout, false));
                }
            }

            if (!contact.getStructuredPostals().isEmpty()) {
                int i = 0;
                for (final StructuredPostal p : contact.getStructuredPostals()) {
                    LinearLayout row = (LinearLayout)
                            bindRow(
                                    ((LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_contact_detail_info, infoLayout, false)),
                                    i > 0 ? null : R.mipmap.location_primary,
                                    p.getFormattedAddress(),
                                    p.getNameType(getActivity()));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactActions.navigateToPostal(getActivity(), p);
                        }
                    });
                    infoLayout.addView(row);
                    progress++;
                    i++;
                }
                if (progress < count) {
                    infoLayout.addView(getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, infoLayout, false));
                }
            }


        }
    }


    /**
     * Fills a row with a title and subtitle, and shows the icon or, for null, a transparent image
     * in its place.
     */
    private View bindRow(LinearLayout row, Integer icon, String title, String subtitle) {
        ((TextView) row.findViewById(R.id.contact_detail_info_title))
                .setText(title);
        ((TextView) row.findViewById(R.id.contact_detail_info_subtitle))
                .setText(subtitle);
        if (icon != null)
            ((ImageView) row.findViewById(R.id.contact_detail_info_icon))
                    .setImageResource(icon);
        else
            ((ImageView) row.findViewById(R.id.contact_detail_info_icon))
                    .setImageResource(android.R.color.transparent);
        return row;
    }
}
