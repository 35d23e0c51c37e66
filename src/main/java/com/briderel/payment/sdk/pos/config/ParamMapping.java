/*
 * Holds one field-mapping rule read from JSON: a source key, a target key, an optional fixed value
 * and an optional transform. The constructor also works out, once, whether the source key is a
 * condition to match rather than a plain path to copy, and exposes that as isCondition.
 */
package com.briderel.payment.sdk.pos.config;

import org.json.JSONObject;

public class ParamMapping {
    private String from;           // 源字段，如 "api", "alipay.tradeNo"
    private String to;             // 目标字段，如 "apiAction", "outTradeNo"
    private String value;          // 固定值（可选）
    private TransformConfig transform;  // 转换配置（可选）
    private boolean isCondition;   // 是否是条件匹配（如 from="default", from="payResult.0"）
    
    public ParamMapping(JSONObject mappingJson) {
        this.from = mappingJson.optString("from", "");
        this.to = mappingJson.optString("to", "");
        // The null default keeps value null when the key is absent, which the condition check
        // treats the same as an empty value.
        this.value = mappingJson.optString("value", null);
        
        // 解析转换配置
        JSONObject transformJson = mappingJson.optJSONObject("transform");
        // transform stays null without a "transform" object, so callers must null-check
        // getTransform; value is set above and must stay before the condition check, which reads
        // it.
        if (transformJson != null) {
            this.transform = new TransformConfig(transformJson);
        }
        
        // 判断是否是条件匹配（依赖已解析的 value）
        this.isCondition = determineIsCondition(from);
    }
    
    /**
     * 判断是否是条件匹配
     * 情况1：from="default"
     * 情况2：from="payResult.0"（数字索引）
     * 情况3：from="payResult.valueA|valueB"（字段值或匹配）
     * 情况4：from 含 "." 且配置了非空 value
     */
    private boolean determineIsCondition(String from) {
        // An empty from, the default when the key is missing, is never a condition.
        if (from == null || from.isEmpty()) {
            return false;
        }
        
        // 情况1：from="default"
        if ("default".equals(from)) {
            return true;
        }
        
        if (from.contains(".")) {
            // Limit 2 splits only at the first dot, so "payResult.a.b" gives the payload "a.b"; a
            // trailing dot still yields two parts, the second empty.
            String[] parts = from.split("\\.", 2);
            if (parts.length == 2) {
                String payloadPath = parts[1];
                
                // 如果是数字索引（如 "0"），需要条件判断
                if (payloadPath.matches("^\\d+$")) {
                    return true;
                }
                
                // 如果包含管道符 |（如 "valueA|valueB"），需要条件判断
                if (payloadPath.contains("|")) {
                    return true;
                }
                
                // 如果有 value 字段，说明是条件匹配，需要条件判断
                if (value != null && !value.isEmpty()) {
                    return true;
                }
                
                // 其他情况（如 "payResult.xxx"）不视为条件匹配
                return false;
            }
        }
        
        return false;
    }
    
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public String getValue() { return value; }
    public TransformConfig getTransform() { return transform; }
    public boolean isCondition() { return isCondition; }
}
