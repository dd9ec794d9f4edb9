/*
 * A JSONArray subtype that adds no fields or methods of its own.
 */
package com.obvora.model;

import org.json.JSONArray;

public class ItemArray extends JSONArray {
}
