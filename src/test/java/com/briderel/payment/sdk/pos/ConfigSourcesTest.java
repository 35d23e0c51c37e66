/*
 * Tests each way a channel config reaches the SDK: injection, a file path, a URL, the local config
 * folder, added providers and the remote channel list. It does this by routing a /sale request and
 * checking which path the local Terminal receives. config builds a minimal config whose /sale goes
 * to a given path, and saleVia returns the path the terminal saw, so a matching path shows which
 * config was used. Every test starts from TestSupport.reset with a fresh terminal answering
 * {"rc":"00"}.
 */
package com.briderel.payment.sdk.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briderel.payment.sdk.TestSupport;
import com.briderel.payment.sdk.TestSupport.Terminal;
import com.briderel.payment.sdk.pos.config.ConfigLoader;
import com.briderel.payment.sdk.pos.config.ConfigProvider;
import com.briderel.payment.sdk.utils.MD5Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 配置来源：注入、文件、URL、本地目录、提供者、远程渠道列表
 */
class ConfigSourcesTest {

    /** 渠道配置：统一API /sale 发送到渠道路径 path */
    private static String config(String channel, String path) {
        // The rc-to-code response mapping turns the terminal's {"rc":"00"} into a unified code.
        return "{\"channelName\":\"" + channel + "\",\"apis\":{\"/sale\":{\"api\":\"" + path + "\"}},\"responseMapping\":{\"rc\":\"code\"}}";
    }

    private Terminal terminal;

    @BeforeEach
    void reset() throws Exception {
        TestSupport.reset();
        // A terminal is created per test and closed in stop.
        terminal = new Terminal(t -> "{\"rc\":\"00\"}");
    }

    @AfterEach
    void stop() {
        terminal.close();
    }

    private String saleVia(String channel) {
        // Channel, host and port are given with each call, so no init is needed.
        UnifySDK.execute("{\"api\":\"/sale\"}", channel, "127.0.0.1", terminal.port());
        return terminal.path;
    }

    @Test
    void injectFileAndUrl() throws Exception {
        UnifySDK.injectChannelConfig("Inj", config("Inj", "/inj"));
        assertTrue(UnifySDK.isChannelSupported("Inj"));
        assertEquals("/inj", saleVia("Inj"));

        Map<String, String> configs = new HashMap<>();
        configs.put("InjA", config("InjA", "/a"));
        configs.put("InjB", config("InjB", "/b"));
        UnifySDK.injectChannelConfigs(configs);
        assertTrue(UnifySDK.isChannelSupported("InjA") && UnifySDK.isChannelSupported("InjB"));

        // Three injections are rejected: text that is not JSON, a config without apis, and a
        // checksum that does not match the content.
        assertThrows(RuntimeException.class, () -> UnifySDK.injectChannelConfig("Bad", "{not json"));
        assertThrows(RuntimeException.class, () -> UnifySDK.injectChannelConfig("Bad", "{\"channelName\":\"Bad\"}"));
        assertThrows(RuntimeException.class, () -> UnifySDK.injectChannelConfig("Bad",
            "{\"channelName\":\"Bad\",\"checksum\":\"0123\",\"apis\":{\"/sale\":{}}}"));
        // The rejected injections leave no config behind for Bad.
        assertFalse(UnifySDK.isChannelSupported("Bad"));

        Path file = Files.createTempFile("FromFile", ".json");
        Files.write(file, config("FromFile", "/file").getBytes(StandardCharsets.UTF_8));
        UnifySDK.loadChannelConfigFromFile("FromFile", file.toString());
        assertEquals("/file", saleVia("FromFile"));

        // The config server is closed before the sale, so the config loaded from the URL must
        // already be held by the SDK.
        try (Terminal server = new Terminal(t -> config("FromUrl", "/url"))) {
            UnifySDK.loadChannelConfigFromUrl("FromUrl", server.url() + "/FromUrl.json");
        }
        assertEquals("/url", saleVia("FromUrl"));

        // 校验和按 checksum 值置空后的原文计算；注入失败不替换已注入的有效配置
        String unsummed = "{\"checksum\":\"\"," + config("Sum", "/sum").substring(1);
        UnifySDK.injectChannelConfig("Sum", unsummed.replace("\"checksum\":\"\"", "\"checksum\":\"" + MD5Util.getMd5(unsummed) + "\""));
        assertEquals("/sum", saleVia("Sum"));
        assertThrows(RuntimeException.class, () -> UnifySDK.injectChannelConfig("Inj", "{not json"));
        // Clearing the cache makes loadConfig read Inj again from its injected source, which shows
        // the failed injection just above left the /inj config in place.
        ConfigLoader.clearCache("Inj");
        assertEquals("/inj", ConfigLoader.loadConfig("Inj").getApiConfig("/sale").getApi());
    }

    @Test
    void localConfigFolder() throws Exception {
        Path dir = Files.createTempDirectory("local");
        UnifySDK.setConfigDir(dir.toString());
        // Saving writes Saved.json into the directory set just above, and saleVia then loads it
        // from there.
        assertTrue(UnifySDK.saveChannelConfig("Saved", config("Saved", "/saved")));
        assertTrue(Files.exists(dir.resolve("Saved.json")));
        assertEquals("/saved", saleVia("Saved"));

        Map<String, String> configs = new HashMap<>();
        configs.put("SavedA", config("SavedA", "/a"));
        configs.put("SavedB", "{broken");
        // The broken entry does not stop the valid one, and the return value counts only
        // successful saves.
        assertEquals(1, UnifySDK.saveChannelConfigs(configs));

        UnifySDK.removeChannelConfig("Saved");
        // Removal leaves the saved file in place, so loading from local succeeds and the channel
        // becomes supported again.
        assertTrue(UnifySDK.loadChannelConfigFromLocal("Saved"));
        assertTrue(UnifySDK.isChannelSupported("Saved"));
        assertFalse(UnifySDK.loadChannelConfigFromLocal("Missing"));
        // An empty channel name and blank content throw IllegalArgumentException rather than
        // returning false.
        assertThrows(IllegalArgumentException.class, () -> UnifySDK.saveChannelConfig("", config("X", "/x")));
        assertThrows(IllegalArgumentException.class, () -> UnifySDK.saveChannelConfig("X", " "));
    }

    @Test
    void removeAndRefresh() throws Exception {
        UnifySDK.injectChannelConfig("Gone", config("Gone", "/gone"));
        // Removing an injected config makes the channel unsupported.
        UnifySDK.removeChannelConfig("Gone");
        assertFalse(UnifySDK.isChannelSupported("Gone"));

        UnifySDK.injectChannelConfig("Refr", config("Refr", "/old"));
        UnifySDK.init("Refr", "127.0.0.1", terminal.port());
        // Refreshing replaces the config and clears initialization, so init must be called again
        // before execute can be used without a channel.
        UnifySDK.refreshChannelConfig("Refr", config("Refr", "/new"));
        assertFalse(UnifySDK.isInitialized());
        UnifySDK.init("Refr", "127.0.0.1", terminal.port());
        UnifySDK.execute("{\"api\":\"/sale\"}");
        // The terminal receives the path from the refreshed config.
        assertEquals("/new", terminal.path);
    }

    @Test
    void addedProvidersServeTheirChannels() throws Exception {
        // An anonymous provider that serves only the Prov channel.
        UnifySDK.addConfigProvider(new ConfigProvider() {
            public String getConfig(String channelName) {
                return "Prov".equals(channelName) ? config("Prov", "/prov") : null;
            }

            public List<String> listChannels() {
                return Collections.singletonList("Prov");
            }

            public boolean hasConfig(String channelName) {
                return "Prov".equals(channelName);
            }
        });
        Path dir = Files.createTempDirectory("provider");
        Files.write(dir.resolve("FileProv.json"), config("FileProv", "/fileprov").getBytes(StandardCharsets.UTF_8));
        // A file provider over a separate directory supplies FileProv alongside the anonymous
        // provider.
        UnifySDK.addFileConfigProvider(dir.toString());

        // init is given no port here, and saleVia supplies the terminal port on each call.
        UnifySDK.init("Prov", "127.0.0.1");
        assertTrue(UnifySDK.isChannelSupported("FileProv"));
        assertEquals("/prov", saleVia("Prov"));
        assertEquals("/fileprov", saleVia("FileProv"));
    }

    @Test
    void downloadFromRemoteChannelList() throws Exception {
        Path dir = Files.createTempDirectory("download");
        UnifySDK.setConfigDir(dir.toString());
        // One server answers both requests. The channel list entry's URL takes its port from the
        // Host header so it points back at this server, and any other path returns the Remote
        // config.
        try (Terminal server = new Terminal(t -> t.path.endsWith("channelList.json")
                ? "{\"channelList\":[{\"name\":\"Remote\",\"version\":\"1\",\"url\":\"http://127.0.0.1:"
                    + t.headers.getFirst("Host").split(":")[1] + "/Remote.json\"}]}"
                : config("Remote", "/remote"))) {
            UnifySDK.setChannelListUrl(server.url() + "/channelList.json");
            // The config can arrive after downloadConfigs returns, so the loop polls for up to 10
            // seconds before the server closes.
            assertTrue(UnifySDK.downloadConfigs());
            long deadline = System.currentTimeMillis() + 10000;
            while (!UnifySDK.hasChannelConfig("Remote") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        }
        assertTrue(UnifySDK.hasChannelConfig("Remote"));
        // The downloaded config is also written to the configured directory as Remote.json.
        assertTrue(Files.exists(dir.resolve("Remote.json")));
    }
}
