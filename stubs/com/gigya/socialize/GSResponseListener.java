package com.gigya.socialize;

/** Stand-in for the Gigya SDK's GSResponseListener: receives the answer to one request. */
public interface GSResponseListener {
    void onGSResponse(String methodName, GSResponse response, Object context);
}
