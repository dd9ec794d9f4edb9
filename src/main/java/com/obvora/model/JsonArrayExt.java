/*
 * A JSONArray subclass that adds nothing and behaves exactly like JSONArray.
 */
package com.obvora.model;

import org.json.JSONArray;

public class JsonArrayExt extends JSONArray {
}
