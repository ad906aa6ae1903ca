/*
 * Stand-in for androidx.work's Data (WorkManager is served only as an AAR): the key-value input
 * handed to a worker.
 */
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> mValues;

    Data(Map<String, Object> values) {
        mValues = values;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        public Builder putString(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            mValues.put(key, value);
            return this;
        }

        /**
         * No serialized size limit is checked, unlike real Data.
         */
        public Data build() {
            return new Data(new HashMap<>(mValues));
        }
    }
}
