/*
 * Small static helpers used across the app: e-mail checks, hiding the soft keyboard, reversible
 * string encryption, gzip text coding and reading the stored install referrer. encrypt and decrypt
 * both get their key from deviceKey, so decrypt only succeeds where the same ANDROID_ID and
 * package name derive the same key. compress and decompress are each other's inverse over UTF-8
 * text. The class holds no state beyond its constants.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cytatec.mypa.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    /**
     * The same charset is used on both sides of every round trip, so text comes back unchanged.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * AES works on 16-byte blocks; decrypt assumes the first 16 decoded bytes are the IV that
     * encrypt prepended.
     */
    private static final int IV_LENGTH = 16;

    public static boolean isValidEmail(String email) {
        // The emptiness test returns false for null or "" before the matcher runs, since
        // Pattern.matcher throws on null.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int getLauncherIconResId() {
        return R.mipmap.ic_launcher;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token for the input method
        // manager.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * AES (CBC, random IV) with a key derived on the device (PBKDF2 over the device's ANDROID_ID, salted with
     * the package name). Gives Base64 of IV + cipher text; null stays null.
     */
    public static String encrypt(String plain, Context context) {
        if (plain == null)
            return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call means encrypting the same text twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey(context), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(UTF8));
            // Output is the IV followed by the cipher text; for example, 5 bytes of plain text pad
            // to one 16-byte block, so out is 32 bytes and its Base64 form is 44 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A failure is logged and returned as null, the same result as a null input.
            AnalyticsHelper.logError(context, e);
            return null;
        }
    }

    /**
     * Reverses encrypt; gives null when the text cannot be decrypted on this device.
     */
    public static String decrypt(String encrypted, Context context) {
        if (encrypted == null)
            return null;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is why the catch
            // includes it.
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException; a
            // wrong key usually fails in doFinal on the padding check, and both end in null.
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(context), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AnalyticsHelper.logError(context, e);
            return null;
        }
    }

    private static SecretKeySpec deviceKey(Context context) throws GeneralSecurityException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text "null" rather than throwing. The key is
        // 1000 rounds of PBKDF2 giving 128 bits, that is an AES-128 key.
        PBEKeySpec spec = new PBEKeySpec(String.valueOf(androidId).toCharArray(),
                context.getPackageName().getBytes(UTF8), 1000, 128);
        // The key is derived anew on every encrypt and decrypt call; nothing is cached.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Gzip of the UTF-8 text (the "gzip/json" request bodies).
     */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes(UTF8));
        // close finishes the gzip stream and writes its trailer; reading the bytes before this
        // would give incomplete data.
        gzip.close();
        return bytes.toByteArray();
    }

    /**
     * Reverses compress: gunzips the bytes into UTF-8 text (gzip push payloads).
     */
    public static String decompress(byte[] compressed) throws IOException {
        // The constructor reads the gzip header and throws IOException if the bytes are not gzip.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = gzip.read(buffer)) != -1)
            bytes.write(buffer, 0, read);
        gzip.close();
        // The bytes are decoded only once all are read, so a multi-byte character split across two
        // reads stays whole.
        return new String(bytes.toByteArray(), UTF8);
    }

    /**
     * The install referrer that ReferrerReceiver stored ("utm_source=...&utm_medium=..."), as
     * name-value pairs.
     */
    public static Map<String, String> getReferrerParams(Context context) {
        Map<String, String> params = new HashMap<>();
        String referrer = PreferenceManager.getDefaultSharedPreferences(context).getString("AnalyticsReferrer", "");
        // The "?" prefix makes the stored text parse as a query string; an empty preference gives
        // an empty map. For a repeated name, getQueryParameter returns the first value.
        Uri uri = Uri.parse("?" + referrer);
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        return params;
    }
}
