/*
 * Wraps an SFSObject with typed put and get methods, and every getter returns a fixed fallback
 * when the key is absent: 0, false, 0.0, an empty string, an empty array or null. setParams swaps
 * in another object by casting, so passing anything that is not an SFSObject throws
 * ClassCastException. getParams returns the same object, which callers can pass on.
 */
package com.ralvanex.acountry;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Arrays;
import java.util.Collection;

public class SFSParamWrapper
{
    private SFSObject params = new SFSObject();

    public void setParams(Object params_) {
        params = (SFSObject)params_;
    }

    public Object getParams() {
        return params;
    }

    public void addInteger(String param_name, int value)
    {
        params.putInt(param_name, value);
    }


    public int getInteger(String param_name)
    {
        // Checking the key first avoids unboxing a null Integer for a missing entry.
        return (params.containsKey(param_name)) ? params.getInt(param_name).intValue() : 0;
    }

    public void addBoolean(String param_name, boolean value)
    {
        params.putBool(param_name, value);
    }


    public boolean getBoolean(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getBool(param_name).booleanValue() : false;
    }

    public void addDouble(String param_name, double value)
    {
        params.putDouble(param_name, value);
    }


    public double getDouble(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getDouble(param_name).doubleValue() : 0.;
    }

    public void addLong(String param_name, long value)
    {
        params.putLong(param_name, value);
    }


    public long getLong(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getLong(param_name).longValue() : 0;
    }

    public void addString(String param_name, String value)
    {
        params.putUtfString(param_name, value);
    }


    public String getString(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getUtfString(param_name) : "";
    }

    public void addStringArray(String param_name, String[] str_array)
    {
        // Arrays.asList gives a fixed-size list view over the given array.
        Collection<String> str_list = Arrays.asList(str_array);
        params.putUtfStringArray(param_name, str_list);
    }

    public String[] getStringArray(String param_name)
    {
        String[] res;
        if( params.containsKey(param_name) ) {
            Collection<String> str_vector = params.getUtfStringArray(param_name);
            Object[] obj_array = str_vector.toArray();
            // Copies into a real String[]; a stored element that is not a String would throw
            // ArrayStoreException.
            res = Arrays.copyOf(obj_array, obj_array.length, String[].class );
        } else {
            res = new String[0];
        }
        return res;
    }

    public Object[] getObjectArray(String param_name)
    {
        Object[] res;
        if ( params.containsKey( param_name ) ) {
            ISFSArray arr = params.getSFSArray(param_name);
            int size = arr.size();
            res = new Object[ size ];
            for ( int i = 0; i < size; ++i ) {
                // Elements are returned as stored, without conversion to Java arrays or wrappers.
                res[ i ] = arr.getElementAt( i );
            }
        } else {
            res = new Object[0];
        }
        return res;
    }

    public byte[] getByteArray(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getByteArray(param_name) : new byte[0];
    }

    public Object getObject(String param_name)
    {
        return (params.containsKey(param_name)) ? params.getSFSObject(param_name) : null;
    }
}
