/*
 * Downloads payment channel configurations over HTTP. fetchChannelList GETs a JSON document and
 * turns its channelList array into name/version/url entries, downloadConfig GETs one config body
 * as raw text, and downloadAndSaveAllConfigs chains the two and passes each body to
 * ConfigFileUtils.saveConfigToFile under the channel name. Every method is static and keeps no
 * state between calls. Network and parse errors are logged and become an empty list, null or a
 * skipped channel instead of being thrown.
 */
package com.briderel.payment.sdk.pos.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置管理工具
 * 从远程URL获取配置列表，并下载所有配置文件
 */
public class RemoteConfigManager {
    private static final Logger logger = Logger.getLogger(RemoteConfigManager.class.getName());
    
    /**
     * 配置信息
     */
    public static class ChannelConfigInfo {
        /**
         * Entries built by fetchChannelList have a non-empty name and url, while version may be
         * empty; downloadAndSaveAllConfigs uses only name and url.
         */
        private final String name;
        private final String version;
        private final String url;
        
        public ChannelConfigInfo(String name, String version, String url) {
            this.name = name;
            this.version = version;
            this.url = url;
        }
        
        public String getName() {
            return name;
        }
        
        public String getVersion() {
            return version;
        }
        
        public String getUrl() {
            return url;
        }
    }
    
    /**
     * 从远程URL获取配置列表
     * @param channelListUrl 配置列表URL
     * @return 配置列表
     */
    public static List<ChannelConfigInfo> fetchChannelList(String channelListUrl) {
        // Returned on every path and never null, so callers see failure as an empty or partial
        // list.
        List<ChannelConfigInfo> channelList = new ArrayList<>();
        
        if (channelListUrl == null || channelListUrl.isEmpty()) {
            logger.log(Level.WARNING, "配置列表URL为空");
            return channelList;
        }
        
        try {
            logger.log(Level.INFO, "开始获取配置列表: " + channelListUrl);
            URL url = new URL(channelListUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 10000 ms; an error status makes getInputStream throw, which lands
            // in the outer catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line terminators and lines are joined with nothing, so the body
                // loses its newlines, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                
                String jsonStr = response.toString();
                JSONObject json = new JSONObject(jsonStr);
                
                // A missing channelList key gives an empty list without error; a non-array value
                // or a non-object element throws into the catch, and entries already added are
                // still returned.
                if (json.has("channelList")) {
                    JSONArray channelListArray = json.getJSONArray("channelList");
                    
                    for (int i = 0; i < channelListArray.length(); i++) {
                        JSONObject channelObj = channelListArray.getJSONObject(i);
                        String name = channelObj.optString("name", "");
                        String version = channelObj.optString("version", "");
                        String configUrl = channelObj.optString("url", "");
                        
                        // Entries with an empty name or url are skipped silently.
                        if (!name.isEmpty() && !configUrl.isEmpty()) {
                            channelList.add(new ChannelConfigInfo(name, version, configUrl));
                            logger.log(Level.INFO, "解析配置项: name=" + name + ", version=" + version);
                        }
                    }
                }
                
                logger.log(Level.INFO, "成功获取配置列表，共 " + channelList.size() + " 个配置");
            } finally {
                // Runs after both a successful read and a read or parse failure.
                connection.disconnect();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "获取配置列表失败: " + channelListUrl, e);
        }
        
        return channelList;
    }
    
    /**
     * 从远程URL下载配置文件内容
     * @param configUrl 配置文件URL
     * @return 配置文件JSON字符串，失败返回null
     */
    public static String downloadConfig(String configUrl) {
        if (configUrl == null || configUrl.isEmpty()) {
            logger.log(Level.WARNING, "配置文件URL为空");
            return null;
        }
        
        try {
            logger.log(Level.INFO, "开始下载配置文件: " + configUrl);
            URL url = new URL(configUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                
                String configJson = response.toString();
                logger.log(Level.INFO, "成功下载配置文件，内容长度: " + configJson.length());
                
                // The text is returned unparsed, so its validity is left to the caller; any
                // failure above returns null instead.
                return configJson;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "下载配置文件失败: " + configUrl, e);
            return null;
        }
    }
    
    /**
     * 从远程获取配置列表并下载所有配置文件，逐个保存
     * @param channelListUrl 配置列表URL
     * @return 成功下载的配置数量
     */
    public static int downloadAndSaveAllConfigs(String channelListUrl) {
        List<ChannelConfigInfo> channelList = fetchChannelList(channelListUrl);
        // Covers both a failed fetch and a list with no usable entries.
        if (channelList.isEmpty()) {
            logger.log(Level.WARNING, "配置列表为空，无法下载");
            return 0;
        }
        
        int successCount = 0;
        for (ChannelConfigInfo channelInfo : channelList) {
            String channelName = channelInfo.getName();
            String configUrl = channelInfo.getUrl();
            
            try {
                // 下载配置文件
                String configJson = downloadConfig(configUrl);
                // A body that is only whitespace counts as a failure for this channel.
                if (configJson == null || configJson.trim().isEmpty()) {
                    logger.log(Level.WARNING, "下载的配置内容为空: " + channelName);
                    continue;
                }
                
                // 保存到文件
                boolean saved = ConfigFileUtils.saveConfigToFile(channelName, configJson);
                if (saved) {
                    successCount++;
                    logger.log(Level.INFO, "成功下载并保存配置: " + channelName);
                } else {
                    logger.log(Level.WARNING, "保存配置失败: " + channelName);
                }
            } catch (Exception e) {
                // An exception for one channel is logged and the loop continues with the rest.
                logger.log(Level.SEVERE, "处理配置失败: " + channelName, e);
            }
        }
        
        logger.log(Level.INFO, "配置下载完成，成功: " + successCount + "/" + channelList.size());
        // Counts only channels actually saved; less than channelList.size() means a partial
        // failure.
        return successCount;
    }
}
