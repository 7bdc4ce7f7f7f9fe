package request;

import android.os.AsyncTask;

import com.evrivo.developmentkit.ResponseListener;
import com.evrivo.developmentkit.Util;

import java.net.URL;

/**
 * Mode 0: one GET to a card server; the body of a 200 reply goes to the listener on the main
 * thread. No reply (a failure or another status) delivers nothing.
 */
public final class ServerRequestTask extends AsyncTask<String, Void, String> {
    public final ResponseListener listener;
    public final int mode;
    /** "1" for a key request, "2" for the request that follows it. */
    public String requestType;

    public ServerRequestTask(ResponseListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected final String doInBackground(String... params) {
        requestType = params.length > 1 ? params[1] : null;
        try {
            return Util.download(new URL(params[0]));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(String response) {
        if (response != null && listener != null) {
            listener.onServerResponseReceived(response);
        }
    }
}
