/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the value of one field of a data point. An
 * activity is kept as its number, and asActivity gives that number as text.
 */
package com.google.android.gms.fitness.data;

import java.util.Map;

public final class Value {
    private final int format;
    private final Object value;
    private final String activity;

    Value(int format, Object value) {
        this(format, value, null);
    }

    Value(int format, Object value, String activity) {
        this.format = format;
        this.value = value;
        this.activity = activity;
    }

    public boolean isSet() {
        return value != null;
    }

    public int asInt() {
        return (Integer) get(Field.FORMAT_INT32);
    }

    public float asFloat() {
        return (Float) get(Field.FORMAT_FLOAT);
    }

    public String asString() {
        return (String) get(Field.FORMAT_STRING);
    }

    /**
     * Gives a name only when setActivityField stored one, and otherwise the number as text,
     * whereas the real class maps the number to its activity name.
     */
    public String asActivity() {
        return activity != null ? activity : String.valueOf(asInt());
    }

    public Float getKeyValue(String key) {
        return (Float) ((Map<?, ?>) get(Field.FORMAT_MAP)).get(key);
    }

    private Object get(int wanted) {
        if (format != wanted) {
            throw new IllegalStateException("value has format " + format + ", not " + wanted);
        }
        if (value == null) {
            throw new IllegalStateException("value is not set");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "unset" : value.toString();
    }
}
