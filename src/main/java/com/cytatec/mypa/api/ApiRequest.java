/*
 * Base class for the app's JSON calls to its server. The constructor passes certificates read from
 * the app's assets to RestRequest, reads the device id and builds two Gson instances.
 * configureConnection then adds the device-id headers to each connection. Subclasses build their
 * URL with buildUrl, serialize bodies through writeBody(os, body) and parse replies through
 * parseResponse(is, class), and both of these log failures instead of throwing them. When the
 * request finishes, onPostExecute shows a toast for connection or server errors unless running in
 * a Service, then passes status and result to the listener if one is set.
 */
package com.cytatec.mypa.api;

import android.app.Service;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.User;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.FormatUtils;

import egle.android.rest.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

public abstract class ApiRequest<Result> extends RestRequest<Result> {

    /**
     * Read once when the class loads, from the mypa.host system property; the fallback is used
     * when the property is unset.
     */
    public static final String HOST = System.getProperty("mypa.host", "service.example");
    private Context context;
    private String deviceId;
    private Gson parser;
    private Gson serializer;

    public ApiRequest(Context appContext, URL url, HttpMethod method, ResponseCallback<Result> listener) {

        super(url, method, listener, true);
        // Runs before the fields are set, so loadCertificates gets appContext directly; if loading
        // fails, null is passed on.
        setCertificates(loadCertificates(appContext));
        context = appContext;
        deviceId = User.getDeviceId(appContext);
        parser = FormatUtils.createSnakeCaseGson();
        serializer = FormatUtils.createCustomGson();
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) {

        super.configureConnection(connection);
        connection.addRequestProperty("Authorization", "Token token=" + deviceId);
        if (deviceId != null)
            connection.addRequestProperty("Consumer", "ANDROID");
    }

    @Override
    protected String getContentType() { return "application/json"; }

    /**
     * Errors while serializing or writing are logged and swallowed; after a serialization error
     * nothing is written to the stream.
     */
    protected final void writeBody(OutputStream os, Object body) {

        String bodyJson = null;

        try {
            bodyJson = serializer.toJson(body);
        } catch (Exception e) {
            AnalyticsHelper.logError(context, e);
        }
        if (bodyJson != null)
            try {
                os.write(bodyJson.getBytes());
            } catch (IOException ex) {
                AnalyticsHelper.logError(context, ex);
            }
    }

    /**
     * Returns null when the body is null, empty or fails to parse; parse errors are logged with
     * the raw JSON, and only an IOException from readBody reaches the caller.
     */
    protected final <T> T parseResponse(InputStream is, Class<T> resultClass)
        throws IOException {

        T result = null;

        String json = readBody(is);
        if (json != null && !json.isEmpty())
            try {
                result = parser.fromJson(json, resultClass);
            } catch (Exception e) {
                AnalyticsHelper.logException(context, json, e);
            }
        return result;
    }

    protected static URL buildUrl(String path) {

        URL result = null;

        try {
             result = new URL("https://" + HOST + path);
        } catch (MalformedURLException e) {
            /* should never happen in real sitations */
        }
        return result;
    }

    private List<Certificate> loadCertificates(Context context) {

        List<Certificate> result = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            result = new ArrayList<>();
            // Certificate for the dev server
            result.add(cf.generateCertificate(context.getAssets().open("devserver.crt")));
            result.add(cf.generateCertificate(context.getAssets().open("rapidssl.crt")));
        } catch (GeneralSecurityException | IOException e) {
            AnalyticsHelper.logError(context, e);
            e.printStackTrace();
            // Discards any certificate already added, so callers get both or none.
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {

        ResultStatus status;

        // Without a listener nothing happens, not even the toasts.
        if (getResultListener() != null) {
            status = getResultStatus();
            if (!(context instanceof Service)) {
                if (status == ResultStatus.CONNECTION_PROBLEM)
                    Toast.makeText(context, context.getString(R.string.mypa_server_down),
                            Toast.LENGTH_LONG).show();
                else if (status == ResultStatus.SERVER_ERROR)
                    Toast.makeText(context, context.getString(R.string.server_error),
                            Toast.LENGTH_LONG).show();
            }
            getResultListener().onResult(status, result);
        }
    }
}
