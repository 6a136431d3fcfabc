package io.alnono.model;

import org.json.JSONObject;

/** A plain answer: {code, msg, data (an object, or null)}. */
public class ApiResponse {
    public final int code;
    public final String msg;
    public final JSONObject data;

    public ApiResponse(JSONObject json) {
        // A missing code reads as -1 and a missing msg as empty.
        code = json.optInt("code", -1);
        msg = json.optString("msg");
        data = json.optJSONObject("data");
    }
}
