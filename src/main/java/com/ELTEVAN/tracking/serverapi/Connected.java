/*
 * Builds the payload for the hub method named 'Connected', which carries only the device id.
 */
package com.ELTEVAN.tracking.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class Connected {
    public static final String NAME = "Connected";

    private Connected() {
    }

    public static class Request extends BaseRequest {
        public String deviceId;

        public Request(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        protected void writeJson(JSONObject json) throws JSONException {
            // Base fields are written first, then the device id goes under 'DeviceId'.
            super.writeJson(json);
            json.put("DeviceId", deviceId);
        }
    }
}
