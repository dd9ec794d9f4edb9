/*
 * Common shape for every message payload: each one can write itself out as a JSON data object.
 */
package com.obvora.model.z;

import org.json.JSONObject;

public interface Content {

    JSONObject toJson();
}
