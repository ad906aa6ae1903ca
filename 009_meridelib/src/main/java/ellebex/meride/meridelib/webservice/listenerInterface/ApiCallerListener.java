/*
 * Outcome of an ApiCaller GET request: response text, or an error string.
 */
package ellebex.meride.meridelib.webservice.listenerInterface;

public interface ApiCallerListener {
     void onTaskComplete(String result);
     void onTaskError(String result);
}
