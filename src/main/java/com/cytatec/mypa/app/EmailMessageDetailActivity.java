/*
 * Shows one stored email, found in onCreate either by local row id (Intent.EXTRA_UID) or by server
 * id plus mailbox; if neither finds a message, the screen shows a toast and closes. The
 * correspondents other than the user's own account are listed as rows, and the body is fetched
 * through EmailOpenRequest. On success the message is marked read, saved, and its body is shown in
 * a WebView. The menu builds reply, reply-all and forward drafts through ContactActions.sendEmail,
 * with a quoted header line and the plain-text body.
 */
package com.cytatec.mypa.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.adapter.ContactSearchRowBinder;
import com.cytatec.mypa.api.EmailOpenRequest;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;

import egle.android.rest.RestRequest;

import java.util.ArrayList;
import java.util.List;

public class EmailMessageDetailActivity extends BaseActivity {

    /**
     * The server id and the mailbox are only used together, and both must be non-empty for the
     * lookup.
     */
    public static String EXTRA_SERVER_ID = "extra_server_id";
    public static String EXTRA_MAILBOX = "extra_mailbox";

    /**
     * Null until onCreate finds the message; the fetch callback copies the downloaded bodies into
     * it, so later replies quote the fetched text.
     */
    private EmailMessage message = null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_message_detail);

        Toolbar toolbar = (Toolbar)findViewById(R.id.appbar);
        setupToolbar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The local id takes precedence; if the extra is present without a long value, 0 is looked
        // up.
        if(getIntent().hasExtra(Intent.EXTRA_UID)) {
            message = (EmailMessage)new EmailMessageDao(getApplicationContext()).findById(getIntent().getExtras().getLong(Intent.EXTRA_UID, 0));
        } else if(getIntent().hasExtra(EXTRA_MAILBOX) && !TextUtils.isEmpty(getIntent().getExtras().getString(EXTRA_MAILBOX)) &&
                getIntent().hasExtra(EXTRA_SERVER_ID) && !TextUtils.isEmpty(getIntent().getExtras().getString(EXTRA_SERVER_ID))){
            message = new EmailMessageDao(getApplicationContext()).findByUid(getIntent().getExtras().getString(EXTRA_SERVER_ID),getIntent().getExtras().getString(EXTRA_MAILBOX));
        }

        if(message == null){
            Toast.makeText(getApplicationContext(),  "id don't exist", Toast.LENGTH_SHORT).show();
            AnalyticsHelper.logMessage(this, "Error opening an email detail view!");
            finish();
        } else {
            showRecipients(message);

            loadMessageBody(message);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.email_message_detail, menu);

        return true;
    }


    /**
     * Builds the recipients and the reply header before the switch, for every item including home,
     * so it needs a loaded message with at least one From address. Recipients are the Cc addresses
     * (when the list is non-null) followed by the To addresses.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        List<String> recipientsList = new ArrayList<>();
        List<EmailAddress> recipientsTemp = new ArrayList<>();
        String fromEmail = message.getFrom().get(0).getAddress();
        // For example: a newline, the relative date, then "Name <address>: " and two newlines; the
        // plain body, or "" when it is empty, is appended after it.
        String replyBody = "\n" +
                FormatUtils.formatRelativeDate(getApplicationContext(), message.getDate()) + " " +
                message.getFrom().get(0).getDisplayName() + " <" + message.getFrom().get(0).getAddress() + ">: \n\n";

        if(message.getCc() != null)
            recipientsTemp.addAll(message.getCc());
        recipientsTemp.addAll(message.getTo());
        for (EmailAddress emailAddress : recipientsTemp) {
            recipientsList.add(emailAddress.getAddress());
        }

        String[] recipients = recipientsList.toArray(new String[recipientsList.size()]);



        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            // Reply is addressed only to the first sender, reply-all also passes the collected
            // recipients, and forward passes no address.
            case R.id.action_reply:
                ContactActions.sendEmail(this, fromEmail, "Re: " + message.getSubject(),
                        replyBody + FormatUtils.firstNonEmpty(message.getBodyPlain(), ""),
                        true);
                handled = true;
                break;
            case R.id.action_reply_all:
                ContactActions.sendEmail(this, fromEmail, "Re: " + message.getSubject(),
                        replyBody + FormatUtils.firstNonEmpty(message.getBodyPlain(), ""),
                        recipients, false);
                handled = true;
                break;
            case R.id.action_forward:
                ContactActions.sendEmail(this, null, "Fwd: " + message.getSubject(),
                        replyBody + FormatUtils.firstNonEmpty(message.getBodyPlain(), ""),
                        true);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * Adds one row per address, except an exact, case-sensitive match with the
     * "EmailAccountAddress" preference (default ""). The preference is read again for each
     * address.
     */
    private void showRecipients(EmailMessage message){
        LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_list);

        View recipientRow;

        for (EmailAddress emailAddress : message.getAllEmailAddress()) {

            // skip the user's own account address
            if(!emailAddress.getAddress().equals(
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("EmailAccountAddress", "")
                    )) {
                recipientRow = ContactSearchRowBinder.createView(getApplicationContext(),
                        emailAddress, contactsContainer);

                contactsContainer.addView(recipientRow);
            }
        }
    }

    /**
     * Hides the content until the fetch succeeds with at least one non-null body. HTML is
     * preferred when it is non-empty; otherwise the plain text is loaded. NOT_FOUND gets its own
     * error text and every other failure a generic one. The progress bar is hidden in every
     * outcome.
     */
    private void loadMessageBody(final EmailMessage message){

        final LinearLayout emailLinear = (LinearLayout) findViewById(R.id.email);
        final TextView subject = (TextView) findViewById(R.id.subject);
        final TextView date = (TextView) findViewById(R.id.date);
        final WebView body = (WebView) findViewById(R.id.body);
        final TextView error = (TextView) findViewById(R.id.error);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

        emailLinear.setVisibility(View.GONE);

        EmailOpenRequest emailOpenRequest = EmailOpenRequest.create(message.getUid(), message.getMailbox(), getApplicationContext(), new RestRequest.ResponseCallback<EmailMessage>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, EmailMessage response) {
                if((status == RestRequest.ResultStatus.SUCCESS) && ((response.getBodyPlain() != null) || (response.getBodyHtml() != null))){
                    // The read flag is set and saved by id before the body is shown; the parameter
                    // is the same object as the field when called from onCreate.
                    message.setIsRead(true);
                    new EmailMessageDao(getApplicationContext()).updateById(message, message.getId());
                    emailLinear.setVisibility(View.VISIBLE);
                    EmailMessageDetailActivity.this.message.setBodyPlain(response.getBodyPlain());
                    EmailMessageDetailActivity.this.message.setBodyHtml(response.getBodyHtml());
                    if(response.getBodyHtml() != null && !response.getBodyHtml().isEmpty())
                        body.loadData(response.getBodyHtml(), "text/html; charset=UTF-8", null);
                    else
                        body.loadData(response.getBodyPlain(), "text/plain", null);

                    subject.setText(FormatUtils.firstNonEmpty(response.getSubject(), subject.getContext().getString(R.string.email_empty_subject)));
                    date.setText(FormatUtils.formatRelativeDate(getApplicationContext(), response.getDate()));

                } else if (status == RestRequest.ResultStatus.NOT_FOUND) {
                    error.setVisibility(View.VISIBLE);
                    error.setText(EmailMessageDetailActivity.this.getString(R.string.activity_email_not_found));
                } else {
                    error.setVisibility(View.VISIBLE);
                    error.setText(EmailMessageDetailActivity.this.getString(R.string.activity_email_retrieve_error));
                }
                progress.setVisibility(View.GONE);
            }
        });
        // A null request is reported right away with the generic error, since no callback will run
        // to hide the progress bar.
        if(emailOpenRequest != null) {
            emailOpenRequest.execute();
        } else {
            progress.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            error.setText(getString(R.string.activity_email_retrieve_error));
            AnalyticsHelper.logMessage(this, " error getting the email");

        }

    }


}
