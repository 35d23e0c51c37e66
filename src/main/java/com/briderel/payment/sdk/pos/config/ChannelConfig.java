/*
 * Reads one channel's configuration JSON into its scalar settings, header mappings, environments,
 * global config, a map from each unified API name to its ApiConfig, and the response and value
 * mappings. validate rejects a config that lacks a channel name or any object-valued API entry.
 * getResponseMapping(api) merges the channel-wide mapping with that API's own mapping into a new
 * object on each call. getInterfaceName reads interfaceName from the raw apis JSON rather than
 * from ApiConfig.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 渠道配置对象。
 *
 * 由 ConfigLoader 从单个渠道的配置 JSON 构建，主要字段：
 * channelName、port、paramType、headers、globalHeaders、environments、
 * config（全局配置：timeouts、amountUnit、signConfig）、apis、responseMapping、valueMapping。
 */
public class ChannelConfig {

    private final String channelName;
    private final String port;
    private final String paramType;
    private final JSONObject headers;
    private final List<ParamMapping> globalHeaders;
    private final JSONObject environments;
    private final GlobalConfig config;
    private final JSONObject apis;
    private final Map<String, ApiConfig> apiConfigs = new HashMap<>();
    private final JSONObject responseMapping;
    private final JSONObject valueMapping;

    /**
     * 构造函数
     *
     * @param configJson 渠道配置 JSON
     */
    public ChannelConfig(JSONObject configJson) {
        // channelName and port fall back to null when missing, which lets validate detect an
        // absent name. paramType defaults to json.
        this.channelName = configJson.optString("channelName", null);
        this.port = configJson.optString("port", null);
        this.paramType = configJson.optString("paramType", "json");
        this.headers = configJson.optJSONObject("headers");
        this.globalHeaders = toMappings(configJson.optJSONArray("globalHeaders"));
        this.environments = configJson.optJSONObject("environments");
        // GlobalConfig receives null when the config section is absent.
        this.config = new GlobalConfig(configJson.optJSONObject("config"));
        // A missing apis object becomes an empty one, so the loop below and every later lookup can
        // skip null checks.
        this.apis = configJson.optJSONObject("apis") != null ? configJson.optJSONObject("apis") : new JSONObject();
        for (String unifiedApi : apis.keySet()) {
            JSONObject apiJson = apis.optJSONObject(unifiedApi);
            // Entries whose value is not an object are skipped. They therefore never count toward
            // validate's non-empty check, and getApiConfig returns null for them.
            if (apiJson != null) {
                apiConfigs.put(unifiedApi, new ApiConfig(apiJson));
            }
        }
        this.responseMapping = configJson.optJSONObject("responseMapping");
        this.valueMapping = configJson.optJSONObject("valueMapping");
    }

    /**
     * 将映射规则数组转换为 ParamMapping 列表（非对象元素跳过）
     */
    static List<ParamMapping> toMappings(JSONArray array) {
        // Always returns a new list, which is empty for a null array.
        List<ParamMapping> mappings = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject mappingJson = array.optJSONObject(i);
                if (mappingJson != null) {
                    mappings.add(new ParamMapping(mappingJson));
                }
            }
        }
        return mappings;
    }

    /**
     * 校验配置是否可用
     *
     * @throws IllegalArgumentException 缺少渠道名称或未配置任何API时
     */
    public void validate() {
        // A name made only of whitespace also fails.
        if (channelName == null || channelName.trim().isEmpty()) {
            throw new IllegalArgumentException("配置校验失败: 缺少渠道名称 channelName");
        }
        // An apis object whose entries are all non-objects fails here too, because those entries
        // were skipped during construction.
        if (apiConfigs.isEmpty()) {
            throw new IllegalArgumentException("配置校验失败: 渠道 " + channelName + " 未配置任何API (apis)");
        }
    }

    public String getChannelName() {
        return channelName;
    }

    public String getPort() {
        return port;
    }

    public String getParamType() {
        return paramType;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public List<ParamMapping> getGlobalHeaders() {
        return globalHeaders;
    }

    /**
     * 根据环境名称获取 baseUrl（environments 中未配置时返回 null）
     */
    public String getBaseUrlByEnvironment(String env) {
        // Returns null both when environments is absent and when it has no key for env.
        return environments != null ? environments.optString(env, null) : null;
    }

    public ApiConfig getApiConfig(String unifiedApi) {
        return apiConfigs.get(unifiedApi);
    }

    /**
     * 获取统一API对应的渠道接口名（apis 中该API的 interfaceName）
     */
    public String getInterfaceName(String unifiedApi) {
        JSONObject apiJson = apis.optJSONObject(unifiedApi);
        return apiJson != null ? apiJson.optString("interfaceName", null) : null;
    }

    public GlobalConfig getConfig() {
        return config;
    }

    /**
     * 渠道级响应映射（渠道字段 -> 统一字段）
     */
    public JSONObject getResponseMapping() {
        return responseMapping;
    }

    /**
     * 某个统一API的响应映射：渠道级映射加上该API自己的 responseMapping（同名时API级优先）
     */
    public JSONObject getResponseMapping(String unifiedApi) {
        // Channel-level keys are copied first and API-level keys overwrite them. For example,
        // channel {rc: code, m: msg} merged with API {m: data.note} gives {rc: code, m:
        // data.note}. Adding or removing keys in the result does not change the stored mappings.
        JSONObject merged = new JSONObject();
        if (responseMapping != null) {
            for (String key : responseMapping.keySet()) {
                merged.put(key, responseMapping.get(key));
            }
        }
        JSONObject apiJson = apis.optJSONObject(unifiedApi);
        JSONObject apiMapping = apiJson != null ? apiJson.optJSONObject("responseMapping") : null;
        if (apiMapping != null) {
            for (String key : apiMapping.keySet()) {
                merged.put(key, apiMapping.get(key));
            }
        }
        return merged;
    }

    public JSONObject getValueMapping() {
        return valueMapping;
    }
}
