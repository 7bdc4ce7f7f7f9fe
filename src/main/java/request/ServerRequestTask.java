package request;

import android.os.AsyncTask;

import com.evrivo.developmentkit.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(String response) {
        if (response != null && listener != null) {
            listener.onServerResponseReceived(response);
        }
    }
}
