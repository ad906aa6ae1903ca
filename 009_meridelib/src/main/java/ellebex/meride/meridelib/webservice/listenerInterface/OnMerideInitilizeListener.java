/*
 * Callbacks for the stages of an initialization: start, success, failure with a message, and no
 * connectivity.
 */
package ellebex.meride.meridelib.webservice.listenerInterface;

public interface OnMerideInitilizeListener {
    void onMerideInitilizationStart();
    void onMerideInitilizedSucess();
    void onMerideInitilizedError(String errorMsg);
    void noInternetConnection(String errorMsg);
}
