/*
 * Response payload holding a success flag and a message, which it reads from and writes to the
 * 'Success' and 'Message' JSON keys through the shared hooks.
 */
package com.ELTEVAN.tracking.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse extends TransferData {
    private static final String TAG = BaseResponse.class.getSimpleName();
    public boolean success;
    public String message;

    protected BaseResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    protected BaseResponse(JSONObject json) throws JSONException {
        super(json);
    }

    protected BaseResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    protected void readJson(JSONObject json) throws JSONException {
        // Both keys are required: if either is missing, the get call throws JSONException, and
        // that reaches whoever called the JSON constructor.
        success = json.getBoolean("Success");
        message = json.getString("Message");
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("Success", success);
        json.put("Message", message);
    }
}
