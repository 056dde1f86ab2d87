// Stands in for egle.android.rest.RestRequest, the request base class of the "egle" REST client
// library (not served by any registry): an AsyncTask that runs one HttpURLConnection request on a
// worker thread and hands the parsed result to a callback on the main thread.
package egle.android.rest;

import android.os.AsyncTask;

import egle.android.api.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public abstract class RestRequest<Result> extends AsyncTask<Object, Void, Result> implements ApiClient {

    public enum HttpMethod { GET, POST, PUT }

    public interface ResponseCallback<T> {
        void onResult(ResultStatus status, T result);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private final URL url;
    private final HttpMethod method;
    private final ResponseCallback<Result> listener;
    private final boolean parseErrorResponses;
    private SSLSocketFactory sslSocketFactory;
    private int responseCode = -1;
    private ResultStatus resultStatus;

    /**
     * @param parseErrorResponses when true, parseResponse also runs for 4xx/5xx replies (on the
     *                            error stream); when false those replies give a null result.
     */
    protected RestRequest(URL url, HttpMethod method, ResponseCallback<Result> listener,
                          boolean parseErrorResponses) {
        this.url = url;
        this.method = method;
        this.listener = listener;
        this.parseErrorResponses = parseErrorResponses;
    }

    /**
     * Trusts exactly the given certificates for HTTPS; null keeps the platform's default trust.
     */
    protected void setCertificates(List<Certificate> certificates) {
        if (certificates == null) {
            sslSocketFactory = null;
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            for (int i = 0; i < certificates.size(); i++)
                keyStore.setCertificateEntry("ca" + i, certificates.get(i));
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("cannot trust the given certificates", e);
        }
    }

    /** Sets timeouts, method, trust and content type; subclasses add headers after super. */
    protected void configureConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        try {
            connection.setRequestMethod(method.name());
        } catch (java.net.ProtocolException e) {
            throw new IllegalArgumentException(e);
        }
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection)
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        String contentType = getContentType();
        if (contentType != null)
            connection.setRequestProperty("Content-Type", contentType);
    }

    protected String getContentType() {
        return null;
    }

    /** Writes the request body of a POST or PUT; GET requests never call it. */
    protected void writeBody(OutputStream os) throws IOException {
    }

    /**
     * Builds the result from the reply body (the error body for 4xx/5xx, which may be null).
     * getResponseCode() already holds the status when this runs.
     */
    protected abstract Result parseResponse(InputStream is) throws IOException;

    /** The HTTP status of the reply, or -1 before one arrived. */
    protected int getResponseCode() {
        return responseCode;
    }

    /** The whole stream as UTF-8 text; null for a null stream. */
    protected String readBody(InputStream is) throws IOException {
        if (is == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), "UTF-8");
    }

    protected ResponseCallback<Result> getResultListener() {
        return listener;
    }

    protected ResultStatus getResultStatus() {
        return resultStatus;
    }

    @Override
    protected Result doInBackground(Object... params) {
        Result result = null;
        HttpURLConnection connection = null;

        resultStatus = ResultStatus.CONNECTION_PROBLEM;
        if (url == null)
            return null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
            if (method != HttpMethod.GET) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    writeBody(os);
                } finally {
                    os.close();
                }
            }
            responseCode = connection.getResponseCode();
            resultStatus = statusOf(responseCode);
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST || parseErrorResponses) {
                InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getInputStream() : connection.getErrorStream();
                try {
                    result = parseResponse(is);
                } finally {
                    if (is != null)
                        is.close();
                }
            }
        } catch (IOException e) {
            resultStatus = ResultStatus.CONNECTION_PROBLEM;
            result = null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    private static ResultStatus statusOf(int code) {
        if (code >= 200 && code < 300)
            return ResultStatus.SUCCESS;
        if (code == HttpURLConnection.HTTP_NOT_FOUND)
            return ResultStatus.NOT_FOUND;
        if (code >= 500)
            return ResultStatus.SERVER_ERROR;
        return ResultStatus.CLIENT_ERROR;
    }

    /** Runs on the main thread. */
    @Override
    protected void onPostExecute(Result result) {
        if (listener != null)
            listener.onResult(resultStatus, result);
    }
}
