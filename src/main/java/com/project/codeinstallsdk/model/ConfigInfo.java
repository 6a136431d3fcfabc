/*
 * Parses the init request's JSON answer; HttpRequest builds it reflectively through the JSONObject
 * constructor. A missing code reads as -1, and a missing or non-object data reads as null, so
 * callers check both before use.
 */
package com.project.codeinstallsdk.model;

import org.json.JSONObject;

/** The init answer: {code, data: {install_id, channel, bind_data}}. */
public class ConfigInfo {
    private final int code;
    private final Data data;

    public ConfigInfo(JSONObject json) {
        code = json.optInt("code", -1);
        JSONObject d = json.optJSONObject("data");
        data = d == null ? null : new Data(d);
    }

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private final String installId;
        private final String channel;
        private final String bindData;

        Data(JSONObject d) {
            installId = str(d, "install_id");
            channel = str(d, "channel");
            bindData = str(d, "bind_data");
        }

        public String getInstallId() {
            return installId;
        }

        public String getChannel() {
            return channel;
        }

        public String getBindData() {
            return bindData;
        }

        private static String str(JSONObject d, String key) {
            // isNull is true both for an absent key and for JSON null, so either gives null.
            // optString turns a number into text, e.g. 42 into "42".
            return d.isNull(key) ? null : d.optString(key);
        }
    }
}
