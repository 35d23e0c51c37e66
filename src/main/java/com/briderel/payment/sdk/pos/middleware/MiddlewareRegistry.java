/*
 * Keeps a process-wide table from channel name to ChannelMiddleware, held in static state that
 * every caller shares. Callers add entries with register, remove them with unregister or clearAll,
 * and look them up with get, getIfEnabled or hasMiddleware. initializeDefaultMiddlewares seeds the
 * table with AllinpayMiddleware once per process, guarded by a volatile flag. clearAll resets that
 * flag so the next call seeds the table again. The map is a ConcurrentHashMap, so a null channel
 * name passed to get, unregister or hasMiddleware throws NullPointerException rather than
 * returning null or false.
 */
package com.briderel.payment.sdk.pos.middleware;

import com.briderel.payment.sdk.pos.config.ChannelConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 渠道中间件注册表
 * 
 * 管理所有渠道的中间件实例，提供注册和查询功能。
 * 
 */
public class MiddlewareRegistry {
    
    private static final Logger logger = Logger.getLogger(MiddlewareRegistry.class.getName());
    
    // 渠道 -> 中间件映射
    private static final Map<String, ChannelMiddleware> middlewareMap = new ConcurrentHashMap<>();
    
    // 默认中间件是否已初始化
    private static volatile boolean defaultMiddlewaresInitialized = false;
    
    /**
     * 注册中间件
     * 
     * @param middleware 渠道中间件实例
     * @throws IllegalArgumentException 如果中间件为 null 或渠道名为空
     */
    public static void register(ChannelMiddleware middleware) {
        if (middleware == null) {
            throw new IllegalArgumentException("中间件不能为空");
        }
        String channelName = middleware.getChannelName();
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("中间件的渠道名称不能为空");
        }
        // The key is whatever getChannelName returns at registration time, and put replaces any
        // middleware already stored under that name, so the last registration for a name wins.
        middlewareMap.put(channelName, middleware);
        logger.log(Level.INFO, "注册渠道中间件: " + channelName);
    }
    
    /**
     * 注销中间件
     * 
     * @param channelName 渠道名称
     */
    public static void unregister(String channelName) {
        // Removing a name that was never registered is a quiet no-op, and the log line is written
        // only when something was actually removed.
        ChannelMiddleware removed = middlewareMap.remove(channelName);
        if (removed != null) {
            logger.log(Level.INFO, "注销渠道中间件: " + channelName);
        }
    }
    
    /**
     * 获取渠道的中间件
     * 
     * @param channelName 渠道名称
     * @return 中间件实例，如果不存在返回 null
     */
    public static ChannelMiddleware get(String channelName) {
        return middlewareMap.get(channelName);
    }
    
    /**
     * 获取渠道的中间件（如果存在且启用）
     * 
     * @param channelName 渠道名称
     * @param config 渠道配置
     * @return 中间件实例，如果不存在或未启用返回 null
     */
    public static ChannelMiddleware getIfEnabled(String channelName, ChannelConfig config) {
        // Lookup and the enabled check happen as two separate steps; the config is passed
        // unchanged to the middleware's own isEnabled.
        ChannelMiddleware middleware = get(channelName);
        if (middleware != null && middleware.isEnabled(config)) {
            return middleware;
        }
        // Null covers both a missing middleware and one that rejected the config, so the caller
        // cannot tell the two apart.
        return null;
    }
    
    /**
     * 检查渠道是否有中间件
     * 
     * @param channelName 渠道名称
     * @return 如果存在返回 true
     */
    public static boolean hasMiddleware(String channelName) {
        return middlewareMap.containsKey(channelName);
    }
    
    /**
     * 清除所有中间件
     */
    public static void clearAll() {
        middlewareMap.clear();
        // 清除后允许 initializeDefaultMiddlewares 重新注册默认中间件
        defaultMiddlewaresInitialized = false;
        logger.log(Level.INFO, "清除所有渠道中间件");
    }
    
    /**
     * 初始化默认中间件
     * 
     * 注册常用的渠道中间件（线程安全）
     */
    public static void initializeDefaultMiddlewares() {
        // 双重检查锁定，确保线程安全
        if (defaultMiddlewaresInitialized) {
            logger.log(Level.FINE, "默认中间件已初始化，跳过重复初始化");
            return;
        }
        
        // The volatile read above handles the common already-initialised case without locking.
        // This second check under the class lock stops two first-time callers from both
        // registering defaults.
        synchronized (MiddlewareRegistry.class) {
            if (defaultMiddlewaresInitialized) {
                logger.log(Level.FINE, "默认中间件已初始化（双重检查），跳过重复初始化");
                return;
            }
            
            logger.log(Level.INFO, "开始初始化默认中间件...");
            
            // 注册通联中间件
            register(new AllinpayMiddleware());
            
            // The flag is set only after register returns. If registration throws, the flag stays
            // false and a later call tries again.
            defaultMiddlewaresInitialized = true;
            logger.log(Level.INFO, "初始化默认中间件完成");
        }
    }
}
