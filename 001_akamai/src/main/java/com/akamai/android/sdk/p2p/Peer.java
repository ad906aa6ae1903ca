/*
 * Identifies a device on the network by port, IP address and display name, and converts it to and
 * from the JSON object with name, ip and port fields. Equality and hashing use all three fields,
 * so the same address with a different name or port counts as a different peer.
 */
package com.akamai.android.sdk.p2p;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents one peer connected to the client.
 */
public class Peer {
    private int port;
    private InetAddress ip;
    private String displayName;

    public Peer(int p, InetAddress startingIp, String display_name) {
        port = p;
        ip = startingIp;
        // A null name becomes an empty string, so equals and hashCode need no null check on it.
        displayName = display_name == null ? "" : display_name;
    }

    /**
     * Get the display name of the peer to be displayed to the user. Empty if no name was given.
     *
     * @return display name string
     */
    public String getDisplayName() {
        return displayName;
    }

    public InetAddress getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Peer)) {
            return false;
        }
        Peer other = (Peer) o;
        return (port == other.port) && ip.equals(other.ip) && displayName.equals(other.displayName);
    }

    @Override
    public int hashCode() {
        // XOR of the three field hashes; peers that are equal have equal fields and therefore
        // equal hashes.
        return ip.hashCode() ^ port ^ displayName.hashCode();
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", ip=" + ip + ", port=" + port;
    }

    // helpers to convert peer to json and vice versa
    public static Peer fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Missing fields do not throw: optString gives an empty string and optInt gives 0.
        String displayName = jsonObject.optString("name");
        String ipString = jsonObject.optString("ip");
        int port = jsonObject.optInt("port");

        try {
            // getByName parses a literal address without a lookup but resolves a host name, which
            // may wait on DNS; a name that cannot be resolved gives null.
            return new Peer(port, InetAddress.getByName(ipString), displayName);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject toJSON(Peer p) {
        if (p == null) {
            return null;
        }
        // getHostAddress gives the literal text form, which fromJSON parses back to the same
        // address.
        String ip = p.ip.getHostAddress();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", p.displayName);
            jsonObject.put("ip", ip);
            jsonObject.put("port", p.port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
