/*
 * Holds channel JSON strings in a concurrent map keyed by channel name and serves them through
 * ConfigProvider. ConfigLoader keeps one instance in its chain. Strings are stored unparsed, so
 * checks happen only when ConfigLoader loads them, and changes here do not touch ConfigLoader's
 * cache.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 内存配置提供者。
 * 
 * 从内存中加载配置（通过注入方式设置）。
 * 支持运行时动态注入配置。
 * 
 */
public class MemoryConfigProvider implements ConfigProvider {
    
    private static final Logger logger = Logger.getLogger(MemoryConfigProvider.class.getName());
    
    /**
     * 内存配置存储
     * Key: 渠道名称，Value: 配置JSON字符串
     */
    private final Map<String, String> configMap = new ConcurrentHashMap<>();
    
    /**
     * 注入配置（添加或更新配置）
     * 
     * @param channelName 渠道名称，不能为空
     * @param configJson 配置内容（JSON格式字符串），不能为空
     * @throws IllegalArgumentException 如果渠道名称或配置内容为空
     */
    public void injectConfig(String channelName, String configJson) {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        // Only the empty string is refused. Whitespace-only content is stored, and ConfigLoader's
        // chain treats it as absent.
        if (configJson == null || configJson.isEmpty()) {
            throw new IllegalArgumentException("配置内容不能为空");
        }
        
        configMap.put(channelName, configJson);
        logger.log(Level.INFO, "成功注入内存配置: " + channelName);
    }
    
    /**
     * 移除配置
     * 
     * @param channelName 渠道名称
     */
    public void removeConfig(String channelName) {
        // ConcurrentHashMap rejects null keys, so removeConfig(null) or getConfig(null) throws
        // NullPointerException.
        configMap.remove(channelName);
        logger.log(Level.INFO, "移除内存配置: " + channelName);
    }
    
    /**
     * 清除所有配置
     */
    public void clearAll() {
        configMap.clear();
        logger.log(Level.INFO, "清除所有内存配置");
    }
    
    @Override
    public String getConfig(String channelName) throws Exception {
        String config = configMap.get(channelName);
        if (config != null) {
            logger.log(Level.FINE, "从内存加载配置: " + channelName);
        }
        return config;
    }
    
    @Override
    public List<String> listChannels() throws Exception {
        // The list is a copy, so later injections or removals do not change it.
        return new ArrayList<>(configMap.keySet());
    }
    
    @Override
    public boolean hasConfig(String channelName) throws Exception {
        return configMap.containsKey(channelName);
    }
}
