/*
 * Holds one output format read from JSON. Type defaults to plain, length to 0 and pattern to null,
 * both for a null object and for a missing key.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

/**
 * 输出格式配置对象。
 */
public class OutputFormatConfig {

    /**
     * 类型，默认 plain（原样）
     */
    private String type;

    /**
     * 长度，默认 0
     */
    private int length;

    /**
     * 格式化模式
     */
    private String pattern;

    /**
     * 构造函数
     *
     * @param formatJson 输出格式配置 JSON
     */
    public OutputFormatConfig(JSONObject formatJson) {
        if (formatJson == null) {
            this.type = "plain";
            this.length = 0;
            this.pattern = null;
        } else {
            this.type = formatJson.optString("type", "plain");
            // optInt also falls back to 0 when the value cannot be read as a number, such as the
            // string "abc".
            this.length = formatJson.optInt("length", 0);
            this.pattern = formatJson.optString("pattern", null);
        }
    }

    // Getter 方法

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public String getPattern() {
        return pattern;
    }
}
