/*
 * Fetches the media XML at a URL through ApiCaller, turns it into a MediaModel with the shared
 * Parser, and delivers either the model or an error message to a MediaDataListener. It also sends
 * analytics GET requests whose responses are only logged. Both paths depend on the ApiCaller
 * singleton and its listener callbacks.
 */
package ellebex.meride.meridelib.webservice.network;

import android.util.Log;

import java.io.IOException;

import ellebex.meride.meridelib.webservice.Parser.Parser;
import ellebex.meride.meridelib.webservice.listenerInterface.ApiCallerListener;
import ellebex.meride.meridelib.webservice.listenerInterface.MediaDataListener;

import org.xmlpull.v1.XmlPullParserException;

public class Api {

    public String TAG = "Api";
    private static Api mInstance = null;


    public static Api getInstance() {
        if (mInstance == null) {
            mInstance = new Api();
        }
        return mInstance;
    }

    public void getMediadata(String url, final MediaDataListener mediaDataListener) {

        ApiCaller.getInstance().executeGETApi(url, new ApiCallerListener() {
            @Override
            public void onTaskComplete(String response) {
                Log.e(TAG, "getMediadata() Response" + response);
                parseDataAndCallMediaDataComplete(mediaDataListener, response);
            }

            @Override
            public void onTaskError(String response) {
                Log.e(TAG, "getMediadata() request error ");
                mediadataError(mediaDataListener, " something went wrong ");
            }
        });
    }

    /**
     * Parse failures are split by exception type into two different messages. A runtime exception
     * thrown by the parser is not caught here and goes up to whoever invoked onTaskComplete.
     */
    private void parseDataAndCallMediaDataComplete(MediaDataListener mediaDataListener, String response) {
        try {
            mediaDataListener.onMediaDataComplete(Parser.getInstance().parseMediaXML(response));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            mediadataError(mediaDataListener, "Xml parsing Error");
        } catch (IOException e) {
            e.printStackTrace();
            mediadataError(mediaDataListener, "I/o Exception in xml parsing");

        }
    }

    private void mediadataError(MediaDataListener mediaDataListener, String msg) {
        mediaDataListener.onMediaDataError(msg);
    }


    /**
     * Fire-and-forget: the response body is ignored and the outcome is only logged with the URL,
     * so callers get no feedback.
     */
    public void sendMerideAnalyticsData(final String url) {

        ApiCaller.getInstance().executeGETApi(url, new ApiCallerListener() {
            @Override
            public void onTaskComplete(String response) {
                Log.e(TAG, "sendMerideAnalyticsData() " + url + "  executed");
            }

            @Override
            public void onTaskError(String response) {
                Log.e(TAG, "sendMerideAnalyticsData() " + url + "  error  occured");
            }
        });
    }
}
