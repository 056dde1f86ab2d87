/*
 * Collects an email address and password, plus IMAP host, port and SSL on the settings screen,
 * checks them with an IMAP autodetect request and stores the result in the default shared
 * preferences. onCreate picks one of two layouts: a first-run wizard while the WizardCompleted
 * flag is unset, or the full settings screen once it is set or EXTRA_FORCE is passed. Accept
 * builds an ImapSetting, goes through the OAuth dialog when the address's provider supports it,
 * then calls verifyAccount. Success leads to saveSettings and finishSetup; failure marks fields
 * or, in the wizard, offers a skip dialog. Saving and skipping both set WizardCompleted and open
 * MainActivity.
 */
package com.cytatec.mypa.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.ImapAutodetectRequest;
import com.cytatec.mypa.content.bean.ImapSetting;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.service.UserSync;
import com.cytatec.mypa.util.AccountEmails;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.ContactDialogs;
import com.cytatec.mypa.util.OAuthProviders;

import egle.android.rest.RestRequest;

public class EmailSettingActivity extends BaseActivity {
    /**
     * Boolean intent extra that opens the settings layout even before the wizard is completed;
     * showSkipDialog sets it when the user picks manual configuration.
     */
    public static String EXTRA_FORCE = "extra_force";
    // Full settings screen with host, port and SSL fields
    private final int settingMode = 1;
    // First-run wizard with skip button and terms link
    private final int wizardMode = 2;
    /**
     * Set once in onCreate to settingMode or wizardMode; every later branch on it decides which of
     * the mode-specific views exist.
     */
    private Integer mode = null;
    private EditText emailField = null;
    private EditText passwordField = null;
    private TextView oauthNotice = null;
    private Button acceptButton = null;
    private ProgressBar progressBar = null;
    private Button skipButton = null;
    private TextView termsLink = null;
    /**
     * hostField, portField and sslSwitch are bound only in settingMode and stay null in the
     * wizard, so each use is guarded by a mode check.
     */
    private EditText hostField = null;
    private EditText portField = null;
    private SwitchCompat sslSwitch = null;
    /**
     * Default shared preferences, read here and in onResume; the save and skip paths write through
     * their own editor on the same default preferences.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The wizard is shown only when both conditions hold: the wizard was never completed and
        // EXTRA_FORCE is absent or false.
        if (!prefs.getBoolean("WizardCompleted", false) &&!getIntent().getBooleanExtra(EXTRA_FORCE, false)) {
            setContentView(R.layout.activity_wizard);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
            mode = wizardMode;
            AnalyticsHelper.getMixpanel(getApplicationContext()).track("Wizard opened", null);
        } else {
            setContentView(R.layout.activity_email_setting);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            mode = settingMode;
            AnalyticsHelper.getMixpanel(getApplicationContext()).track("Setting opened", null);
        }
        emailField = (EditText) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.password);
        acceptButton = (Button) findViewById(R.id.accept);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        oauthNotice = (TextView) findViewById(R.id.oauth);

        // The skip button and terms link are looked up only in the wizard layout; setBusy checks
        // the mode before touching skipButton.
        if (mode == wizardMode) {
            skipButton = (Button) findViewById(R.id.skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    skipSetup();
                }
            });
            termsLink = (TextView) findViewById(R.id.terms_and_conditions);
            termsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wizard_terms_and_conditions_url)));
                    startActivity(browser);
                    AnalyticsHelper.getMixpanel(getApplicationContext()).track("Wizard open t&c", null);
                }
            });
        }
        if (mode == settingMode) {
            hostField = (EditText) findViewById(R.id.host);
            portField = (EditText) findViewById(R.id.port);
            sslSwitch = (SwitchCompat) findViewById(R.id.ssl);
        }
        // Saved values are loaded before the text watcher is attached, so setting the email text
        // here does not trigger clearFields and wipe the host, port and password just loaded.
        loadSavedValues();
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // In settings mode a new address invalidates the stored host, port and password,
                // so they are cleared on every edit before the OAuth check reruns.
                clearFields();
                updateOauthVisibility();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        updateOauthVisibility();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getMixpanel(getApplicationContext()).track((mode == wizardMode ? "Wizard" : "Setting") + " accept clicked", null);
                if (emailField.getText().toString().isEmpty()) {
                    emailField.setError(getString(R.string.invalid_email_address));
                    AnalyticsHelper.getMixpanel(getApplicationContext()).track((mode == wizardMode ? "Wizard" : "Setting") + " " + " Invalid email address", null);
                } else if (passwordField.getText().toString().isEmpty() && !updateOauthVisibility()) {
                    passwordField.setError(getString(R.string.invalid_password));
                    AnalyticsHelper.getMixpanel(getApplicationContext()).track((mode == wizardMode ? "Wizard" : "Setting") + " " + " Invalid password", null);
                } else {
                    emailField.setError(null);
                    passwordField.setError(null);
                    final ImapSetting setting = new ImapSetting();
                    setting.setOauth(updateOauthVisibility());
                    setting.setImapUsername(emailField.getText().toString().trim());
                    setting.setImapPassword(passwordField.getText().toString());
                    if (mode == settingMode) {
                        // An empty host field leaves the host unset so the autodetect request can
                        // fill it in; SSL is taken from the switch only together with a host.
                        if (!hostField.getText().toString().isEmpty()) {
                            setting.setImapHost(hostField.getText().toString());
                            setting.setImapSsl(sslSwitch.isChecked());
                        }
                        // The port falls back to 0 when parsing fails; for example "993" gives
                        // port 993 with SSL from the switch, while "" or "abc" give port 0 and SSL
                        // forced to true, overriding the switch even when a host was entered.
                        int port = 0;
                        try {
                            port = Integer.parseInt(portField.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        if (!portField.getText().toString().isEmpty() && port > 0) {
                            setting.setImapPort(port);
                            setting.setImapSsl(sslSwitch.isChecked());
                        } else {
                            setting.setImapPort(0);
                            setting.setImapSsl(true);
                        }
                    }
                    // The form stays busy until verifyAccount reports back or the OAuth dialog
                    // ends in error or cancellation; each of those paths calls setBusy(false) or
                    // leaves the screen.
                    setBusy(true);
                    if (setting.isOauth()) {
                        AnalyticsHelper.getMixpanel(getApplicationContext()).track((mode == wizardMode ? "Wizard" : "Setting") + " " + " Oauth open", null);
                        ContactDialogs.authorize(EmailSettingActivity.this, setting.getImapUsername(), new ContactDialogs.OAuthCallbackListener() {
                            @Override
                            public void onTokenReceived(String oauthToken, String email) {
                                // With a refresh token the password is dropped so only the token
                                // is verified and saved; if the provider reports a different
                                // non-empty address, it replaces both the setting's username and
                                // the field text.
                                setting.setImapPassword(null);
                                setting.setOauthRefreshToken(oauthToken);
                                if (!TextUtils.isEmpty(email) && !email.equals(setting.getImapUsername())) {
                                    setting.setImapUsername(email);
                                    emailField.setText(email);
                                }
                                verifyAccount(setting);
                            }

                            @Override
                            public void onNoRefreshToken() {
                                // Without a refresh token the account is still verified, but with
                                // no password and no token.
                                setting.setImapPassword(null);
                                verifyAccount(setting);
                            }

                            @Override
                            public void onError(String error) {
                                AnalyticsHelper.logMessage(EmailSettingActivity.this, "email_account_error_registering");
                                Toast.makeText(getApplicationContext(), getString(R.string.email_account_error_registering), Toast.LENGTH_LONG).show();
                                setBusy(false);
                            }

                            @Override
                            public void onCancelled() {
                                setBusy(false);
                            }
                        });
                    } else {
                        verifyAccount(setting);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A wizard-mode instance that resumes after the flag has been set elsewhere, for example
        // by the manual-configuration screen it launched, moves on to MainActivity instead of
        // showing the wizard again.
        if (prefs.getBoolean("WizardCompleted", false) && mode == wizardMode) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    /**
     * Called only after a successful verification, with the setting returned by the server rather
     * than the one typed in.
     */
    private void saveSettings(final ImapSetting setting) {
        Toast.makeText(getApplicationContext(), R.string.email_account_correct, Toast.LENGTH_LONG).show();
        AnalyticsHelper.getMixpanel(getApplicationContext()).track("Message to user: Your email account has been configured", null);
        // The result code and text from verification are reset on the setting before it is stored.
        setting.setResultCode(null);
        setting.setResultText(null);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("WizardCompleted", true);
        // Saving after an earlier skip resets EmailSettingSkipped so the account is treated as
        // configured.
        editor.putBoolean("EmailSettingSkipped", false);
        editor.putString("EmailAccountAddress", setting.getImapUsername());
        // The password is stored through AppUtils.encrypt, and loadSavedValues reverses it with
        // AppUtils.decrypt.
        editor.putString("EmailAccountPassword", AppUtils.encrypt(setting.getImapPassword(), getApplicationContext()));
        editor.putString("EmailAccountHost", setting.getImapHost());
        editor.putInt("EmailAccountPort", setting.getImapPort());
        editor.putBoolean("EmailAccountSSL", setting.isSsl());
        editor.putString("EmailAccountOauth", setting.getOauthRefreshToken());
        // commit writes synchronously, so the preferences are stored before finishSetup starts the
        // sync and MainActivity.
        editor.commit();
        finishSetup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The toolbar up arrow, enabled only in settings mode, simply closes this screen
            // without saving.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void loadSavedValues() {
        String emailString = prefs.getString("EmailAccountAddress", "");
        if (TextUtils.isEmpty(emailString)) {
            // With no saved address the field is prefilled with the primary email from
            // AccountEmails.
            emailField.setText(AccountEmails.getInstance(getApplicationContext()).getPrimaryEmail());
        } else {
            emailField.setText(emailString);
        }
        String encryptedPasswordString = prefs.getString("EmailAccountPassword", null);
        if (!TextUtils.isEmpty(encryptedPasswordString)) {
            passwordField.setText(AppUtils.decrypt(encryptedPasswordString, getApplicationContext()));
        }
        if (mode == settingMode) {
            hostField.setText(prefs.getString("EmailAccountHost", ""));
            // With no saved port the field shows "0", which the accept handler treats like an
            // empty port.
            portField.setText(Integer.toString(prefs.getInt("EmailAccountPort", 0)));
            // SSL defaults to on when nothing has been saved, matching the accept handler's
            // fallback for a missing port.
            sslSwitch.setChecked(prefs.getBoolean("EmailAccountSSL", true));
        }
    }

    /**
     * Marks the wizard as completed but skipped, so the next launch opens the settings layout
     * rather than the wizard, then leaves through finishSetup.
     */
    private void skipSetup() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("WizardCompleted", true);
        editor.putBoolean("EmailSettingSkipped", true);
        editor.commit();
        Toast.makeText(getApplicationContext(), getString(R.string.email_account_skipped), Toast.LENGTH_SHORT).show();
        AnalyticsHelper.getMixpanel(getApplicationContext()).track("Message to user: email skipped", null);
        finishSetup();
    }

    /**
     * Offered only when verification fails with result code 4 in wizard mode; the user can dismiss
     * it and retry, skip setup, or open this activity again in settings mode via EXTRA_FORCE.
     */
    private void showSkipDialog() {
        final View layout = getLayoutInflater().inflate(R.layout.dialog_email_setting, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(EmailSettingActivity.this);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        layout.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                skipSetup();
            }
        });
        layout.findViewById(R.id.manual_config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsHelper.getMixpanel(getApplicationContext()).track("email manual", null);
                Intent in = new Intent(getApplicationContext(), EmailSettingActivity.class);
                in.putExtra(EXTRA_FORCE, true);
                startActivity(in);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Shows the OAuth notice instead of the password field when the address supports OAuth
    private boolean updateOauthVisibility() {
        boolean oauthSupported = false;
        // Support is decided by OAuthProviders from the current address text alone, so the result
        // changes as the user types.
        if (emailField.getText() != null && OAuthProviders.isSupportedEmail(emailField.getText().toString())) {
            oauthSupported = true;
        }
        if (oauthSupported) {
            passwordField.setVisibility(View.GONE);
            oauthNotice.setVisibility(View.VISIBLE);
        } else {
            passwordField.setVisibility(View.VISIBLE);
            oauthNotice.setVisibility(View.GONE);
        }
        return oauthSupported;
    }

    /**
     * Only the settings layout has host and port fields, and the password is cleared only there
     * too; in the wizard edits to the address keep the typed password.
     */
    private void clearFields() {
        if (mode == settingMode) {
            hostField.setText(null);
            passwordField.setText(null);
            portField.setText(null);
        }
    }

    /**
     * Runs the autodetect request for the given setting; on success the returned setting gets the
     * OAuth flag from the request's setting before it is saved.
     */
    private void verifyAccount(final ImapSetting imapSetting) {
        final ImapAutodetectRequest request = ImapAutodetectRequest.create(imapSetting, getApplicationContext(), new RestRequest.ResponseCallback<ImapSetting>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, ImapSetting detectedSetting) {
                if (status == RestRequest.ResultStatus.SUCCESS) {
                    detectedSetting.setOauth(imapSetting.isOauth());
                    saveSettings(detectedSetting);
                } else {
                    // On any failure the form is made usable again first; if no setting came back,
                    // no field error is shown.
                    setBusy(false);
                    if (detectedSetting != null) {
                        // Result codes map to feedback: 1 marks the address, 2 the password, shown
                        // as a toast in OAuth mode because the password field is hidden, 3 marks
                        // the address with a host error, 4 marks every field on the settings
                        // screen or opens the skip dialog in the wizard.
                        if (detectedSetting.getResultCode() == 1) {
                            emailField.setError(getString(R.string.invalid_email_address));
                        } else if (detectedSetting.getResultCode() == 2) {
                            if (!imapSetting.isOauth()) {
                                passwordField.setError(getString(R.string.invalid_password));
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
                            }
                        } else if (detectedSetting.getResultCode() == 3) {
                            emailField.setError(getString(R.string.invalid_email_host));
                        } else if (detectedSetting.getResultCode() == 4) {
                            if (mode == settingMode) {
                                emailField.setError(getString(R.string.some_field_is_invalid));
                                passwordField.setError(getString(R.string.some_field_is_invalid));
                                hostField.setError(getString(R.string.some_field_is_invalid));
                                portField.setError(getString(R.string.some_field_is_invalid));
                            } else {
                                showSkipDialog();
                            }
                        }
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * Hides the keyboard and swaps the accept button, and in the wizard the skip button, for the
     * progress bar while a check runs.
     */
    private void setBusy(boolean busy) {
        AppUtils.hideKeyboard(this);
        acceptButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (mode == wizardMode) {
            skipButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        }
        oauthNotice.setVisibility(!busy ? View.VISIBLE : View.GONE);
        // Runs last so the password field and OAuth notice end up matching the current address
        // after the notice visibility set above.
        updateOauthVisibility();
    }

    /**
     * Shared exit for the save and skip paths: the stored email messages are deleted through
     * EmailMessageDao, a sync is requested and started, then MainActivity replaces this screen.
     */
    private void finishSetup() {
        new EmailMessageDao(getApplicationContext()).deleteAll("ofcourse");
        UserSync.requestSync(true, getApplicationContext());
        UserSync.syncNow(getApplicationContext());
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
