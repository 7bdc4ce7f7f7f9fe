package com.evrivo.developmentkit;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import helpers.AppHelper;
import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthErrorListener implements Response.ErrorListener {
    public final OAuthCommunicator communicator;

    public OAuthErrorListener(OAuthCommunicator communicator) {
        this.communicator = communicator;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        // Without a network response there is no status code or body, so the listener gets 999 and
        // an empty message.
        if (error.networkResponse != null) {
            String _detailsErrorMessage = "";
            if (error.networkResponse.data != null) {
                String response = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A JSON body without a "Message" field gives an empty detail string, not an
                    // error.
                    _detailsErrorMessage = jsonObj.optString("Message", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON is passed on raw, with a prefix marking the failed
                    // parse.
                    _detailsErrorMessage = "Error parsing JSON: " + response;
                }
            }
            AppHelper.notifyOAuthResult(this.communicator.listener, null, null, error.networkResponse.statusCode, false, _detailsErrorMessage);
        } else {
            AppHelper.notifyOAuthResult(this.communicator.listener, null, null, 999, false, "");
        }
    }
}
