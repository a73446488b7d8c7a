/*
 * Wraps a Map's entries in a new org.json JSONObject.
 */
package com.adventnet.sym.server.mdm.util;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtil {

    public static JSONObject mapToJSON(Map map) {
        return new JSONObject(map);
    }
}
