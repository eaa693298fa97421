package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.utils.Base64;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two JSON views of one object. Every setter writes the key to both, so fields holds the
 * full current state and updatedFields holds only keys set on this instance since it was built.
 */
public abstract class KiiBaseObject {
    protected JSONObject fields;
    protected JSONObject updatedFields;
    
    protected final HashSet<String> reservedKeys;
    
    KiiBaseObject(HashSet<String> reservedKeys) {
        this.fields = new JSONObject();
        this.updatedFields = new JSONObject();
        this.reservedKeys = reservedKeys;
    }
    
    /**
     * The given JSONObject becomes fields as it is, so changes made here also appear in the
     * caller's object. updatedFields starts empty, so loaded values do not count as changes.
     */
    KiiBaseObject(JSONObject object, HashSet<String> reservedKeys) {
        this.fields = object;
        this.updatedFields = new JSONObject();
        this.reservedKeys = reservedKeys;
    }
    
    private void putDouble(String key, double value) {
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    private void putInt(String key, int value) {
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    private void putLong(String key, long value) {
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * A null Uri is rejected here, so no key is ever stored with a null Uri.
     */
    private void putUri(String key, Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        
        try {
            // fields keeps the Uri as its string form, which getUri parses back. updatedFields
            // keeps the Uri object itself, so the two maps differ in type for Uri keys.
            fields.put(key, uri.toString());
            updatedFields.put(key, uri);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    private void putBoolean(String key, Boolean value) {
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    private void putJsonArray(String key, JSONArray value) {
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * A null array is stored as the empty string instead of being rejected. getByteArray treats an
     * empty string as no data and returns null, so null round-trips to null.
     */
    private void putByteArray(String key, byte[] value) {
        String arrayEncoded;
        if (value == null) {
            arrayEncoded = "";
        } else {
            try {
                arrayEncoded = Base64.encodeBytes(value, 0);
            } catch (IOException e) {
                throw new IllegalKiiBaseObjectFormatException(e.getMessage());
            }
        }
        
        try {
            fields.put(key, arrayEncoded);
            updatedFields.put(key, arrayEncoded);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Shared by set(String, String) and putString. Only set runs the key check first, so putString
     * can write reserved keys.
     */
    private void storeString(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    void checkKey(String key) {
        if (!isValidKey(key)) {
            throw new IllegalArgumentException("Key is invalid :" + key);
        }
    }
    
    /*
     * Stores a String value without checking the key.
     */
    void putString(String key, String value) {
        storeString(key, value);
    }
    
    /**
     * A key is valid when it is not null or empty and is not one of the reserved keys. A null or
     * empty reserved set allows every non-empty key.
     */
    boolean isValidKey(String key) {
        return !TextUtils.isEmpty(key)
                && (reservedKeys == null || reservedKeys.size() <= 0
                    || !reservedKeys.contains(key));
    }
    
    /**
     * Gets the boolean value of the specified field.
     * 
     * @param key
     *            the key to get boolean value
     * @return the boolean value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public Boolean getBoolean(String key) {
        try {
            return fields.getBoolean(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Gets the boolean value of the specified field. The specified default is
     * returned if the field has not been declared.
     * 
     * @param key
     *            the key to get boolean value
     * @param defaultBoolean
     *            the default boolean value
     * @return the boolean value
     */
    public Boolean getBoolean(String key, Boolean defaultBoolean) {
        try {
            return fields.getBoolean(key);
        } catch (Exception e) {
            return defaultBoolean;
        }
    }
    
    /**
     * Gets the byte[] value of the specified field.
     * 
     * @param key
     *            the key to get byte[] value
     * @return the null if key is not declared or the value is empty
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the field contains invalid format byte[].
     */
    public byte[] getByteArray(String key) {
        if (has(key)) {
            try {
                String strValue = fields.getString(key);
                if (!TextUtils.isEmpty(strValue)) {
                    return Base64.decode(strValue, 0);
                }
            } catch (JSONException e) {
                throw new IllegalKiiBaseObjectFormatException(e.getMessage());
            } catch (IOException e) {
                throw new IllegalKiiBaseObjectFormatException(e.getMessage());
            }
        }
        return null;
    }
    
    /**
     * Gets the double value of the specified field.
     * 
     * @param key
     *            the key to get double value
     * @return the double value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public double getDouble(String key) {
        try {
            return fields.getDouble(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Gets the double value of the specified field. The specified default is
     * returned if the field has not been declared.
     * 
     * @param key
     *            the key to get double value
     * @param defaultDouble
     *            the default double value
     * @return the double value
     */
    public double getDouble(String key, double defaultDouble) {
        return fields.optDouble(key, defaultDouble);
    }
    
    /**
     * Gets the int value of the specified field.
     * 
     * @param key
     *            the key to get int value
     * @return the int value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public int getInt(String key) {
        try {
            return fields.getInt(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Gets the int value of the specified field. The specified default is
     * returned if the field has not been declared.
     * 
     * @param key
     *            the key to get int value
     * @param defaultInt
     *            the default int value
     * @return the int value
     */
    public int getInt(String key, int defaultInt) {
        try {
            return fields.getInt(key);
        } catch (Exception e) {
            return defaultInt;
        }
    }
    
    /**
     * get the JSONArray value.
     * 
     * @return the value.
     */
    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        JSONArray value = fields.optJSONArray(key);
        return value != null ? value : defaultValue;
    }
    
    public JSONObject getJSONObject(String key) {
        try {
            return fields.getJSONObject(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    public JSONArray getJsonArray(String key) {
        try {
            return fields.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }  
    }
    
    /**
     * Gets the long value of the specified field.
     * 
     * @param key
     *            the key to get long value
     * @return the long value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public long getLong(String key) {
        try {
            return fields.getLong(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Gets the long value of the specified field. The specified default is
     * returned if the field has not been declared.
     * 
     * @param key
     *            the key to get long value
     * @param defaultLong
     *            the default long value
     * @return the long value
     */
    public long getLong(String key, long defaultLong) {
        try {
            return fields.getLong(key);
        } catch (Exception e) {
            return defaultLong;
        }
    }
    
    /**
     * Gets the String value of the specified field.
     * 
     * @param key
     *            the key to get String value
     * @return the String value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public String getString(String key) {
        try {
            return fields.getString(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Gets the String value of the specified field. The specified default is
     * returned if the field has not been declared.
     * 
     * @param key
     *            the key to get String value
     * @param defaultString
     *            the default String value
     * @return the String value
     */
    public String getString(String key, String defaultString) {
        try {
            return getString(key);
        } catch (Exception e) {
            return defaultString;
        }
    }
    
    /**
     * Gets the Uri value of the specified field.
     * 
     * @param key
     *            the key to get Uri value
     * @return the Uri value
     * @throws IllegalKiiBaseObjectFormatException
     *             thrown when the key is not declared.
     */
    public Uri getUri(String key) {
        try {
            return Uri.parse(fields.getString(key));
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Check if the key is declared or not.
     * 
     * @param key
     *            the key to check
     * @return true if the field has the key, or false.
     */
    public boolean has(String key) {
        return fields.has(key);
    }
    
    /**
     * Removes the key and value of specified key.
     * 
     * @param key
     *            the key
     */
    public void remove(String key) {
        checkKey(key);
        fields.remove(key);
        updatedFields.remove(key);
    }
    
    /**
     * Sets the double value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the double value
     */
    public void set(String key, double value) {
        checkKey(key);
        putDouble(key, value);
    }
    
    /**
     * Sets the int value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the int value
     */
    public void set(String key, int value) {
        checkKey(key);
        putInt(key, value);
    }
    
    /**
     * Sets the long value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the long value
     */
    public void set(String key, long value) {
        checkKey(key);
        putLong(key, value);
    }
    
    /**
     * Sets the Uri value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the Uri value
     */
    public void set(String key, Uri value) {
        checkKey(key);
        putUri(key, value);
    }
    
    /**
     * Sets the boolean value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the boolean value
     */
    public void set(String key, Boolean value) {
        checkKey(key);
        putBoolean(key, value);
    }
    
    /**
     * Sets the String value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the String value
     */
    public void set(String key, String value) {
        checkKey(key);
        storeString(key, value);
    }
    
    /**
     * Sets the JSONArray value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the JSONArray value
     */
    public void set(String key, JSONArray value) {
        checkKey(key);
        putJsonArray(key, value);
    }
    
    /**
     * Protected, unlike the other setters. Rejects null, unlike set(String, JSONArray), which
     * passes its value to the JSON library without a null check.
     */
    protected void set(String key, JSONObject value) {
        checkKey(key);
        
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        
        try {
            fields.put(key, value);
            updatedFields.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Sets the byte array value for a key.
     * 
     * @param key
     *            the key
     * @param value
     *            the byte array value
     */
    public void set(String key, byte[] value) {
        checkKey(key);
        putByteArray(key, value);
    }
}
