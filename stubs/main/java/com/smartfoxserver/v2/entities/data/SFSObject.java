// Stand-in for the SmartFoxServer 2X client library (not served by any registry): the typed
// key-value object of requests and responses. It keeps the library's name, since a native's
// signature names it.
package com.smartfoxserver.v2.entities.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SFSObject implements Serializable {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public void putInt(String key, int value) {
        data.put(key, value);
    }

    public void putBool(String key, boolean value) {
        data.put(key, value);
    }

    public void putDouble(String key, double value) {
        data.put(key, value);
    }

    public void putLong(String key, long value) {
        data.put(key, value);
    }

    public void putUtfString(String key, String value) {
        data.put(key, value);
    }

    public void putUtfStringArray(String key, Collection<String> value) {
        data.put(key, new ArrayList<>(value));
    }

    public void putSFSArray(String key, SFSArray value) {
        data.put(key, value);
    }

    public Integer getInt(String key) {
        return (Integer)data.get(key);
    }

    public Boolean getBool(String key) {
        return (Boolean)data.get(key);
    }

    public Double getDouble(String key) {
        return (Double)data.get(key);
    }

    /** Any stored number, as the protocol widens smaller integers. */
    public Long getLong(String key) {
        Object value = data.get(key);
        return value == null ? null : ((Number)value).longValue();
    }

    public String getUtfString(String key) {
        return (String)data.get(key);
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getUtfStringArray(String key) {
        return (Collection<String>)data.get(key);
    }

    public ISFSArray getSFSArray(String key) {
        return (ISFSArray)data.get(key);
    }

    public SFSObject getSFSObject(String key) {
        return (SFSObject)data.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[])data.get(key);
    }

    /**
     * Gives one {key=value, ...} line in insertion order, each value's toString; the library's
     * dump is a multi-line, indented listing that also names each value's type.
     */
    public String getDump() {
        StringBuilder dump = new StringBuilder("{");
        for (Map.Entry<String, Object> e : data.entrySet())
            dump.append(dump.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
        return dump.append('}').toString();
    }
}
