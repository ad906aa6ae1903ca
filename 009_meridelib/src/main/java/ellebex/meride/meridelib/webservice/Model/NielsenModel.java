/*
 * Keeps five strings, clientid, vcid, cisuffix, sfcode and prod, each readable and writable
 * through a matching getter and setter, with no default other than null.
 */
package ellebex.meride.meridelib.webservice.Model;

public class NielsenModel {
    private String clientid;
    private String vcid;
    private String cisuffix;
    private String sfcode;
    /**
     * Fields are independent; no method combines them or checks that they are set together, so a
     * partly filled instance is allowed.
     */
    private String prod;

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getVcid() {
        return vcid;
    }

    public void setVcid(String vcid) {
        this.vcid = vcid;
    }

    public String getCisuffix() {
        return cisuffix;
    }

    public void setCisuffix(String cisuffix) {
        this.cisuffix = cisuffix;
    }

    public String getSfcode() {
        return sfcode;
    }

    public void setSfcode(String sfcode) {
        this.sfcode = sfcode;
    }

    public String getProd() {
        return prod;
    }

    public void setProd(String prod) {
        this.prod = prod;
    }
}
