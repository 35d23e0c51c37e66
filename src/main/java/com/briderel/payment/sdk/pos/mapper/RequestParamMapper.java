/*
 * Turns a caller's request JSON into a channel-specific parameter object, driven by an ApiConfig's
 * list of ParamMapping entries. mapParams first adds any missing requestNo/requestId, requestTime
 * and nonceStr directly to the caller's object. It then fills a fresh result in a fixed order:
 * conditional fixed values, then "default" fixed values, then field-to-field copies that may
 * overwrite both, then entries drawn from a nested channelParameterJson string. Each copied value
 * may pass through a per-mapping transform or, failing that, the global amount-unit conversion,
 * and then through the channel's value mapping. Null-valued keys are then stripped, and targets
 * left unset although their source was present are logged. All methods are static, and the only
 * shared state is the logger and one SecureRandom.
 */
package com.briderel.payment.sdk.pos.mapper;

import com.briderel.payment.sdk.pos.channel.Condition;
import com.briderel.payment.sdk.pos.channel.ConditionParser;
import com.briderel.payment.sdk.pos.config.AmountUnitConfig;
import com.briderel.payment.sdk.pos.config.ApiConfig;
import com.briderel.payment.sdk.pos.config.AutoApplyConfig;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.GlobalConfig;
import com.briderel.payment.sdk.pos.config.OutputFormatConfig;
import com.briderel.payment.sdk.pos.config.ParamMapping;
import com.briderel.payment.sdk.pos.config.TransformConfig;
import com.briderel.payment.sdk.pos.util.PathResolver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数映射器
 * 负责将用户请求参数映射到渠道参数格式
 */
public class RequestParamMapper {
    
    private static final Logger logger = Logger.getLogger(RequestParamMapper.class.getName());
    
    /**
     * One shared SecureRandom feeds both the random suffix of a generated requestNo and every
     * character of a generated nonceStr; SecureRandom can be used from several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * 判断字段是否是Header字段
     * 
     * @param fieldName 字段名
     * @return 如果是Header字段返回true，否则返回false
     */
    private static boolean isHeaderField(String fieldName) {
        // Guards toLowerCase against null; a null or empty name is never treated as a header
        // field.
        if (fieldName == null || fieldName.isEmpty()) {
            return false;
        }
        String lowerFieldName = fieldName.toLowerCase();
        // Matching is case-insensitive against eight fixed names, so "OrgNo" and "orgno" both
        // count, and a default mapping to either may overwrite a value already put there by a
        // condition mapping.
        return lowerFieldName.equals("interfacename") ||
               lowerFieldName.equals("businesstype") ||
               lowerFieldName.equals("orgno") ||
               lowerFieldName.equals("interfaceversion") ||
               lowerFieldName.equals("language") ||
               lowerFieldName.equals("orgcertid") ||
               lowerFieldName.equals("signmethod") ||
               lowerFieldName.equals("signature");
    }
    
    /**
     * 映射请求参数（不带channelConfig）
     * 
     * @param unifiedApi 统一API标识符
     * @param requestParams 用户请求参数（JSONObject）
     * @param apiConfig 映射配置
     * @param globalConfig 全局配置（可选，用于应用全局默认转换）
     * @return 映射后的渠道参数（JSONObject）
     */
    public static JSONObject mapParams(String unifiedApi, JSONObject requestParams, ApiConfig apiConfig, GlobalConfig globalConfig) {
        // Passing a null ChannelConfig switches off only the value-mapping step; every other stage
        // runs the same.
        return mapParams(unifiedApi, requestParams, apiConfig, globalConfig, null);
    }
    
    /**
     * 映射请求参数
     * 
     * @param unifiedApi 统一API标识符
     * @param requestParams 用户请求参数（JSONObject）
     * @param apiConfig 映射配置
     * @param globalConfig 全局配置（可选，用于应用全局默认转换）
     * @param channelConfig 渠道配置（可选，用于值映射）
     * @return 映射后的渠道参数（JSONObject）
     */
    public static JSONObject mapParams(String unifiedApi, JSONObject requestParams, ApiConfig apiConfig, GlobalConfig globalConfig, ChannelConfig channelConfig) {
        // The result is a new object, but autoGenerateBaseParams adds keys directly to the
        // caller's requestParams.
        JSONObject result = new JSONObject();
        
        // Returning before autoGenerateBaseParams means a missing config leaves the caller's
        // object untouched and yields an empty object.
        if (apiConfig == null || apiConfig.getRequestParams() == null) {
            logger.log(Level.WARNING, "API配置为空，返回空参数");
            return result;
        }
        
        // 0. 自动生成基础参数（requestNo、requestTime、nonceStr等）
        autoGenerateBaseParams(requestParams);
        
        // 1. 先处理条件映射和默认值映射
        List<ParamMapping> conditionMappings = new ArrayList<>();
        List<ParamMapping> defaultMappings = new ArrayList<>();
        
        // Only condition-flagged mappings are split here: a from of exactly "default" marks an
        // unconditional fallback, and any other from is parsed as a condition expression. Plain
        // mappings wait for the field pass.
        for (ParamMapping mapping : apiConfig.getRequestParams()) {
            if (mapping.isCondition()) {
                if ("default".equals(mapping.getFrom())) {
                    defaultMappings.add(mapping);
                } else {
                    conditionMappings.add(mapping);
                }
            }
        }
        
        // 处理条件映射
        for (ParamMapping mapping : conditionMappings) {
            try {
                Condition condition = ConditionParser.parse(mapping.getFrom());
                if (ConditionParser.matches(condition, requestParams)) {
                    String targetField = mapping.getTo();
                    String value = mapping.getValue();
                    
                    // An empty value string is still written here, unlike the field pass, which
                    // ignores empty configured values. When two condition mappings target the same
                    // field, the later one wins.
                    if (targetField != null && !targetField.isEmpty() && value != null) {
                        // 条件匹配时直接设置/覆盖
                        if (targetField.contains(".") || targetField.contains("[")) {
                            // A dot or bracket in the target routes through PathResolver so nested
                            // objects or array slots can be addressed; any other name is a
                            // top-level key.
                            PathResolver.setValue(result, targetField, value);
                        } else {
                            result.put(targetField, value);
                        }
                        logger.log(Level.INFO, "条件映射匹配: " + mapping.getFrom() + " -> " + targetField + " = " + value);
                    }
                } else {
                    logger.log(Level.FINE, "条件映射不匹配: " + mapping.getFrom());
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "条件映射处理失败: " + mapping.getFrom(), e);
            }
        }
        
        // 处理默认值映射（header字段的默认值可以覆盖已设置的值）
        for (ParamMapping mapping : defaultMappings) {
            // Defaults run after all conditions so they can check what conditions already set.
            try {
                String targetField = mapping.getTo();
                String value = mapping.getValue();
                
                if (targetField != null && !targetField.isEmpty() && value != null) {
                    // 判断是否是header字段
                    boolean isHeaderMapping = isHeaderField(targetField);
                    
                    // Nested-path defaults are written unconditionally, so a nested default
                    // overwrites a value a condition mapping put at the same path.
                    if (targetField.contains(".") || targetField.contains("[")) {
                        // 嵌套路径直接设置
                        PathResolver.setValue(result, targetField, value);
                        logger.log(Level.INFO, "使用默认值映射: " + targetField + " = " + value + (isHeaderMapping ? " (header映射，覆盖已存在的值)" : ""));
                    } else {
                        // 简单字段：非header字段若已被设置（如条件映射），则跳过default
                        if (!isHeaderMapping && result.has(targetField)) {
                            // Example: a condition put payType=A; a default for payType is skipped
                            // here, while a default for orgNo replaces a condition-set orgNo
                            // because header names always win.
                            logger.log(Level.FINE, "跳过默认值映射（字段已设置）: " + targetField);
                        } else {
                            // 字段未设置，或者是header字段
                            result.put(targetField, value);
                            logger.log(Level.INFO, "使用默认值映射: " + targetField + " = " + value + (isHeaderMapping ? " (header映射，覆盖已存在的值)" : ""));
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "默认值映射处理失败: " + mapping.getFrom(), e);
            }
        }
        
        // 2. 再处理字段映射
        // 如果字段在 requestParams 中存在，使用用户传入的值；否则在配置了 value 时使用 value
        for (ParamMapping mapping : apiConfig.getRequestParams()) {
            // Plain mappings copy from the request. Because this pass runs after conditions and
            // defaults, a copied value overwrites any earlier value at the same target.
            if (!mapping.isCondition()) {
                String sourceField = mapping.getFrom();
                String targetField = mapping.getTo();
                
                if (sourceField == null || sourceField.isEmpty() || targetField == null || targetField.isEmpty()) {
                    continue;
                }
                
                // 自动参数（以 api. 开头）不在 requestParams 中映射，直接跳过
                if (sourceField.startsWith("api.")) {
                    // Sources starting with "api." are never read from the request here, so such a
                    // target keeps whatever a condition or default gave it, or stays absent.
                    continue;
                }
                
                // hasValue separates "key present" from "value found": a top-level key holding
                // JSON null still counts as present.
                Object value = null;
                boolean hasValue = false;
                
                // 首先尝试从请求参数中获取值（优先使用用户传入的参数）
                if (sourceField.contains(".") || sourceField.contains("[")) {
                    // For path sources, presence is judged only by a non-null result from
                    // PathResolver.getValue.
                    value = PathResolver.getValue(requestParams, sourceField);
                    hasValue = value != null;
                } else {
                    // 使用 JSONObject.has() 方法来检查字段是否存在
                    if (requestParams.has(sourceField)) {
                        // opt returns JSONObject.NULL for an explicit JSON null, which is non-null
                        // in Java. Such a value is carried through and only removed later by
                        // filterNullValues.
                        value = requestParams.opt(sourceField);
                        hasValue = true;
                        logger.log(Level.FINE, "从请求参数读取字段: " + sourceField + " = " + value);
                    } else {
                        // 字段在请求参数中不存在，记录日志
                        logger.log(Level.FINE, "请求参数中不存在字段: " + sourceField);
                    }
                }
                
                // 如果 from 字段不存在于请求参数中，且 value 属性不为空，则使用 value 作为默认值
                if (!hasValue && mapping.getValue() != null && !mapping.getValue().isEmpty()) {
                    // The configured value is a fallback only when the source is absent and the
                    // value is non-empty; a present source always wins over it.
                    value = mapping.getValue();
                    hasValue = true;
                    logger.log(Level.FINE, "使用映射配置的固定值: " + sourceField + " = " + value);
                }
                
                // The value != null test also drops a path lookup that found nothing and had no
                // fallback. That case is warned about below but not reported as missing later,
                // because validation reports only targets whose source exists.
                if (hasValue && value != null) {
                    // 优先应用字段级转换配置
                    if (mapping.getTransform() != null) {
                        // A per-mapping transform takes precedence and suppresses the global
                        // amount-unit conversion, so a field never gets both.
                        value = TransformRegistry.transform(value, mapping.getTransform());
                        logger.log(Level.FINE, "应用字段级转换: " + sourceField);
                    } else {
                        // 如果没有字段级转换，检查是否应该应用全局金额配置
                        if (shouldApplyGlobalAmountUnit(sourceField, targetField, globalConfig)) {
                            // The global conversion runs only when AutoApplyConfig accepts this
                            // source/target pair. applyGlobalAmountUnit rethrows on failure, and
                            // that exception propagates out of mapParams.
                            value = applyGlobalAmountUnit(value, globalConfig);
                            logger.log(Level.INFO, "应用全局金额配置: " + sourceField + " -> " + targetField);
                        }
                    }
                    
                    // 应用值映射（如果配置了映射关系）
                    if (channelConfig != null) {
                        // 提取字段名（最后一部分，用于匹配值映射配置）
                        String fieldName = targetField;
                        if (targetField.contains(".")) {
                            // Value mapping is keyed by the last dot segment, so "body.payType"
                            // looks up "payType". A target with brackets but no dot, such as
                            // "list[0]", is used whole.
                            fieldName = targetField.substring(targetField.lastIndexOf('.') + 1);
                        }
                        
                        // 原始字段映射后的值
                        Object originalValueForMapping = value;
                        
                        // 应用值映射
                        value = applyValueMapping(fieldName, value, channelConfig);
                        
                        // This is an identity comparison. The debug line appears only when
                        // applyValueMapping returns a different object; its early-return cases
                        // hand back the same object.
                        if (value != originalValueForMapping) {
                            logger.log(Level.FINE, "应用值映射: " + fieldName + "[" + originalValueForMapping + "] =》 " + value);
                        }
                    }
                    
                    // Field copies overwrite anything already at the target, including header
                    // defaults.
                    if (targetField.contains(".") || targetField.contains("[")) {
                        PathResolver.setValue(result, targetField, value);
                    } else {
                        result.put(targetField, value);
                    }
                    logger.log(Level.FINE, "字段映射: " + sourceField + " -> " + targetField + " = " + value);
                } else {
                    // Reached when the source is absent with no usable configured value, or when a
                    // path source resolved to null.
                    logger.log(Level.WARNING, "跳过字段映射（无值或为null）: " + sourceField + " -> " + targetField + ", hasValue=" + hasValue + ", value=" + value);
                }
            }
        }
        
        // 3. 处理channelParameterJson逻辑（在默认值映射之后，字段映射之后）
        // 解析请求中的channelParameterJson字段，并按api配置中的channelParameterJson映射写入结果
        processChannelParameterJson(requestParams, result, apiConfig);
        
        // 4. 过滤null值字段（过滤最终参数中值为null的字段）
        filterNullValues(result, apiConfig);
        
        // 5. 检测必填字段缺失
        validateRequiredFields(result, apiConfig, requestParams);
        
        // By this point channelParameterJson entries have been merged, null-valued keys are gone,
        // and any target whose source existed but is unset has been logged.
        logger.log(Level.FINE, "参数映射完成，结果: " + result.toString());
        return result;
    }
    
    /**
     * 自动生成基础参数（requestNo、requestTime、nonceStr等）
     * 如果请求参数中不存在这些字段，则自动生成
     * 
     * @param requestParams 请求参数
     */
    private static void autoGenerateBaseParams(JSONObject requestParams) {
        // With a null request nothing is generated.
        if (requestParams == null) {
            return;
        }
        
        // 1. 自动生成 requestNo（如果不存在）
        if (!requestParams.has("requestNo") && !requestParams.has("requestId")) {
            // 使用时间戳 + 随机数生成唯一标识
            String requestNo = System.currentTimeMillis() + "_" + RANDOM.nextInt(10000);
            // Generated ids are epoch milliseconds, an underscore and a random integer from 0 to
            // 9999. The value is stored on the caller's object so the field pass can copy it.
            // requestId is not filled in this branch, and when both keys exist neither is touched.
            requestParams.put("requestNo", requestNo);
            logger.log(Level.FINE, "自动生成 requestNo: " + requestNo);
        } else if (requestParams.has("requestId") && !requestParams.has("requestNo")) {
            // 如果有 requestId 但没有 requestNo，将 requestId 作为 requestNo
            requestParams.put("requestNo", requestParams.optString("requestId"));
        } else if (requestParams.has("requestNo") && !requestParams.has("requestId")) {
            // 如果有 requestNo 但没有 requestId，将 requestNo 作为 requestId
            requestParams.put("requestId", requestParams.optString("requestNo"));
        }
        
        // 2. 自动生成 requestTime（如果不存在）
        if (!requestParams.has("requestTime")) {
            try {
                // requestTime is an ISO offset date-time in Shanghai time, so it ends in +08:00.
                ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
                String requestTime = now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                requestParams.put("requestTime", requestTime);
                logger.log(Level.FINE, "自动生成 requestTime: " + requestTime);
            } catch (Exception e) {
                // 失败时使用 SimpleDateFormat + TimeZone 作为备选方案
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                // The fallback pattern always prints exactly three fraction digits, whereas
                // ISO_OFFSET_DATE_TIME prints as many as the clock supplies.
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                String requestTime = sdf.format(new Date());
                requestParams.put("requestTime", requestTime);
                logger.log(Level.FINE, "自动生成 requestTime (fallback): " + requestTime);
            }
        }
        
        // 3. 自动生成 nonceStr（如果不存在）
        if (!requestParams.has("nonceStr")) {
            // 生成32位随机字符串
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder sb = new StringBuilder();
            // 32 draws from the 62-character alphabet give about 190 bits of randomness (32 × log2
            // 62 ≈ 190.5).
            for (int i = 0; i < 32; i++) {
                sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
            }
            String nonceStr = sb.toString();
            requestParams.put("nonceStr", nonceStr);
            logger.log(Level.FINE, "自动生成 nonceStr: " + nonceStr);
        }
    }
    
    /**
     * 处理channelParameterJson映射
     * 
     * @param requestParams 用户请求参数（JSONObject）
     * @param result 最终映射结果（JSONObject）
     * @param apiConfig 映射配置
     */
    private static void processChannelParameterJson(JSONObject requestParams, JSONObject result, ApiConfig apiConfig) {
        // This stage runs after the field pass, so its writes override earlier values at the same
        // target, except its defaults, which fill only unset targets.
        JSONArray channelParameterJsonConfig = apiConfig.getChannelParameterJson();
        
        // 未配置 channelParameterJson 映射时不处理
        if (channelParameterJsonConfig == null || channelParameterJsonConfig.length() == 0) {
            return;
        }
        
        // 如果请求参数中没有 channelParameterJson 字段，跳过处理
        if (!requestParams.has("channelParameterJson")) {
            return;
        }
        
        // 1. 从用户请求中获取channelParameterJson字段（JSON字符串）
        String channelParameterJsonStr = requestParams.optString("channelParameterJson", "");
        // optString returns text for non-string values too, so an object passed directly is
        // re-serialized and then parsed below. An empty string skips the stage.
        if (channelParameterJsonStr.isEmpty()) {
            logger.log(Level.FINE, "channelParameterJson: 参数为空，跳过处理");
            return;
        }
        
        // 2. 解析JSON字符串为JSONObject
        try {
            // A malformed string raises JSONException, which skips this whole stage with a
            // warning; results from earlier stages are kept.
            JSONObject channelParameterJson = new JSONObject(channelParameterJsonStr);
            logger.log(Level.FINE, "channelParameterJson: 解析JSON字符串成功: " + channelParameterJsonStr);
            
            // 3. 按配置中的channelParameterJson映射进行处理
            
            // 先处理条件映射和默认值映射
            List<ParamMapping> conditionMappings = new ArrayList<>();
            List<ParamMapping> defaultMappings = new ArrayList<>();
            List<ParamMapping> normalMappings = new ArrayList<>();
            
            // 按索引遍历JSONArray，只处理JSONObject元素
            for (int i = 0; i < channelParameterJsonConfig.length(); i++) {
                // Config entries that are not JSON objects are ignored; each object is wrapped in
                // a new ParamMapping on every call.
                Object mappingObj = channelParameterJsonConfig.opt(i);
                if (mappingObj instanceof JSONObject) {
                    ParamMapping mapping = new ParamMapping((JSONObject) mappingObj);
                    if (mapping.isCondition()) {
                        if ("default".equals(mapping.getFrom())) {
                            defaultMappings.add(mapping);
                        } else {
                            conditionMappings.add(mapping);
                        }
                    } else {
                        normalMappings.add(mapping);
                    }
                }
            }
            
            // 处理条件映射
            for (ParamMapping mapping : conditionMappings) {
                try {
                    Condition condition = ConditionParser.parse(mapping.getFrom());
                    // Conditions are evaluated against the outer request, not against the parsed
                    // channelParameterJson.
                    if (ConditionParser.matches(condition, requestParams)) {
                        String targetField = mapping.getTo();
                        Object value = null;
                        
                        // 从映射配置中获取固定值
                        if (mapping.getValue() != null && !mapping.getValue().isEmpty()) {
                            // Here an empty configured value skips the mapping, unlike the
                            // top-level condition pass, which writes empty strings.
                            value = mapping.getValue();
                        } else {
                            logger.log(Level.FINE, "channelParameterJson: 条件映射没有配置value，跳过: " + mapping.getFrom());
                            continue;
                        }
                        
                        if (targetField != null && !targetField.isEmpty() && value != null) {
                            // 条件匹配时直接设置/覆盖
                            if (targetField.contains(".") || targetField.contains("[")) {
                                PathResolver.setValue(result, targetField, value);
                            } else {
                                result.put(targetField, value);
                            }
                            logger.log(Level.INFO, "channelParameterJson: 条件映射匹配 " + mapping.getFrom() + " -> " + targetField + " = " + value);
                        }
                    } else {
                        logger.log(Level.FINE, "channelParameterJson: 条件映射不匹配: " + mapping.getFrom());
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "channelParameterJson: 条件映射处理失败: " + mapping.getFrom(), e);
                }
            }
            
            // 处理默认值映射
            for (ParamMapping mapping : defaultMappings) {
                try {
                    String targetField = mapping.getTo();
                    Object value = null;
                    
                    // 从映射配置中获取默认值
                    if (mapping.getValue() != null && !mapping.getValue().isEmpty()) {
                        value = mapping.getValue();
                    } else {
                        logger.log(Level.FINE, "channelParameterJson: default条件映射没有配置value，跳过");
                        continue;
                    }
                    
                    if (targetField != null && !targetField.isEmpty() && value != null) {
                        if (targetField.contains(".") || targetField.contains("[")) {
                            // 嵌套路径：仅在尚未设置时使用默认值
                            Object existingValue = PathResolver.getValue(result, targetField);
                            // Unlike the top-level defaults, a nested default here fills only an
                            // unset path, and header names get no override.
                            if (existingValue == null) {
                                PathResolver.setValue(result, targetField, value);
                                logger.log(Level.INFO, "channelParameterJson: 使用默认值映射 " + targetField + " = " + value);
                            }
                        } else {
                            // Example: if the field pass already set currency, a default for
                            // currency here is ignored.
                            if (!result.has(targetField)) {
                                result.put(targetField, value);
                                logger.log(Level.INFO, "channelParameterJson: 使用默认值映射 " + targetField + " = " + value);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "channelParameterJson: 默认值映射处理失败: " + mapping.getFrom(), e);
                }
            }
            
            // 处理普通字段映射（从请求中获取的channelParameterJson）
            for (ParamMapping mapping : normalMappings) {
                String sourceField = mapping.getFrom();
                String targetField = mapping.getTo();
                
                // Normal mappings read from the parsed channelParameterJson by plain key. A dotted
                // source is looked up as a literal key name, not as a path.
                if (sourceField.isEmpty() || targetField.isEmpty()) {
                    continue;
                }
                
                // 从请求的channelParameterJson中获取字段值
                if (channelParameterJson.has(sourceField)) {
                    Object value = channelParameterJson.opt(sourceField);
                    
                    if (value != null) {
                        // 应用字段级转换
                        if (mapping.getTransform() != null) {
                            // Only per-mapping transforms apply here; neither the global amount
                            // conversion nor channel value mapping runs on these values.
                            value = TransformRegistry.transform(value, mapping.getTransform());
                            logger.log(Level.FINE, "channelParameterJson: 应用字段级转换: " + sourceField);
                        }
                        
                        // 设置到结果中
                        if (targetField.contains(".") || targetField.contains("[")) {
                            PathResolver.setValue(result, targetField, value);
                        } else {
                            result.put(targetField, value);
                        }
                        logger.log(Level.FINE, "channelParameterJson: 字段映射 " + sourceField + " -> " + targetField + " = " + value);
                    }
                }
            }
            
            logger.log(Level.FINE, "channelParameterJson: 处理完成");
            
        } catch (JSONException e) {
            logger.log(Level.WARNING, "channelParameterJson: JSON解析失败: " + channelParameterJsonStr, e);
        }
    }
    
    /**
     * 过滤null值字段（递归过滤最终参数中值为null的字段）
     * 
     * @param result 最终映射结果（JSONObject）
     * @param apiConfig 映射配置
     */
    private static void filterNullValues(JSONObject result, ApiConfig apiConfig) {
        // Only top-level keys are removed here; nested objects and arrays are cleaned in place by
        // the helpers.
        if (result == null || apiConfig == null) {
            return;
        }
        
        // 遍历results中的所有字段，过滤掉值为null的字段
        List<String> keysToRemove = new ArrayList<>();
        // Removal is deferred to a second loop so the key set is not modified while it is being
        // iterated.
        for (String key : result.keySet()) {
            Object value = result.opt(key);
            // Both Java null and JSONObject.NULL count. For example, {"a":null,"b":{"c":null}}
            // becomes {"b":{}}, because an emptied nested object is kept.
            if (value == null || JSONObject.NULL.equals(value)) {
                keysToRemove.add(key);
            } else if (value instanceof JSONObject) {
                // 递归处理嵌套对象
                filterNullValuesInObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                // 处理数组中嵌套对象的null值
                filterNullValuesInArray((JSONArray) value);
            }
        }
        
        // 移除null值字段
        for (String key : keysToRemove) {
            result.remove(key);
            logger.log(Level.FINE, "过滤null值字段: " + key);
        }
    }
    
    /**
     * 递归过滤JSONObject中的null值
     * 
     * @param obj 要过滤的JSONObject
     */
    private static void filterNullValuesInObject(JSONObject obj) {
        if (obj == null) {
            return;
        }
        
        // The same deferred removal keeps the key set stable during iteration.
        List<String> keysToRemove = new ArrayList<>();
        for (String key : obj.keySet()) {
            Object value = obj.opt(key);
            if (value == null || JSONObject.NULL.equals(value)) {
                keysToRemove.add(key);
            } else if (value instanceof JSONObject) {
                filterNullValuesInObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                filterNullValuesInArray((JSONArray) value);
            }
        }
        
        for (String key : keysToRemove) {
            obj.remove(key);
        }
    }
    
    /**
     * 递归过滤JSONArray中嵌套对象和数组的null值（数组元素本身不删除）
     * 
     * @param array 要过滤的JSONArray
     */
    private static void filterNullValuesInArray(JSONArray array) {
        if (array == null) {
            return;
        }
        
        // JSON null elements stay in place, so [null, {"x":null}] becomes [null, {}]. Only objects
        // and arrays inside the array are recursed into.
        for (int i = array.length() - 1; i >= 0; i--) {
            Object value = array.opt(i);
            if (value != null && !JSONObject.NULL.equals(value)) {
                if (value instanceof JSONObject) {
                    filterNullValuesInObject((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    filterNullValuesInArray((JSONArray) value);
                }
            }
        }
    }
    
    /**
     * 验证必填字段
     * 检查所有配置了映射但映射失败的必填字段
     * 
     * @param result 映射结果
     * @param apiConfig API配置
     * @param requestParams 请求参数（用于检查源字段是否存在）
     */
    private static void validateRequiredFields(JSONObject result, ApiConfig apiConfig, JSONObject requestParams) {
        // The outcome is only logged: result is not changed and nothing is thrown, so callers
        // cannot learn of missing fields from the return value.
        if (result == null || apiConfig == null) {
            return;
        }
        
        List<String> missingFields = new ArrayList<>();
        
        // 检查所有配置的映射，找出映射失败的必填字段
        if (apiConfig.getRequestParams() != null) {
            // Default mappings pass this skip test, but the isCondition check below excludes them
            // from reporting, so only plain mappings can end up in the list.
            for (ParamMapping mapping : apiConfig.getRequestParams()) {
                // 跳过条件映射（default 映射除外）
                if (mapping.isCondition() && !"default".equals(mapping.getFrom())) {
                    continue;
                }
                
                String targetField = mapping.getTo();
                if (targetField != null && !targetField.isEmpty()) {
                    // 检查目标字段是否存在
                    boolean exists = false;
                    // A path counts as set only if PathResolver returns non-null; a simple key
                    // counts if it is present at all.
                    if (targetField.contains(".") || targetField.contains("[")) {
                        Object value = PathResolver.getValue(result, targetField);
                        exists = value != null;
                    } else {
                        exists = result.has(targetField);
                    }
                    
                    // 如果字段不存在，检查是否有值可以映射
                    if (!exists) {
                        String sourceField = mapping.getFrom();
                        if (sourceField != null && !sourceField.isEmpty() && !mapping.isCondition()) {
                            // 检查源字段是否存在但映射失败
                            boolean sourceExists = false;
                            if (!sourceField.contains(".") && !sourceField.contains("[")) {
                                // Example: request {"remark": null} copies JSONObject.NULL to
                                // remark, and filterNullValues removes it. Since the source key
                                // exists, remark is then logged as missing.
                                sourceExists = requestParams.has(sourceField);
                            } else {
                                sourceExists = PathResolver.getValue(requestParams, sourceField) != null;
                            }
                            
                            // 如果源字段存在但目标字段不存在，说明映射失败
                            if (sourceExists) {
                                // A target named by several failing mappings is listed once per
                                // mapping.
                                missingFields.add(targetField);
                                logger.log(Level.WARNING, "必填字段缺失: " + targetField + " (源字段: " + sourceField + " 存在但映射失败)");
                            }
                        }
                    }
                }
            }
        }
        
        if (!missingFields.isEmpty()) {
            logger.log(Level.WARNING, "检测到缺失的字段: " + String.join(", ", missingFields));
        }
    }
    
    /**
     * 设置嵌套值
     * 
     * @param target 目标JSONObject
     * @param path 路径，支持点号和数组下标
     * @param value 要设置的值
     * @deprecated 使用 {@link PathResolver#setValue(JSONObject, String, Object)} 代替
     */
    @Deprecated
    private static void setNestedValue(JSONObject target, String path, Object value) {
        // 委托给统一的PathResolver
        PathResolver.setValue(target, path, value);
    }
    
    /**
     * 判断是否应该应用全局默认转换配置
     * 
     * @param sourceField 源字段
     * @param targetField 目标字段
     * @param globalConfig 全局配置
     * @return 如果应该应用返回 true，否则返回 false
     */
    private static boolean shouldApplyGlobalAmountUnit(String sourceField, String targetField, GlobalConfig globalConfig) {
        // A missing link anywhere in the chain from global config to amountUnit to autoApply
        // disables the conversion.
        if (globalConfig == null) {
            return false;
        }
        
        AmountUnitConfig amountUnitConfig = globalConfig.getAmountUnit();
        if (amountUnitConfig == null) {
            return false;
        }
        
        AutoApplyConfig autoApply = amountUnitConfig.getAutoApply();
        if (autoApply == null) {
            return false;
        }
        
        // The decision for this source/target pair is left to AutoApplyConfig.
        return autoApply.shouldApply(sourceField, targetField);
    }
    
    /**
     * 应用全局默认转换配置（元转分）
     * 
     * @param value 原始值（元）
     * @param globalConfig 全局配置
     * @return 转换后的值（分）
     */
    private static Object applyGlobalAmountUnit(Object value, GlobalConfig globalConfig) {
        // A null value or a missing config returns the input unchanged.
        if (value == null || globalConfig == null) {
            return value;
        }
        
        AmountUnitConfig amountUnitConfig = globalConfig.getAmountUnit();
        if (amountUnitConfig == null) {
            return value;
        }
        
        try {
            // 构造 TransformConfig（使用 JSONObject 来创建）
            JSONObject transformConfigJson = new JSONObject();
            // A transform spec of the form
            // {"type":"amountToCents","config":{"multiplier":…,"outputFormat":{…}}} is assembled
            // on each call and run through the same TransformRegistry as field-level transforms.
            transformConfigJson.put("type", "amountToCents");
            
            JSONObject configJson = new JSONObject();
            configJson.put("multiplier", amountUnitConfig.getMultiplier());
            
            // 构造 outputFormat 配置
            OutputFormatConfig outputFormat = amountUnitConfig.getOutputFormat();
            // outputFormat is left out entirely when unset, and pattern is omitted when null; type
            // and length are always copied.
            if (outputFormat != null) {
                JSONObject outputFormatJson = new JSONObject();
                outputFormatJson.put("type", outputFormat.getType());
                outputFormatJson.put("length", outputFormat.getLength());
                if (outputFormat.getPattern() != null) {
                    outputFormatJson.put("pattern", outputFormat.getPattern());
                }
                configJson.put("outputFormat", outputFormatJson);
            }
            
            transformConfigJson.put("config", configJson);
            TransformConfig transformConfig = new TransformConfig(transformConfigJson);
            
            return TransformRegistry.transform(value, transformConfig);
        } catch (Exception e) {
            // A failure, including one inside the transform, is rethrown, so the amount never goes
            // out unconverted.
            logger.log(Level.WARNING, "应用全局金额配置失败: " + value, e);
            throw e;
        }
    }
    
    /**
     * 应用值映射（将输入值转换为渠道所需的标准值）
     * 
     * @param fieldName 字段名（如 payType、tradeType 等）
     * @param originalValue 原始值
     * @param channelConfig 渠道配置
     * @return 映射后的值，如果找不到映射则返回原始值
     */
    private static Object applyValueMapping(String fieldName, Object originalValue, ChannelConfig channelConfig) {
        // A null value, a null config or a missing valueMapping returns the original object
        // itself, which the identity check in mapParams relies on to skip its log line.
        if (channelConfig == null || originalValue == null) {
            return originalValue;
        }
        
        // 获取值映射配置
        JSONObject valueMapping = channelConfig.getValueMapping();
        if (valueMapping == null) {
            return originalValue;
        }
        
        // 使用ValueMapper进行值映射
        return ValueMapper.mapValue(fieldName, originalValue, valueMapping);
    }
}
