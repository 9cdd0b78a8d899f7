// Stand-in for the Facebook Android SDK (com.facebook.android): the JSON helper that the app
// calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    /**
     * Parses a Graph or REST answer. A bare "true" or "false" becomes {"result": value}; an answer
     * that holds an error, in the Graph form {"error": {...}} or the REST form
     * {"error_code", "error_msg"}, is thrown as a FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        String body = response.trim();
        if (body.equals("true") || body.equals("false")) {
            return new JSONObject().put("result", Boolean.parseBoolean(body));
        }
        JSONObject json = new JSONObject(body);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"), error.optInt("code"));
        }
        if (json.has("error_code")) {
            throw new FacebookError(json.optString("error_msg"), json.optInt("error_code"));
        }
        return json;
    }
}
