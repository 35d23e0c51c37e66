/*
 * Implements ConfigProvider by reading channel configs bundled on the classpath under
 * /config/<channelName>.json. getConfig returns the trimmed file text, or null when the file is
 * missing or blank. hasConfig only checks that the resource can be opened, and listChannels always
 * returns an empty list because classpath resources are not enumerated here.
 */
package com.briderel.payment.sdk.pos.config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 从resources目录加载配置的ConfigProvider实现
 */
public class ResourcesConfigProvider implements ConfigProvider {
    private static final Logger logger = Logger.getLogger(ResourcesConfigProvider.class.getName());
    private static final String CONFIG_DIR = "/config/";
    
    @Override
    public String getConfig(String channelName) throws Exception {
        // The leading slash resolves from the classpath root, not this class's package: "alipay"
        // becomes "/config/alipay.json", and a null name becomes "/config/null.json".
        String configPath = CONFIG_DIR + channelName + ".json";
        logger.log(Level.INFO, "尝试加载配置文件: " + configPath);
        
        try (InputStream inputStream = ResourcesConfigProvider.class.getResourceAsStream(configPath)) {
            if (inputStream == null) {
                logger.log(Level.WARNING, "配置文件不存在: " + configPath);
                return null;
            }
            
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so newlines are dropped before the trim
                    // below.
                    content.append(line);
                }
            }
            
            String configContent = content.toString().trim();
            if (configContent.isEmpty()) {
                logger.log(Level.WARNING, "配置文件内容为空: " + channelName);
                return null;
            }
            
            logger.log(Level.INFO, "成功从resources加载配置: " + channelName + ", 内容长度: " + configContent.length());
            // At FINE level only the first 100 characters are logged.
            if (configContent.length() > 100) {
                logger.log(Level.FINE, "配置内容预览: " + configContent.substring(0, 100) + "...");
            } else {
                logger.log(Level.FINE, "配置内容: " + configContent);
            }
            return configContent;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "加载resources配置失败: " + channelName + ", 路径: " + configPath, e);
            // Unlike a missing or blank file, which returns null, read errors are rethrown after
            // logging.
            throw e;
        }
    }
    
    @Override
    public List<String> listChannels() throws Exception {
        // resources中的配置无法直接列出，返回空列表
        List<String> channels = new ArrayList<>();
        
        return channels;
    }
    
    @Override
    public boolean hasConfig(String channelName) throws Exception {
        String configPath = CONFIG_DIR + channelName + ".json";
        try (InputStream inputStream = ResourcesConfigProvider.class.getResourceAsStream(configPath)) {
            boolean exists = inputStream != null;
            logger.log(Level.INFO, "检查配置文件是否存在: " + configPath + " -> " + exists);
            return exists;
        }
    }
}
