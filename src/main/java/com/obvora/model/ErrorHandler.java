/*
 * Reads type and message from a server error object; null input returns at once.
 */
package com.obvora.model;

import org.json.JSONObject;

/**
 * 错误处理
 */
public class ErrorHandler {
    public void handle(JSONObject obj){
        if(obj == null){
            return;
        }

        obj.optString("type");
        obj.optString("message");
    }
}
