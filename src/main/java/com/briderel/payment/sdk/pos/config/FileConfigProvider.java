/*
 * Reads channel JSON from files named after the channel with a .json suffix in one directory, and
 * lists channels by scanning that directory for such files. The constructor normalizes the
 * directory once, so each path is built by plain concatenation. It is not among the three
 * providers installed by ConfigLoader's static block.
 */
package com.briderel.payment.sdk.pos.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 本地文件配置提供者。
 * 
 * 从指定目录加载配置文件。
 * 配置文件命名格式：{channelName}.json（如：BrideRel.json）
 * 
 */
public class FileConfigProvider implements ConfigProvider {
    
    private static final Logger logger = Logger.getLogger(FileConfigProvider.class.getName());
    
    /**
     * 配置文件目录
     */
    private final String configDir;
    
    /**
     * 构造函数
     * 
     * @param configDir 配置文件目录路径
     */
    public FileConfigProvider(String configDir) {
        if (configDir == null || configDir.isEmpty()) {
            throw new IllegalArgumentException("配置目录不能为空");
        }
        // 确保目录路径以文件分隔符结尾
        this.configDir = configDir.endsWith("/") || configDir.endsWith("\\") 
                ? configDir 
                : configDir + File.separator;
    }
    
    @Override
    public String getConfig(String channelName) throws Exception {
        String fileName = configDir + channelName + ".json";
        File configFile = new File(fileName);
        
        if (!configFile.exists() || !configFile.isFile()) {
            return null;
        }
        
        // 读取文件内容
        StringBuilder content = new StringBuilder();
        // Lines are joined without their line breaks, so a file with {, "a":1 and } on three lines
        // yields {"a":1}. An embedded checksum must therefore match the joined text.
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        
        logger.log(Level.FINE, "从文件加载配置: " + configFile.getAbsolutePath());
        return content.toString();
    }
    
    @Override
    public List<String> listChannels() throws Exception {
        List<String> channels = new ArrayList<>();
        File dir = new File(configDir);
        
        if (!dir.exists() || !dir.isDirectory()) {
            return channels;
        }
        
        // 扫描所有.json文件
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // 移除.json后缀
                String channelName = fileName.substring(0, fileName.length() - 5);
                channels.add(channelName);
            }
        }
        
        return channels;
    }
    
    @Override
    public boolean hasConfig(String channelName) throws Exception {
        String fileName = configDir + channelName + ".json";
        File configFile = new File(fileName);
        return configFile.exists() && configFile.isFile();
    }
}
