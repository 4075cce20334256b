/*
 * Builds the 'SentCenterPush' hub payload, pairing the device id with the id of a center push
 * under the 'DeviceId' and 'CenterPushId' keys.
 */
package com.ELTEVAN.tracking.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class SentCenterPush {
    public static final String NAME = "SentCenterPush";

    private SentCenterPush() {
    }

    public static class Request extends BaseRequest {
        public String deviceId;
        public String centerPushId;

        public Request(String deviceId, String centerPushId) {
            this.deviceId = deviceId;
            this.centerPushId = centerPushId;
        }

        @Override
        protected void writeJson(JSONObject json) throws JSONException {
            // Calling super first keeps the order every request here uses: base fields first, then
            // this class's keys.
            super.writeJson(json);

            json.put("DeviceId", deviceId);
            json.put("CenterPushId", centerPushId);
        }
    }
}
