/*
 * Sends one request over HttpURLConnection and returns the response parsed as JSON. The
 * four-argument interface method passes nulls to the extended form. The extended form first works
 * out timeouts: request overrides, then the timeout config, then 3000/10000 ms defaults. It
 * applies the channel's static headers and, when a unified API name is given, adds headers from
 * HeaderMapper, an interfacename from channel config and a signature moved out of the body. It
 * writes the body as form data or JSON in UTF-8, then reads the input or error stream, throwing
 * for non-2xx, empty or non-JSON replies. requestParams is changed in place.
 */
package com.briderel.payment.sdk.pos.communication;

import com.briderel.payment.sdk.pos.config.ApiConfig;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.GlobalConfig;
import com.briderel.payment.sdk.pos.config.SignConfig;
import com.briderel.payment.sdk.pos.config.TimeoutConfig;
import com.briderel.payment.sdk.pos.mapper.HeaderMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP通信客户端实现
 * 基于HttpURLConnection的简单实现
 */
public class HttpCommunicationClient implements CommunicationClient {

    private static final Logger logger = Logger.getLogger(HttpCommunicationClient.class.getName());

    @Override
    public JSONObject sendRequest(String url, JSONObject requestParams,
                                 ChannelConfig channelConfig, String httpMethod) throws Exception {
        // With these nulls there is no header mapping and no signature handling, and timeouts come
        // only from the GlobalConfig of channelConfig.
        return sendRequest(url, requestParams, channelConfig, httpMethod,
                         null, null, null, null);
    }
    
    /**
     * 发送HTTP请求到POS接口地址（扩展方法，支持统一API和Header映射）
     * 
     * @param url 请求地址
     * @param requestParams 请求参数（JSON对象，作为请求体发送）
     * @param channelConfig 渠道配置
     * @param httpMethod HTTP方法
     * @param unifiedApi 统一API名称（用于Header映射，可为null）
     * @param apiConfig API配置（用于获取Header映射模板，可为null）
     * @param globalConfig 总配置（用于获取超时和签名配置，可为null）
     * @param originalRequestParams 原始请求参数（用于Header映射和超时解析，可为null）
     * @return 响应数据（JSON对象）
     * @throws Exception 如果请求失败
     */
    public JSONObject sendRequest(String url, 
                                 JSONObject requestParams,
                                 ChannelConfig channelConfig,
                                 String httpMethod,
                                 String unifiedApi,
                                 ApiConfig apiConfig,
                                 GlobalConfig globalConfig,
                                 JSONObject originalRequestParams) throws Exception {
        // The class has no instance fields. Each call opens its own connection and disconnects it
        // in the finally block after the response is read.
        URL requestUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        // A null or empty method falls back to POST. setDoOutput is set for every method, and a
        // body is written below in every case.
        String method = httpMethod != null && !httpMethod.isEmpty() ? httpMethod : "POST";
        conn.setRequestMethod(method);
        conn.setDoOutput(true);
        
        // 从配置中获取超时时间，如果没有配置则使用默认值
        // 优先使用请求参数中的 _connectTimeout/_readTimeout
        int connectTimeout = 3000; // 默认3秒
        int readTimeout = 10000;   // 默认10秒

        // Falls back to the channel's own GlobalConfig. channelConfig must not be null, because it
        // is dereferenced here and again for the headers.
        if (globalConfig == null) {
            globalConfig = channelConfig.getConfig();
        }
        
        if (globalConfig != null && globalConfig.getTimeouts() != null) {
            // Example: a request with {"_connectTimeout": 5000} and a configured connect timeout
            // of 2000 gets 5000. Without the key it gets 2000.
            connectTimeout = resolveConnectTimeoutFromRequest(originalRequestParams, globalConfig.getTimeouts().getConnectTimeout());
            readTimeout = resolveReadTimeoutFromRequest(originalRequestParams, unifiedApi, globalConfig.getTimeouts());
        } else if (originalRequestParams != null) {
            // 仅从请求参数解析超时（兼容未配置 globalConfig 的场景）
            connectTimeout = resolveConnectTimeoutFromRequest(originalRequestParams, 3000);
            // With no timeout config, the read timeout comes from _readTimeout or else the 10000
            // default.
            readTimeout = resolveReadTimeoutFromRequest(originalRequestParams, unifiedApi, null);
        }
        
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        logger.log(Level.FINE, "设置超时时间: connectTimeout=" + connectTimeout + "ms, readTimeout=" + readTimeout + "ms");

        // 从渠道配置添加静态请求头（跳过 comment）
        JSONObject headers = channelConfig.getHeaders();
        String contentType = null;
        if (headers != null) {
            // Static headers are set first. setRequestProperty replaces an existing value, so a
            // mapped header with the same name set later overrides the static one.
            for (String key : headers.keySet()) {
                if ("comment".equals(key)) {
                    continue;
                }
                String value = headers.optString(key);
                conn.setRequestProperty(key, value);
                // 检查是否为Content-Type
                if ("content-type".equalsIgnoreCase(key)) {
                    contentType = value;
                }
            }
        }

        // 如果提供了统一API，使用Header映射
        Map<String, String> mappedHeaders = new HashMap<>();
        if (unifiedApi != null && !unifiedApi.isEmpty()) {
            // 使用原始请求参数，如果没有则使用当前请求参数
            JSONObject paramsForHeaderMapping = originalRequestParams != null ? originalRequestParams : requestParams;
            // 处理Header映射
            mappedHeaders = HeaderMapper.mapHeaders(unifiedApi, paramsForHeaderMapping, apiConfig, channelConfig, globalConfig);
            
            // 如果 header 映射中没有 interfacename，则从配置文件中根据统一API名称获取
            if (!mappedHeaders.containsKey("interfacename")) {
                // A value for interfacename from the header mapping takes precedence, and this
                // config lookup fills it only when the mapping left it out.
                String interfaceNameFromConfig = channelConfig.getInterfaceName(unifiedApi);
                if (interfaceNameFromConfig != null && !interfaceNameFromConfig.isEmpty()) {
                    mappedHeaders.put("interfacename", interfaceNameFromConfig);
                    logger.log(Level.FINE, "设置动态header: interfacename = " + interfaceNameFromConfig + " (来自统一API: " + unifiedApi + ")");
                }
            }
            
            // 处理header中的签名
            SignConfig signConfig = 
                globalConfig != null ? globalConfig.getSignConfig() : null;
            // The signature is looked up in the body under "_header_signature_" plus the label.
            // For example, the label "sign" reads key "_header_signature_sign".
            if (signConfig != null && signConfig.isSignatureInHeader()) {
                String signLabel = signConfig.getSignLabel();
                if (signLabel != null && !signLabel.isEmpty()) {
                    // 从请求参数中查找签名（临时存储）
                    String signatureKey = "_header_signature_" + signLabel;
                    if (requestParams.has(signatureKey)) {
                        String signature = requestParams.getString(signatureKey);
                        mappedHeaders.put(signLabel, signature);
                        // 移除签名字段，不放入body
                        requestParams.remove(signatureKey);
                        logger.log(Level.INFO, "签名已设置到Header: " + signLabel + " = " + signature);
                    }
                }
            }
            
            // 确保内部 api 参数不进入请求体
            requestParams.remove("api");
        }
        // 设置Header映射的请求头
        for (Map.Entry<String, String> entry : mappedHeaders.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
            logger.log(Level.FINE, "设置映射Header: " + entry.getKey() + " = " + entry.getValue());
        }

        // 根据Content-Type格式化请求体
        String requestBody;
        // The check uses contains, so "application/x-www-form-urlencoded; charset=UTF-8" also
        // selects form encoding.
        if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            // 使用application/x-www-form-urlencoded格式
            requestBody = buildFormUrlEncodedBody(requestParams);
        } else {
            // 默认使用JSON格式
            requestBody = requestParams.toString();
        }
        
        logger.log(Level.FINE, "请求体格式: " + (contentType != null ? contentType : "默认JSON"));
        // The full body, including any parameters, is logged at FINE.
        logger.log(Level.FINE, "请求体内容: " + requestBody);

        // 发送请求
        try (OutputStream os = conn.getOutputStream()) {
            // The body is always encoded as UTF-8, whatever charset the Content-Type names.
            byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // 获取响应码
        int responseCode = conn.getResponseCode();
        logger.log(Level.FINE, "HTTP响应码: " + responseCode);

        // 读取响应
        BufferedReader br = null;
        String line;
        StringBuilder response = null;
        String responseContent = null;
        
        try {
            // 根据状态码选择输入流
            if (responseCode >= 200 && responseCode < 300) {
                // 成功响应，使用输入流
                br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            } else {
                // 错误响应，优先使用错误流，如果不存在则尝试使用输入流
                InputStream errorStream = conn.getErrorStream();
                // getErrorStream can return null, for example when there is no error body. The
                // fallback getInputStream normally throws for an error status, and that is turned
                // into a generic exception without the body.
                if (errorStream == null) {
                    // 某些情况下，错误响应可能也在输入流中
                    try {
                        errorStream = conn.getInputStream();
                    } catch (Exception e) {
                        // 如果两个流都获取不到，抛出异常
                        throw new Exception("HTTP错误 " + responseCode + ": 无法获取响应流");
                    }
                }
                br = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
            }
            
            response = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined into one line before
                // it is logged and parsed.
                response.append(line);
            }
            responseContent = response.toString();
            logger.log(Level.FINE, "HTTP响应内容: " + responseContent);
            
            // 检查HTTP响应码
            if (responseCode < 200 || responseCode >= 300) {
                logger.log(Level.WARNING, "HTTP错误状态码: " + responseCode + ", 响应内容: " + responseContent);
                // The body is read before this check, so the exception message carries the
                // server's error text.
                throw new Exception("HTTP错误 " + responseCode + ": " + responseContent);
            }
            
            // 检查响应内容是否为空
            if (responseContent == null || responseContent.trim().isEmpty()) {
                // A 2xx reply with an empty or blank body is treated as a failure rather than as
                // an empty JSON object.
                logger.log(Level.WARNING, "响应为空");
                throw new Exception("POS设备返回了空响应");
            }
            
            // 尝试解析JSON
            try {
                return new JSONObject(responseContent);
            } catch (JSONException e) {
                logger.log(Level.WARNING, "响应不是有效的JSON格式: " + responseContent);
                // The JSONException is kept as the cause, and the raw text is kept in the message.
                throw new Exception("POS设备返回了无效的响应格式: " + responseContent, e);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "关闭响应流失败", e);
                }
            }
            // Runs on both success and failure once reading has started, after the reader is
            // closed.
            conn.disconnect();
        }
    }
    
    /**
     * 构建application/x-www-form-urlencoded格式的请求体
     * 
     * @param params JSON参数对象
     * @return URL编码格式的字符串
     */
    private String buildFormUrlEncodedBody(JSONObject params) {
        StringBuilder formData = new StringBuilder();
        boolean first = true;
        
        // Pairs follow the JSONObject's key set order, not the order the keys were put. Example:
        // {"a":1,"b":"x y"} gives "a=1&b=x+y", since URLEncoder writes a space as '+'.
        for (String key : params.keySet()) {
            if (!first) {
                formData.append("&");
            }
            first = false;
            
            // Nested objects and arrays are sent as their JSON text, URL-encoded. JSONObject.NULL
            // becomes "null".
            Object value = params.opt(key);
            if (value == null) {
                continue;
            }
            
            // 转换为字符串（处理嵌套对象、数组等）
            String valueStr = value.toString();
            
            // URL编码
            try {
                formData.append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()));
                formData.append("=");
                formData.append(URLEncoder.encode(valueStr, StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                logger.log(Level.WARNING, "URL编码失败: " + key + "=" + valueStr, e);
                // 如果编码失败，使用原始值
                formData.append(key).append("=").append(valueStr);
            }
        }
        
        return formData.toString();
    }

    /**
     * 从请求参数中解析 connect 超时（毫秒）。
     *
     * @param requestParams     请求参数（可能包含 _connectTimeout，单位：毫秒）
     * @param defaultMs         默认连接超时（毫秒）
     * @return 解析后的非负连接超时（毫秒），未传或无效则返回 defaultMs
     */
    private static int resolveConnectTimeoutFromRequest(JSONObject requestParams, int defaultMs) {
        // An absent key, or absent parameters, uses the caller's default. That default is the
        // configured connect timeout or 3000.
        if (requestParams == null || !requestParams.has("_connectTimeout")) {
            return defaultMs;
        }
        // optInt reads numbers and numeric strings, so "5000" gives 5000. Text it cannot read goes
        // through parseInt, and anything still negative or non-numeric returns the default. A
        // value of 0 is kept and means no timeout in HttpURLConnection.
        int val = requestParams.optInt("_connectTimeout", -1);
        if (val < 0 && requestParams.opt("_connectTimeout") != null) {
            try {
                val = Integer.parseInt(requestParams.optString("_connectTimeout", "-1"));
            } catch (NumberFormatException e) {
                val = -1;
            }
        }
        if (val < 0) {
            return defaultMs;
        }
        return val;
    }

    /**
     * 从请求参数中解析 read 超时（毫秒），未传或无效时使用配置中的读取超时，均无则为 10000。
     */
    private static int resolveReadTimeoutFromRequest(JSONObject requestParams, String unifiedApi,
                                                     TimeoutConfig timeoutConfig) {
        // 如果请求参数中明确指定了 _readTimeout，优先使用请求参数中的值
        if (requestParams != null && requestParams.has("_readTimeout")) {
            // Same parsing as the connect timeout. A negative or unreadable _readTimeout falls
            // through to the config instead of being used.
            int val = requestParams.optInt("_readTimeout", -1);
            if (val < 0 && requestParams.opt("_readTimeout") != null) {
                try {
                    val = Integer.parseInt(requestParams.optString("_readTimeout", "-1"));
                } catch (NumberFormatException e) {
                    val = -1;
                }
            }
            if (val >= 0) {
                return val;
            }
        }
        // 如果请求参数中没有配置，则使用配置中的（按统一API动态计算的）读取超时
        if (timeoutConfig != null) {
            // The per-API dynamic read timeout is used only when both the API name and the
            // parameters are present. Otherwise the plain configured read timeout applies.
            return unifiedApi != null && requestParams != null
                    ? timeoutConfig.getDynamicReadTimeout(unifiedApi, requestParams) : timeoutConfig.getReadTimeout();
        }
        // The 10000 ms default is used only when there is neither a usable _readTimeout nor a
        // timeout config.
        return 10000;
    }
}
