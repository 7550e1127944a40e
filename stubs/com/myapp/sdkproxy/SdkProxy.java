// Stand-in for the game's SDK proxy layer (com.myapp.sdkproxy), which calls this library and serves
// it the app info and a log.
package com.myapp.sdkproxy;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SdkProxy {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Reads the app info, the JSON file that the system property sdkproxy.appinfo names, walks path
     * split at separator, and returns what stands there as JSON text, or "" when the file or a step
     * of the path is missing.
     */
    public static String getAppInfo(String separator, String path) {
        try {
            Object node = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("sdkproxy.appinfo"))), StandardCharsets.UTF_8));
            for (String key : path.split(Pattern.quote(separator))) {
                node = ((JSONObject) node).get(key);
            }
            return node.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
