/*
 * Holds one string, beacon, with a getter and a setter; it is null until set.
 */
package ellebex.meride.meridelib.webservice.Model;

public class AmaModel {
    private String beacon;

    public String getBeacon() {
        return beacon;
    }

    public void setBeacon(String beacon) {
        this.beacon = beacon;
    }
}
