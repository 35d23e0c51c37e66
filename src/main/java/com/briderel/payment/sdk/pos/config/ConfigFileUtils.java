/*
 * Reads and writes channel configuration files named after the channel, in a process-wide
 * directory that setConfigDir can change at any time. A read returns null for a missing file. A
 * save creates the directory and reports failure as false. Existence checks and listing delegate
 * to a new FileConfigProvider built on the current directory.
 */
package com.briderel.payment.sdk.pos.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 本地配置目录工具。
 *
 * 渠道配置保存为 {configDir}/{channelName}.json（与 FileConfigProvider 的命名相同，列出和检查也交给它），
 * 默认目录为用户目录下的 .unifysdk/config，可通过 setConfigDir 修改。
 */
public class ConfigFileUtils {

    private static final Logger logger = Logger.getLogger(ConfigFileUtils.class.getName());

    /**
     * The field is volatile, so a directory set by setConfigDir on one thread is seen by calls
     * made afterwards on other threads.
     */
    private static volatile String configDir =
        System.getProperty("user.home") + File.separator + ".unifysdk" + File.separator + "config";

    /**
     * 设置配置根目录
     */
    public static void setConfigDir(String dir) {
        configDir = dir;
        logger.log(Level.INFO, "设置本地配置目录: " + dir);
    }

    private static File configFile(String channelName) {
        return new File(configDir, channelName + ".json");
    }

    /**
     * 读取渠道配置文件
     *
     * @return 配置JSON字符串，文件不存在时返回null
     */
    public static String loadConfigFromFile(String channelName) throws IOException {
        File file = configFile(channelName);
        // isFile is false for a directory as well as for a missing path, so both cases return null
        // instead of throwing.
        if (!file.isFile()) {
            return null;
        }
        // The bytes are decoded as UTF-8, matching the encoding saveConfigToFile writes.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * 保存渠道配置到文件（目录不存在时自动创建）
     *
     * @return true-保存成功，false-保存失败
     */
    public static boolean saveConfigToFile(String channelName, String configJson) {
        try {
            File file = configFile(channelName);
            // createDirectories does nothing when the directory already exists.
            Files.createDirectories(file.getParentFile().toPath());
            // Files.write with no options truncates and replaces any existing file for the
            // channel.
            Files.write(file.toPath(), configJson.getBytes(StandardCharsets.UTF_8));
            logger.log(Level.INFO, "保存配置文件: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "保存配置文件失败: " + channelName, e);
            return false;
        }
    }

    /**
     * 检查渠道配置文件是否存在
     */
    public static boolean configFileExists(String channelName) throws Exception {
        // A provider is created per call, so it always sees the current configDir.
        return new FileConfigProvider(configDir).hasConfig(channelName);
    }

    /**
     * 列出本地配置目录中的所有渠道（按 .json 文件名）
     */
    public static List<String> listLocalConfigs() throws Exception {
        return new FileConfigProvider(configDir).listChannels();
    }
}
