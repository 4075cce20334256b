/*
 * Parses the inbound 'PutStatusInfo' hub message, turning its 'Status' array into a Status array
 * of the same length and order.
 */
package com.ELTEVAN.tracking.serverapi;

import com.ELTEVAN.tracking.models.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutStatusInfo {
    public static final String NAME = "PutStatusInfo";

    private PutStatusInfo() {
    }

    public static class Request extends BaseRequest {
        public Status[] status;

        public Request(JSONObject json) throws JSONException {
            super(json);
        }

        @Override
        protected void readJson(JSONObject json) throws JSONException {
            super.readJson(json);

            JSONArray statusArray = json.getJSONArray("Status");
            status = new Status[statusArray.length()];
            // Each element must be a JSON object. An empty array gives a zero-length status array,
            // and one bad element aborts the whole parse.
            for (int i = 0; i < status.length; i++) {
                status[i] = new Status(statusArray.getJSONObject(i));
            }
        }
    }
}
