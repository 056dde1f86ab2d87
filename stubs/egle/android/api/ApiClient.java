// Stands in for egle.android.api.ApiClient, the outcome types of the "egle" REST client library
// (not served by any registry). RestRequest implements it, so its types are also reachable as
// RestRequest.ResultStatus.
package egle.android.api;

import egle.android.rest.RestRequest;

public interface ApiClient {

    /** Outcome of a request, worked out from the HTTP status or the failure to get one. */
    enum ResultStatus {
        /** 2xx */
        SUCCESS,
        /** 404 */
        NOT_FOUND,
        /** any other 3xx or 4xx */
        CLIENT_ERROR,
        /** 5xx */
        SERVER_ERROR,
        /** no HTTP reply: no URL, I/O, timeout or TLS failure */
        CONNECTION_PROBLEM
    }

    interface ResponseCallback<T> extends RestRequest.ResponseCallback<T> {
    }
}
