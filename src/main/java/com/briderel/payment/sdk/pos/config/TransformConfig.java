/*
 * Holds one transform step from JSON: a type name that defaults to "" and a config object that is
 * never null, being an empty object when the key is absent or not an object.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

public class TransformConfig {
    private String type;           // 转换类型
    private JSONObject config;     // 转换配置（根据type不同而不同）
    
    public TransformConfig(JSONObject transformJson) {
        this.type = transformJson.optString("type", "");
        this.config = transformJson.optJSONObject("config");
        if (this.config == null) {
            this.config = new JSONObject();
        }
    }
    
    public String getType() { return type; }
    public JSONObject getConfig() { return config; }
}
