/*
 * Carries four strings, user and three adtrack values, each with a plain getter and setter;
 * nothing is validated or parsed.
 */
package ellebex.meride.meridelib.webservice.Model;

public class ComscoreModel {
    private String user;
    /**
     * The three adtrack fields are independent strings; setting one leaves the others untouched,
     * so each stays null until it is set on its own.
     */
    private String adtrackStart;
    private String adtrackComplete;
    private String adtrackStandard;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAdtrackStart() {
        return adtrackStart;
    }

    public void setAdtrackStart(String adtrackStart) {
        this.adtrackStart = adtrackStart;
    }

    public String getAdtrackComplete() {
        return adtrackComplete;
    }

    public void setAdtrackComplete(String adtrackComplete) {
        this.adtrackComplete = adtrackComplete;
    }

    public String getAdtrackStandard() {
        return adtrackStandard;
    }

    public void setAdtrackStandard(String adtrackStandard) {
        this.adtrackStandard = adtrackStandard;
    }
}
