/*
 * Marks a payload as a request without adding fields; each constructor passes straight to the
 * shared JSON base.
 */
package com.ELTEVAN.tracking.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest extends TransferData {
    public BaseRequest() {
    }

    public BaseRequest(JSONObject json) throws JSONException {
        super(json);
    }

    public BaseRequest(String json) throws JSONException {
        super(json);
    }
}
