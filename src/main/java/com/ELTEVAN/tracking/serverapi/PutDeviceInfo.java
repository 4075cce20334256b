/*
 * Parses the inbound 'PutDeviceInfo' hub message into a Device built from its 'Device' key.
 */
package com.ELTEVAN.tracking.serverapi;

import com.ELTEVAN.tracking.models.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class PutDeviceInfo {
    public static final String NAME = "PutDeviceInfo";

    private PutDeviceInfo() {
    }

    public static class Request extends BaseRequest {
        public Device device;

        public Request(JSONObject json) throws JSONException {
            super(json);
        }

        @Override
        protected void readJson(JSONObject json) throws JSONException {
            super.readJson(json);

            // A missing or non-object 'Device' value throws JSONException, and the hub handler
            // catches and logs it.
            device = new Device(json.getJSONObject("Device"));
        }
    }
}
