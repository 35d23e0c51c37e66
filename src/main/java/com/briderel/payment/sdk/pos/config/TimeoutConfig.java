/*
 * Holds HTTP timeouts in milliseconds read from JSON, defaulting to 3000 for connect and 10000 for
 * read, plus an optional dynamicTimeouts object. getDynamicReadTimeout walks
 * dynamicTimeouts.conditions in order. It returns the readTimeout of the first entry whose
 * optional api equals the given API and whose condition field in the request parameters matches
 * the configured value. When nothing matches, the plain read timeout is used. Values are matched
 * as trimmed strings first, then as integers.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeoutConfig {
    private static final Logger logger = Logger.getLogger(TimeoutConfig.class.getName());
    
    private int connectTimeout;
    private int readTimeout;
    private JSONObject dynamicTimeouts;
    
    public TimeoutConfig(JSONObject timeoutsJson) {
        if (timeoutsJson == null) {
            this.connectTimeout = 3000;
            this.readTimeout = 10000;
            this.dynamicTimeouts = null;
        } else {
            this.connectTimeout = timeoutsJson.optInt("connectTimeout", 3000);
            this.readTimeout = timeoutsJson.optInt("readTimeout", 10000);
            // Null when absent or not an object, which turns dynamic lookup off entirely.
            this.dynamicTimeouts = timeoutsJson.optJSONObject("dynamicTimeouts");
        }
    }
    
    public int getConnectTimeout() { return connectTimeout; }
    public int getReadTimeout() { return readTimeout; }
    
    /**
     * 根据请求参数动态计算读取超时时间
     * @param unifiedApi 统一API（可选，用于匹配）
     * @param requestParams 请求参数（用于匹配动态超时条件）
     * @return 读取超时时间
     */
    public int getDynamicReadTimeout(String unifiedApi, JSONObject requestParams) {
        if (dynamicTimeouts == null || requestParams == null) {
            return readTimeout;
        }
        
        try {
            JSONArray conditions = dynamicTimeouts.optJSONArray("conditions");
            if (conditions == null || conditions.length() == 0) {
                return readTimeout;
            }
            
            // 遍历条件列表，按顺序匹配
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject conditionConfig = conditions.optJSONObject(i);
                if (conditionConfig == null) {
                    continue;
                }
                
                // 检查api匹配（如果配置了api字段）
                String configApi = conditionConfig.optString("api");
                if (configApi != null && !configApi.isEmpty()) {
                    // 如果配置了api，必须匹配
                    if (unifiedApi == null || unifiedApi.isEmpty() || !unifiedApi.equals(configApi)) {
                        continue;
                    }
                }
                
                // 检查条件匹配
                JSONObject condition = conditionConfig.optJSONObject("condition");
                // Entries without a condition object or with an empty field never match, even when
                // the api matched.
                if (condition != null) {
                    String field = condition.optString("field");
                    // A missing value reads as "", which matches only a request value that is
                    // blank after trimming.
                    String value = condition.optString("value");
                    
                    if (field != null && !field.isEmpty() && value != null) {
                        // 获取请求参数中的字段值
                        Object requestValue = requestParams.opt(field);
                        
                        // 比较字段值（支持字符串比较和整数比较）
                        if (requestValue != null && conditionValueMatches(value, requestValue)) {
                            // 条件匹配，返回该条件的 readTimeout
                            int dynamicTimeout = conditionConfig.optInt("readTimeout", readTimeout);
                            logger.log(Level.INFO, "动态超时匹配成功: api=" + unifiedApi + ", " + field + "=" + value + ", readTimeout=" + dynamicTimeout);
                            return dynamicTimeout;
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            // Any exception while walking the list falls back to the base read timeout.
            logger.log(Level.WARNING, "动态超时配置解析失败，使用默认超时时间", e);
        }
        
        // 所有条件都不匹配，返回默认超时时间
        return readTimeout;
    }
    
    /**
     * 比较配置值与请求值是否匹配
     */
    private static boolean conditionValueMatches(String configValue, Object requestValue) {
        if (configValue == null || requestValue == null) {
            return false;
        }
        
        // 转换为字符串进行比较
        String configStr = configValue.trim();
        String requestStr = String.valueOf(requestValue).trim();
        
        // 精确匹配
        if (configStr.equals(requestStr)) {
            return true;
        }
        
        // 整数匹配
        try {
            // Decimals such as "2.0", or values outside int range, throw here and count as no
            // match.
            int configInt = Integer.parseInt(configStr);
            int requestInt = Integer.parseInt(requestStr);
            if (configInt == requestInt) {
                return true;
            }
        } catch (NumberFormatException e) {
            // 不是整数，视为不匹配
        }
        
        return false;
    }
}
