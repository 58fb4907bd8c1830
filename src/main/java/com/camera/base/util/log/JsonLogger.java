/*
 * Pretty-prints a JSON string with four-space indents and logs it at debug level between two
 * LogBorder calls, each line prefixed with a vertical bar.
 */
package com.camera.base.util.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Logger class
 */
class JsonLogger {

    public static void printJson(String tag, String jsonString, String fullMessage) {
        String message;
        try {
            // Only the first character chooses the parser, so leading whitespace, other text or
            // unparsable JSON is logged unchanged.
            if (jsonString.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                message = jsonObject.toString(4);
            } else if (jsonString.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonString);
                message = jsonArray.toString(4);
            } else {
                message = jsonString;
            }
        } catch (JSONException e) {
            message = jsonString;
        }
        LogBorder.print(tag, true);
        // fullMessage comes first; splitting on the separator gives every line its own log call.
        for (String line : (fullMessage + Logger.lineSeparator + message).split(Logger.lineSeparator)) {
            Log.d(tag, "\u2551 " + line);
        }
        LogBorder.print(tag, false);
    }

}
