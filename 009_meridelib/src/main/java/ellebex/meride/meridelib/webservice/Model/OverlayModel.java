/*
 * Wraps one InitialModel. getInitialData returns null until setInitialData stores a reference,
 * which is shared, not copied.
 */
package ellebex.meride.meridelib.webservice.Model;

public class OverlayModel {
    private InitialModel initialData;

    public InitialModel getInitialData() {
        return this.initialData;
    }

    public void setInitialData(InitialModel initialData) {
        this.initialData = initialData;
    }
}
