/*
 * Parses the inbound 'PostCenterPush' hub message, whose payload holds one nested CenterPush
 * object under the 'CenterPush' key.
 */
package com.ELTEVAN.tracking.serverapi;

import com.ELTEVAN.tracking.models.CenterPush;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCenterPush {
    public static final String NAME = "PostCenterPush";

    private PostCenterPush() {
    }

    public static class Request extends BaseRequest {
        public CenterPush centerPush;

        public Request(JSONObject json) throws JSONException {
            super(json);
        }

        @SuppressWarnings("RedundantThrows")
        @Override
        protected void readJson(JSONObject json) throws JSONException {
            super.readJson(json);

            // The key must hold a JSON object or getJSONObject throws; the CenterPush constructor
            // parses the nested object.
            centerPush = new CenterPush(json.getJSONObject("CenterPush"));
        }
    }
}
