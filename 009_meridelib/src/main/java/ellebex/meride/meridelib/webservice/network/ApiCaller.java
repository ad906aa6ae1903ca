/*
 * Singleton entry point for HTTP requests. Each executeGETApi call builds a new AsyncTaskRunner
 * from the URL and listener and starts it with execute.
 */
package ellebex.meride.meridelib.webservice.network;

import java.util.HashMap;

import ellebex.meride.meridelib.webservice.listenerInterface.ApiCallerListener;

public class ApiCaller {

    public String TAG = "ApiCaller";
    private static ApiCaller mInstance = null;

    public static ApiCaller getInstance() {
        if (mInstance == null)
            mInstance = new ApiCaller();
        return mInstance;
    }

    public void executeGETApi(String url, ApiCallerListener apiCallerListener) {
        new AsyncTaskRunner(url, apiCallerListener).execute();
    }

    public void executeGETApiWithParam(String url, HashMap<String, String> keyValuePairDataMap) {
    }

}
