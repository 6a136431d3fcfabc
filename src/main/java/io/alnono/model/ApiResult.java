package io.alnono.model;

import org.json.JSONObject;

/** A report's answer: {code, msg, data (as text, or null)}. */
public class ApiResult {
    public final int code;
    public final String msg;
    public final String data;

    public ApiResult(JSONObject json) {
        code = json.optInt("code", -1);
        msg = json.optString("msg");
        // Data is kept as text; missing or JSON null data gives null.
        data = json.isNull("data") ? null : json.optString("data");
    }
}
