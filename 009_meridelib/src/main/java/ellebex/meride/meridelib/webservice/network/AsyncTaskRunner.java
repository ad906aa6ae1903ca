/*
 * Runs a single GET for a fixed URL on the AsyncTask background thread and passes the outcome to
 * an ApiCallerListener on the main thread. doInBackground returns the body, or returns null after
 * storing an error text in a field. onPostExecute then chooses onTaskComplete or onTaskError
 * depending on whether the result is null.
 */
package ellebex.meride.meridelib.webservice.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ellebex.meride.meridelib.webservice.listenerInterface.ApiCallerListener;

/**
 * One GET in the background; the body (read as UTF-8) goes to onTaskComplete on the main thread, a
 * failure or a status other than 2xx to onTaskError.
 */
public class AsyncTaskRunner extends AsyncTask<Void, Void, String> {

    private final String url;
    private final ApiCallerListener apiCallerListener;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders those two
     * steps.
     */
    private String error;

    public AsyncTaskRunner(String url, ApiCallerListener apiCallerListener) {
        this.url = url;
        this.apiCallerListener = apiCallerListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Integer division maps 200 to 299 to 2, so 204 passes, while 304 stores "HTTP 304"
            // and the body is never read.
            if (code / 100 != 2) {
                error = "HTTP " + code;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream, and also on a read of
            // 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // An empty body gives "" rather than null, so it still goes to onTaskComplete.
            return out.toString("UTF-8");
        } catch (IOException e) {
            error = e.toString();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            apiCallerListener.onTaskComplete(result);
        } else {
            apiCallerListener.onTaskError(error);
        }
    }
}
