/*
 * Adapts ConfigFileUtils to the ConfigProvider interface as the local-file step of ConfigLoader's
 * built-in chain, between the memory and resources providers.
 */
package com.briderel.payment.sdk.pos.config;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 本地文件配置提供者。
 *
 * <p>通过 ConfigFileUtils 从本地文件加载配置文件。</p>
 */
public class LocalFileConfigProvider implements ConfigProvider {

    private static final Logger logger = Logger.getLogger(LocalFileConfigProvider.class.getName());

    @Override
    public String getConfig(String channelName) throws Exception {
        if (channelName == null || channelName.isEmpty()) {
            return null;
        }

        // 从文件系统加载配置
        String configJson = ConfigFileUtils.loadConfigFromFile(channelName);
        // Blank content becomes null, which ConfigLoader reads as nothing here and moves on to the
        // next provider. A null or empty name gets null without touching the file system.
        if (configJson != null && !configJson.trim().isEmpty()) {
            logger.log(Level.FINE, "从本地文件加载配置: " + channelName);
            return configJson;
        }

        return null;
    }

    @Override
    public List<String> listChannels() throws Exception {
        List<String> channels = ConfigFileUtils.listLocalConfigs();
        logger.log(Level.FINE, "本地配置文件列表: " + channels);
        return channels;
    }

    @Override
    public boolean hasConfig(String channelName) throws Exception {
        boolean exists = ConfigFileUtils.configFileExists(channelName);
        if (exists) {
            logger.log(Level.FINE, "本地配置文件存在: " + channelName);
        }
        return exists;
    }
}
