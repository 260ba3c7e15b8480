/*
 * Renders the result map straight to JSON with json-simple, leaving the time keys unformatted.
 */
package com.brisavio.stats.result;

import java.util.Map;

import org.json.simple.JSONObject;

public class JSONTypeStrategy implements ResultTypeStrategy {
    @Override
    public String processResult(Map<Long, Map<String, String>> result) {
        return JSONObject.toJSONString(result);
    }
}
