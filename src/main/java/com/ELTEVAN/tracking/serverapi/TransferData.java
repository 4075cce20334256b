/*
 * Base for the JSON payloads. The constructors that take JSON call the readJson hook, and
 * toJsonObject fills a fresh object through writeJson. Subclasses call super first in either hook
 * so inherited fields are handled before their own.
 */
package com.ELTEVAN.tracking.serverapi;

import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransferData {
    private static final String TAG = TransferData.class.getName();

    protected TransferData() {
    }

    protected TransferData(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * readJson runs inside this superclass constructor, before subclass field initializers run, so
     * a subclass field given an initializer would overwrite what readJson set.
     */
    protected TransferData(JSONObject json) throws JSONException {
        readJson(json);
    }

    public final String toJsonString() {
        return toJsonObject().toString();
    }

    public final JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            writeJson(json);
        } catch (JSONException ex) {
            Log.e(TAG, "JSON ERROR", ex);
            LOG.ErrorLog(TAG, "toJsonObject", ex);
            // Serialization errors become unchecked, so toJsonString and its callers need no
            // JSONException handling.
            throw new RuntimeException(ex);
        }

        return json;
    }

    protected void readJson(JSONObject json) throws JSONException {
    }

    protected void writeJson(JSONObject json) throws JSONException {
    }
}
