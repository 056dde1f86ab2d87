package com.cytatec.mypa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.app.EmailListFragmentTest;
import com.cytatec.mypa.app.MainActivity;
import com.cytatec.mypa.service.GcmPushTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens the app as a user would, under Robolectric, against the
 * backend stand-in, prints the texts of the first screen and saves a PNG of it.
 * -Dmypa.wizard=done starts with the wizard completed on a phone with a few contacts, calls, events
 * and e-mails; -Dmypa.section=NAME opens a section.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        Device.install();
        if ("done".equals(System.getProperty("mypa.wizard"))) {
            System.setProperty("mypa.eml.dir", new File("src/test/resources/eml").getAbsolutePath());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("WizardCompleted", true).putBoolean("EmailSettingSkipped", false)
                    .putString("EmailAccountAddress", "me@mypa.example").commit();
            // A phone with a few contacts, calls and events, and a few e-mails pushed by the backend.
            Device.addSample();
            // The fifth sample push is the one that the e-mail tests delete later.
            for (int i = 0; i < 4; i++) {
                GcmPushTest.push(RuntimeEnvironment.getApplication(), "email_received", EmailListFragmentTest.PUSHES[i], false);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("mypa.section") != null) {
            intent.putExtra(MainActivity.fragmentExtraKey, System.getProperty("mypa.section"));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (activity.isFinishing()) {
            // The launcher handed over to another screen (the wizard on a first run).
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Lets the section's rows load in the background.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("mypa.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    /** The texts a user sees below the given view, in screen order; empty fields give their hint in brackets. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
