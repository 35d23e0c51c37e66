package com.briderel.payment.sdk.pos.config;

import java.util.List;

/**
 * 配置提供者接口。
 *
 * 用于从不同来源加载配置。
 * 不同的实现类可以从不同的数据源获取配置信息。
 *
 */
public interface ConfigProvider {
    
    /**
     * 从数据源加载配置
     * 
     * @param channelName 渠道标识
     * @return JSON格式的配置字符串，如果配置不存在返回null
     * @throws Exception 加载过程中发生的异常
     */
    String getConfig(String channelName) throws Exception;
    
    /**
     * 列出所有可用的渠道
     * 
     * @return 可用渠道列表
     * @throws Exception 获取渠道列表过程中发生的异常
     */
    List<String> listChannels() throws Exception;
    
    /**
     * 检查配置是否存在
     * 
     * @param channelName 渠道标识
     * @return 如果配置存在返回true，否则返回false
     * @throws Exception 检查过程中发生的异常
     */
    boolean hasConfig(String channelName) throws Exception;
}
