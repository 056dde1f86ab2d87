/*
 * Runs EmailSettingActivity in wizard mode (no extra) and in settings mode (EXTRA_FORCE true)
 * against TestBackend, and checks what it writes to the default SharedPreferences. setUp starts
 * the backend and caches the application context and preferences. Tests fill fields through field,
 * tap accept or skip, then wait for isFinishing. Successful saves also wait for
 * UserSync.isSyncCompleted, so the sync started on finish ends inside the test. The OAuth test
 * reaches the sign-in WebView through signInPage.
 */
package com.cytatec.mypa.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.service.UserSync;
import com.cytatec.mypa.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The e-mail account setup (wizard and settings) answered by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailSettingActivityTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestBackend.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Test
    public void wizardSavesDetectedAccountAndOpensMain() throws Exception {
        // No extras, so the activity runs in wizard mode.
        EmailSettingActivity a = Robolectric.buildActivity(EmailSettingActivity.class).setup().get();
        field(a, R.id.email_address).setText("ann@example.org");
        field(a, R.id.password).setText("s3cret pw");
        a.findViewById(R.id.accept).performClick();
        // Finishing follows the server's answer, so the test waits for it instead of checking
        // right after the click.
        Await.until(a::isFinishing);

        assertTrue(prefs.getBoolean("WizardCompleted", false));
        assertFalse(prefs.getBoolean("EmailSettingSkipped", true));
        assertEquals("ann@example.org", prefs.getString("EmailAccountAddress", null));
        // Host, port 993 and SSL were never typed, so they come from the server's detection for
        // the address's domain.
        assertEquals("imap.example.org", prefs.getString("EmailAccountHost", null));
        assertEquals(993, prefs.getInt("EmailAccountPort", 0));
        assertTrue(prefs.getBoolean("EmailAccountSSL", false));
        String stored = prefs.getString("EmailAccountPassword", null);
        // The stored password differs from what was typed but decrypts back to it through
        // AppUtils.
        assertNotEquals("s3cret pw", stored);
        assertEquals("s3cret pw", AppUtils.decrypt(stored, ctx));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // finishSetup requested the sync; it runs to the end against the stand-in.
        Await.until(() -> UserSync.isSyncCompleted(ctx));
    }

    @Test
    public void skipFinishesWizardWithoutAccount() {
        EmailSettingActivity a = Robolectric.buildActivity(EmailSettingActivity.class).setup().get();
        // Skip needs no request, so every check runs right after the click with no wait.
        a.findViewById(R.id.skip).performClick();
        assertTrue(prefs.getBoolean("WizardCompleted", false));
        assertTrue(prefs.getBoolean("EmailSettingSkipped", false));
        assertTrue(a.isFinishing());
        assertEquals(ctx.getString(R.string.email_account_skipped), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsModeShowsSavedAccountAndSavesHostPortAndSsl() throws Exception {
        // Seeds a saved account, with an encrypted password, for settings mode to show.
        prefs.edit().putString("EmailAccountAddress", "ann@example.org")
                .putString("EmailAccountPassword", AppUtils.encrypt("old pw", ctx))
                .putString("EmailAccountHost", "imap.example.org").putInt("EmailAccountPort", 993)
                .putBoolean("EmailAccountSSL", true).commit();
        Intent intent = new Intent(ctx, EmailSettingActivity.class).putExtra(EmailSettingActivity.EXTRA_FORCE, true);
        EmailSettingActivity a = Robolectric.buildActivity(EmailSettingActivity.class, intent).setup().get();
        // The saved password is read back through decrypt.
        assertEquals("old pw", field(a, R.id.password).getText().toString());
        // The saved int port is shown as text.
        assertEquals("993", field(a, R.id.port).getText().toString());

        field(a, R.id.host).setText("mail.example.org");
        field(a, R.id.port).setText("143");
        ((SwitchCompat) a.findViewById(R.id.ssl)).setChecked(false);
        a.findViewById(R.id.accept).performClick();
        Await.until(a::isFinishing);

        assertEquals("mail.example.org", prefs.getString("EmailAccountHost", null));
        assertEquals(143, prefs.getInt("EmailAccountPort", 0));
        assertFalse(prefs.getBoolean("EmailAccountSSL", true));
        // The password field was left untouched, so the saved password still decrypts to the old
        // value.
        assertEquals("old pw", AppUtils.decrypt(prefs.getString("EmailAccountPassword", null), ctx));
        Await.until(() -> UserSync.isSyncCompleted(ctx));
    }

    /** Each result code of the stand-in's autodetect marks the field it names; nothing is saved. */
    @Test
    public void resultCodesMarkTheirFields() throws Exception {
        // The wizard-mode activity w is reused for the first three attempts, and each error must
        // appear while the activity stays open.
        EmailSettingActivity w = Robolectric.buildActivity(EmailSettingActivity.class).setup().get();
        EditText email = field(w, R.id.email_address), password = field(w, R.id.password);
        // An empty password is refused before any request.
        email.setText("ann@example.org");
        w.findViewById(R.id.accept).performClick();
        // Checked without a wait, because this refusal happens locally on click.
        assertEquals(ctx.getString(R.string.invalid_password), password.getError());
        // 1: the server rejects the address.
        email.setText("ann@localhost");
        password.setText("pw");
        w.findViewById(R.id.accept).performClick();
        Await.until(() -> email.getError() != null);
        assertEquals(ctx.getString(R.string.invalid_email_address), email.getError());
        // After the server's refusal, accept is visible again so the user can retry.
        assertEquals(View.VISIBLE, w.findViewById(R.id.accept).getVisibility());
        // 2: the password (blank to the server) is wrong.
        email.setText("ann@example.org");
        // Two spaces get past the local empty check, so the refusal comes back from the server.
        password.setText("  ");
        w.findViewById(R.id.accept).performClick();
        Await.until(() -> password.getError() != null);
        assertEquals(ctx.getString(R.string.invalid_password), password.getError());

        Intent intent = new Intent(ctx, EmailSettingActivity.class).putExtra(EmailSettingActivity.EXTRA_FORCE, true);
        // The settings-mode activity s, opened with EXTRA_FORCE, supplies the host and port fields
        // that codes 3 and 4 use.
        EmailSettingActivity s = Robolectric.buildActivity(EmailSettingActivity.class, intent).setup().get();
        field(s, R.id.email_address).setText("ann@example.org");
        field(s, R.id.password).setText("pw");
        // 3: a host that cannot exist.
        field(s, R.id.host).setText("no such host");
        s.findViewById(R.id.accept).performClick();
        Await.until(() -> field(s, R.id.email_address).getError() != null);
        // The bad-host code sets its error on the address field, not on the host field.
        assertEquals(ctx.getString(R.string.invalid_email_host), field(s, R.id.email_address).getError());
        // 4: a port out of range marks every field.
        field(s, R.id.host).setText("mail.example.org");
        // 70000 is above 65535, the largest TCP port.
        field(s, R.id.port).setText("70000");
        s.findViewById(R.id.accept).performClick();
        Await.until(() -> field(s, R.id.port).getError() != null);
        for (int id : new int[]{R.id.email_address, R.id.password, R.id.host, R.id.port})
            assertEquals(ctx.getString(R.string.some_field_is_invalid), field(s, id).getError());
        // None of the failures saved the wizard flag or finished either activity.
        assertFalse(prefs.getBoolean("WizardCompleted", false));
        assertFalse(w.isFinishing() || s.isFinishing());
    }

    /** gmail/hotmail/outlook sign in through the provider page; its redirect carries the code. */
    @Test
    public void oauthAddressSignsInThroughProviderRedirect() throws Exception {
        EmailSettingActivity a = Robolectric.buildActivity(EmailSettingActivity.class).setup().get();
        field(a, R.id.email_address).setText("ann@outlook.com");
        // An OAuth address hides the password field before accept is tapped.
        assertEquals(View.GONE, field(a, R.id.password).getVisibility());
        // A redirect without a code (the user declined) cancels.
        a.findViewById(R.id.accept).performClick();
        WebView web = signInPage();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://login.live.com/"));
        // The client handles the redirect (it returns true); without a code the dialog closes and
        // accept comes back.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://redirect.example/ping?error=access_denied"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.accept).getVisibility());

        field(a, R.id.email_address).setText("ann@gmail.com");
        a.findViewById(R.id.accept).performClick();
        web = signInPage();
        // The address is passed URL-encoded as login_hint.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("login_hint=ann%40gmail.com"));
        // A redirect without the state this sign-in sent is not taken as the user's answer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:3000/oauth2callback?state=xyz&code=c0de");
        // The mismatched redirect closes the dialog, so accept is tapped again to get a fresh
        // sign-in page with its own state.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.accept).performClick();
        web = signInPage();
        // Echoing the state read from the loaded sign-in URL, together with a code, completes the
        // sign-in.
        String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:3000/oauth2callback?state=" + state + "&code=c0de");
        Await.until(a::isFinishing);

        // The account keeps the token derived from the code and no password, and its host comes
        // from the provider.
        assertEquals("devserver-google-c0de", prefs.getString("EmailAccountOauth", null));
        assertNull(prefs.getString("EmailAccountPassword", null));
        assertEquals("imap.gmail.com", prefs.getString("EmailAccountHost", null));
        assertTrue(prefs.getBoolean("WizardCompleted", false));
        Await.until(() -> UserSync.isSyncCompleted(ctx));
    }

    /**
     * Asserts the sign-in dialog is showing and takes the WebView as the first child of its
     * content view.
     */
    private static WebView signInPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * id must name an EditText in a, or the cast fails.
     */
    private static EditText field(EmailSettingActivity a, int id) {
        return (EditText) a.findViewById(id);
    }
}
