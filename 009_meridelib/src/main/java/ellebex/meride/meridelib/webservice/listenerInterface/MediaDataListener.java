/*
 * Receives Api.getMediadata's result: a parsed MediaModel, or a message when fetching or parsing
 * fails.
 */
package ellebex.meride.meridelib.webservice.listenerInterface;

import ellebex.meride.meridelib.webservice.Model.MediaModel;

public interface MediaDataListener {
    void onMediaDataComplete(MediaModel media);
    void onMediaDataError(String result);
}
