/*
 * Parses one entry of a channel's apis object into the channel-side path, the HTTP method, and the
 * mapping lists for request parameters and request headers. channelParameterJson is kept as raw
 * JSON.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单个统一API的配置：渠道接口地址、HTTP方法、请求参数映射、请求头映射和 channelParameterJson 映射。
 */
public class ApiConfig {

    private final String api;
    private final String method;
    private final List<ParamMapping> requestParams;
    private final List<ParamMapping> requestHeaders;
    private final JSONArray channelParameterJson;

    public ApiConfig(JSONObject apiJson) {
        // A missing api becomes the empty string and a missing method becomes POST.
        this.api = apiJson.optString("api", "");
        this.method = apiJson.optString("method", "POST");
        // toMappings returns an empty list for a missing array, so neither mapping list is ever
        // null.
        this.requestParams = ChannelConfig.toMappings(apiJson.optJSONArray("requestParams"));
        this.requestHeaders = ChannelConfig.toMappings(apiJson.optJSONArray("requestHeaders"));
        // Unlike the two mapping lists, this field is null when the key is absent.
        this.channelParameterJson = apiJson.optJSONArray("channelParameterJson");
    }

    public String getApi() { return api; }
    public String getMethod() { return method; }
    public List<ParamMapping> getRequestParams() { return requestParams; }
    public List<ParamMapping> getRequestHeaders() { return requestHeaders; }
    public JSONArray getChannelParameterJson() { return channelParameterJson; }
}
