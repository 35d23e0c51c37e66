/*
 * Keeps one registry of channel configurations for the whole process, keyed by channel name, next
 * to a few built-in channel name constants. Callers register a config with registerChannel before
 * any lookup. isSupported, getChannelConfig and getSupportedChannels all read the same
 * ConcurrentHashMap, so a name counts as supported only while it is registered, not just because a
 * constant exists for it. unregisterChannel and clearAllChannels change that shared map for every
 * caller in the process.
 */
package com.briderel.payment.sdk.pos.channel;

import com.briderel.payment.sdk.pos.config.ChannelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 渠道管理类
 * 
 * 提供内置渠道名称常量，并通过动态渠道注册机制管理渠道配置。
 * 只有已注册的渠道才被视为支持的渠道。
 */
public class ChannelConstants {
    
    // ==================== 渠道名称常量 ====================
    
    /**
     * BrideRel (标准版)
     */
    public static final String BRIDEREL = "BrideRel";
    
    /**
     * Allinpay (通联)
     */
    public static final String ALLINPAY = "Allinpay";
    
    /**
     * Allinpay QR Code
     */
    public static final String ALLINPAY_QR = "AllinpayQR";

    /**
     * BrideRel Check Out
     */
    public static final String BrideRelCheckOut = "BrideRelCheckOut";

    /**
     * BrideRel Saas QR Code
     */
    public static final String BrideRelSaasQR = "BrideRelSaasQR";

    // ==================== 动态渠道注册 ====================
    
    /**
     * 注册的渠道配置
     * key: 渠道名称, value: 渠道配置
     */
    private static final Map<String, ChannelConfig> registeredChannels = new ConcurrentHashMap<>();
    
    /**
     * 注册渠道
     * 
     * @param channelName 渠道名称
     * @param config 渠道配置
     */
    public static void registerChannel(String channelName, ChannelConfig config) {
        // Null and empty names are rejected with a message. ConcurrentHashMap also refuses null
        // keys and values, so without these checks a null would fail later with a bare
        // NullPointerException.
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (config == null) {
            throw new IllegalArgumentException("渠道配置不能为空");
        }
        // Registering a name that is already present replaces its config, so the last registration
        // wins.
        registeredChannels.put(channelName, config);
    }
    
    /**
     * 取消注册渠道
     * 
     * @param channelName 渠道名称
     */
    public static void unregisterChannel(String channelName) {
        // Removing a name that is not registered does nothing. A null name throws
        // NullPointerException from ConcurrentHashMap.
        registeredChannels.remove(channelName);
    }
    
    /**
     * 清除所有注册的渠道
     */
    public static void clearAllChannels() {
        registeredChannels.clear();
    }
    
    // ==================== 渠道验证和管理 ====================
    
    /**
     * 获取所有支持的渠道列表
     * 
     * @return 已注册的渠道列表（不可修改）
     */
    public static List<String> getSupportedChannels() {
        // Copies the keys at call time, so later registrations do not show up in the returned
        // list. Callers cannot modify the list, and its order follows map iteration, not
        // registration order.
        return Collections.unmodifiableList(new ArrayList<>(registeredChannels.keySet()));
    }
    
    /**
     * 判断是否为支持的渠道
     * 
     * @param channelName 渠道名称
     * @return 是否已注册该渠道
     */
    public static boolean isSupported(String channelName) {
        // Returns false here instead of letting the map throw on a null key.
        if (channelName == null || channelName.isEmpty()) {
            return false;
        }
        return registeredChannels.containsKey(channelName);
    }
    
    /**
     * 获取渠道配置
     * 
     * @param channelName 渠道名称
     * @return 渠道配置（如果存在）
     */
    public static ChannelConfig getChannelConfig(String channelName) {
        // Returns null for an unregistered name. A null name reaches ConcurrentHashMap.get and
        // throws NullPointerException.
        return registeredChannels.get(channelName);
    }
    
    // ==================== 便捷方法 ====================
    
    /**
     * 判断是否为Allinpay渠道
     * 
     * @deprecated 建议使用 ChannelConstants.ALLINPAY.equals(channelName)
     */
    @Deprecated
    public static boolean isAllinpay(String channelName) {
        return ALLINPAY.equals(channelName);
    }
    
    /**
     * 判断是否为CoGoLinks渠道
     * 
     * @deprecated 建议使用 ChannelConstants.BRIDEREL.equals(channelName)
     */
    @Deprecated
    public static boolean isBrideRel(String channelName) {
        return BRIDEREL.equals(channelName);
    }
    
    // 工具类，禁止实例化
    private ChannelConstants() {
        throw new UnsupportedOperationException("ChannelConstants是工具类，不能实例化");
    }
}
