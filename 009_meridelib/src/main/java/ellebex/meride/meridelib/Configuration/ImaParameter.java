/*
 * Holds ad-player settings, and each setter returns the instance so calls chain. A fresh instance
 * has a video load timeout of 15 * 1000 = 15000, debug set to false and a null locale until
 * setLocale is called.
 */
package ellebex.meride.meridelib.Configuration;

public class ImaParameter {
    public int getLoadVideoTimeout() {
        return loadVideoTimeout;
    }

    public ImaParameter setLoadVideoTimeout(int loadVideoTimeout) {
        this.loadVideoTimeout = loadVideoTimeout;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public ImaParameter setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public ImaParameter setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    private int loadVideoTimeout = 15 * 1000;
    private boolean debug = false;
    private String locale;
}
