/*
 * Builds the 'PostTrack' hub payload: a device id, a more-data flag, a send time and a batch of
 * tracks, where each track fills the 'Tracks' array through its own toJsonObject.
 */
package com.ELTEVAN.tracking.serverapi;

import com.ELTEVAN.common.ConvertTools;
import com.ELTEVAN.tracking.models.Track;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostTrack {
    public static final String NAME = "PostTrack";

    private PostTrack() {
    }

    public static class Request extends BaseRequest {
        public String deviceId;
        public boolean hasMore;
        public long sendDt;
        public List<Track> tracks;

        public Request(String deviceId, boolean hasMore, long sendDt, List<Track> tracks) {
            this.deviceId = deviceId;
            this.hasMore = hasMore;
            this.sendDt = sendDt;
            this.tracks = tracks;
        }

        @Override
        protected void writeJson(JSONObject json) throws JSONException {
            super.writeJson(json);

            json.put("DeviceId", deviceId);
            json.put("HasMore", hasMore);
            // The long send time is written as text produced by the shared RFC 3339 helper, not as
            // a number.
            json.put("SendDt", ConvertTools.toRFC3339(sendDt));
            JSONArray jsonArray = new JSONArray();
            // tracks must not be null; an empty list gives an empty 'Tracks' array.
            for (Track track : tracks) {
                JSONObject jsonO = track.toJsonObject();
                jsonArray.put(jsonO);
            }
            json.put("Tracks", jsonArray);
        }
    }

    /**
     * Adds nothing beyond the base success flag and message.
     */
    public static class Response extends BaseResponse {
        public Response(JSONObject json) throws JSONException {
            super(json);
        }
    }
}
