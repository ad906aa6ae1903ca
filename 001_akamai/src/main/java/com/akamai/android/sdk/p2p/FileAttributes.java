/*
 * Holds the name, type, path and extra JSON data of one transferred file; extraInfo is never null
 * after construction, because a missing value becomes an empty JSONObject.
 */
package com.akamai.android.sdk.p2p;

import org.json.JSONObject;

class FileAttributes {
    public enum Type {
        MAIN, SEGMENT, THUMB, KEY
    }

    Type type;
    String name;
    String absolutePath;
    JSONObject extraInfo;

    public FileAttributes(String _name, Type _type, String _absolutePath, JSONObject _extraInfo) {
        name = _name;
        type = _type;
        absolutePath = _absolutePath;
        extraInfo = _extraInfo != null ? _extraInfo : new JSONObject();
    }

    @Override
    public String toString() {
        return "name: " + name + ", type: " + type.name() + ", absolutePath: " + absolutePath + ", extra_info: " + extraInfo;
    }
}
