/*
 * Builds the HTTP header map for one request by passing header mapping rules through the same
 * parameter mapping used for request bodies. Channel-wide rules from globalHeaders run first, then
 * the API's requestHeaders. Each set is wrapped in a temporary ApiConfig whose requestParams are
 * those rules, and RequestParamMapper.mapParams computes their values from the unified request
 * JSON. Both passes write into one HashMap, so an API header with the same key replaces the
 * channel one. Channel headers with blank values are dropped, while API headers keep any non-null
 * value, including an empty string.
 */
package com.briderel.payment.sdk.pos.mapper;

import com.briderel.payment.sdk.pos.config.ApiConfig;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.GlobalConfig;
import com.briderel.payment.sdk.pos.config.ParamMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP Header映射器
 * <p>
 * 处理HTTP请求的Header映射
 * 支持全局Header（通道配置globalHeaders）和接口特定Header（接口配置requestHeaders）的映射
 * </p>
 * 
 * <p><b>工作流程：</b></p>
 * <ol>
 *   <li>全局Header：将globalHeaders中每项的from、to、value构建为临时接口配置，
 *       通过RequestParamMapper.mapParams计算值；值为空的Header会被跳过</li>
 *   <li>接口特定Header：同样方式处理requestHeaders，非null值写入Header</li>
 * </ol>
 * 
 * <p><b>Header优先级：</b></p>
 * <pre>
 * // 先处理globalHeaders，再处理requestHeaders
 * // 同名时接口特定Header覆盖全局Header
 * </pre>
 * 
 * @see com.briderel.payment.sdk.pos.mapper.RequestParamMapper 参数映射器
 * @see com.briderel.payment.sdk.pos.config.ChannelConfig 通道配置类
 * @see com.briderel.payment.sdk.pos.config.ApiConfig 接口配置类
 */
public class HeaderMapper {
    
    private static final Logger logger = Logger.getLogger(HeaderMapper.class.getName());
    
    /**
     * 映射HTTP Header
     * <p>
     * 处理全局Header和接口特定Header的映射
     * </p>
     * 
     * @param unifiedApi 统一API名称
     * @param requestJson 统一请求参数（用于Header映射）
     * @param apiConfig 接口配置
     * @param channelConfig 通道配置（用于globalHeaders）
     * @param globalConfig 全局配置（传给参数映射）
     * @return Header Map
     */
    public static Map<String, String> mapHeaders(
            String unifiedApi, 
            JSONObject requestJson,
            ApiConfig apiConfig, 
            ChannelConfig channelConfig, 
            GlobalConfig globalConfig) {
        
        // Both passes write into this one map, and put overwrites, so the second pass wins on a
        // shared key. As a HashMap it keeps no header order.
        Map<String, String> headers = new HashMap<>();
        
        // debug: 检查channelConfig
        logger.log(Level.INFO, "HeaderMapper.mapHeaders 开始，channelConfig=" + (channelConfig != null ? channelConfig.getChannelName() : "null"));
        if (channelConfig != null) {
            List<ParamMapping> globalHeaders = channelConfig.getGlobalHeaders();
            logger.log(Level.INFO, "globalHeaders=" + (globalHeaders != null ? (globalHeaders.isEmpty() ? "空列表" : "数量: " + globalHeaders.size()) : "null"));
        }
        
        // 1. 处理全局Header映射（如果配置）
        if (channelConfig != null && channelConfig.getGlobalHeaders() != null 
                && !channelConfig.getGlobalHeaders().isEmpty()) {
            
            logger.log(Level.INFO, "处理全局Header，数量: " + channelConfig.getGlobalHeaders().size());
            // debug: 检查请求参数中是否有需要映射的字段
            logger.log(Level.INFO, "请求参数中包含的字段: " + (requestJson != null ? requestJson.keySet().toString() : "null"));
            
            // 构建临时ApiConfig用于全局Header映射
            JSONObject tempApiConfigJson = new JSONObject();
            tempApiConfigJson.put("method", "POST");
            tempApiConfigJson.put("api", "");
            
            JSONArray headersArray = new JSONArray();
            for (ParamMapping mapping : channelConfig.getGlobalHeaders()) {
                JSONObject mappingJson = new JSONObject();
                mappingJson.put("from", mapping.getFrom());
                mappingJson.put("to", mapping.getTo());
                // The value key is only written when the rule has one, so a rule without a default
                // reaches mapParams with just from and to.
                if (mapping.getValue() != null) {
                    mappingJson.put("value", mapping.getValue());
                }
                headersArray.put(mappingJson);
                logger.log(Level.INFO, "全局Header映射: " + mapping.getFrom() + " -> " + mapping.getTo() + 
                    (mapping.getValue() != null ? ", 默认值: " + mapping.getValue() : ""));
            }
            tempApiConfigJson.put("requestParams", headersArray);
            
            // mapParams sees only these header rules, not the API's body parameters. Each key in
            // its result is used directly as a header name below.
            ApiConfig tempApiConfig = new ApiConfig(tempApiConfigJson);
            
            // 复用参数映射逻辑计算Header值
            JSONObject globalHeadersResult = RequestParamMapper.mapParams(
                unifiedApi, requestJson, tempApiConfig, globalConfig);
            
            // debug: 输出映射结果
            logger.log(Level.INFO, "全局Header映射结果: " + globalHeadersResult.toString());
            
            // 添加到Header Map
            for (String key : globalHeadersResult.keySet()) {
                Object value = globalHeadersResult.opt(key);
                // A value that is blank after trimming, such as "   ", leaves the header out
                // instead of sending it empty. A kept value is stored untrimmed, so " abc " goes
                // out as " abc ".
                if (value != null && !String.valueOf(value).trim().isEmpty()) {
                    headers.put(key, String.valueOf(value));
                    logger.log(Level.INFO, "设置全局Header: " + key + " = " + value);
                } else {
                    logger.log(Level.WARNING, "全局Header字段值为空，跳过: " + key);
                }
            }
        }
        
        // 2. 处理接口特定Header映射（如果配置）
        if (apiConfig != null && apiConfig.getRequestHeaders() != null 
                && !apiConfig.getRequestHeaders().isEmpty()) {
            
            logger.log(Level.INFO, "处理接口特定Header，统一API: " + unifiedApi + ", Header数量: " + apiConfig.getRequestHeaders().size());
            // debug: 检查请求参数中是否有需要映射的字段
            logger.log(Level.INFO, "请求参数中包含的字段: " + (requestJson != null ? requestJson.keySet().toString() : "null"));
            if (requestJson != null && requestJson.has("paymentType")) {
                logger.log(Level.INFO, "请求参数中的paymentType值: " + requestJson.optString("paymentType"));
            }
            
            // 构建临时ApiConfig用于接口Header映射
            JSONObject tempApiConfigJson = new JSONObject();
            tempApiConfigJson.put("method", "POST");
            tempApiConfigJson.put("api", "");
            
            JSONArray headersArray = new JSONArray();
            // These rules get the same conversion as the channel rules above. isCondition is only
            // logged and is not copied into the mapping JSON, so mapParams receives only from, to
            // and value.
            for (ParamMapping mapping : apiConfig.getRequestHeaders()) {
                // 将ParamMapping转换为JSONObject格式
                JSONObject mappingJson = new JSONObject();
                mappingJson.put("from", mapping.getFrom());
                mappingJson.put("to", mapping.getTo());
                if (mapping.getValue() != null) {
                    mappingJson.put("value", mapping.getValue());
                }
                headersArray.put(mappingJson);
                // debug: 输出配置详情
                logger.log(Level.INFO, "接口Header映射配置: from=" + mapping.getFrom() + ", to=" + mapping.getTo() + 
                    ", value=" + mapping.getValue() + ", isCondition=" + mapping.isCondition());
            }
            tempApiConfigJson.put("requestParams", headersArray);
            
            ApiConfig tempApiConfig = new ApiConfig(tempApiConfigJson);
            
            // 复用参数映射逻辑计算Header值
            JSONObject apiHeadersResult = RequestParamMapper.mapParams(
                unifiedApi, requestJson, tempApiConfig, globalConfig);
            
            // debug: 输出映射结果
            logger.log(Level.INFO, "接口Header映射结果: " + apiHeadersResult.toString());
            
            // 合并到Header Map（接口特定会覆盖全局，因为后处理）
            for (String key : apiHeadersResult.keySet()) {
                Object value = apiHeadersResult.opt(key);
                // There is no blank check here, unlike the channel pass. If the channel pass set
                // X-Sign to "abc" and this pass maps X-Sign to "", the final header is "", not
                // "abc".
                if (value != null) {
                    headers.put(key, String.valueOf(value));
                    logger.log(Level.INFO, "设置接口Header: " + key + " = " + value + " (覆盖全局Header)");
                }
            }
        }
        
        // Returns an empty map, never null, when neither config has header rules.
        return headers;
    }
}
