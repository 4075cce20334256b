/*
 * Defines the device registration exchange sent over REST. The request serializes registration
 * details, and the response adds the returned device id to the base success flag and message. The
 * REST client builds the response from the raw reply text.
 */
package com.ELTEVAN.tracking.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDevice {
    private PostDevice() {
    }

    public static class Request extends BaseRequest {
        public String registrationId;
        /**
         * The constructor does not set this, so it stays null unless a caller assigns it before
         * serializing.
         */
        public String deviceId;
        public int heartBeatSec;
        public String description;
        public String equipmentIdentity;

        public Request(String registrationId, int heartBeatSec, String description, String equipmentIdentity) {
            this.registrationId = registrationId;
            this.heartBeatSec = heartBeatSec;
            this.description = description;
            this.equipmentIdentity = equipmentIdentity;
        }

        @SuppressWarnings("RedundantThrows")
        @Override
        protected void writeJson(JSONObject json) throws JSONException {
            super.writeJson(json);

            json.put("RegistrationId", registrationId);
            json.put("DeviceId", deviceId);
            json.put("HeartBeatSec", heartBeatSec);
            json.put("Description", description);
            json.put("EquipmentIdentity", equipmentIdentity);
        }
    }

    public static class Response extends BaseResponse {
        public String deviceId;

        /**
         * This constructor is protected, but the REST client can still call it because both are in
         * the same package; the string is parsed into an object before readJson runs.
         */
        protected Response(String json) throws JSONException {
            super(json);
        }

        @Override
        protected void readJson(JSONObject json) throws JSONException {
            super.readJson(json);
            deviceId = json.getString("DeviceId");
        }

    }

}
