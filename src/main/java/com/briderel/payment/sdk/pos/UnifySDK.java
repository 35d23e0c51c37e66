/*
 * Turns a unified JSON request into a call on one configured POS payment channel, turns the
 * channel's reply back into unified JSON, and verifies channel callback notifications. Shared
 * state lives in static volatile fields: init(), or the first execute() without a channel, stores
 * one ChannelConfig with a POS IP and port. An execute() that names a channel loads that channel's
 * config per call and leaves the shared state alone. Each execute() settles config and address,
 * maps parameters, runs optional middleware, signs, sends as form or JSON and maps the response,
 * returning SDKError strings on failure. The remaining methods inject, save, reload or remove
 * configs through ConfigLoader and start background downloads of remote configs.
 */
package com.briderel.payment.sdk.pos;

import com.briderel.payment.sdk.pos.channel.ChannelConstants;
import com.briderel.payment.sdk.pos.communication.CommunicationClient;
import com.briderel.payment.sdk.pos.communication.HttpCommunicationClient;
import com.briderel.payment.sdk.pos.config.ApiConfig;
import com.briderel.payment.sdk.pos.config.ChannelConfig;
import com.briderel.payment.sdk.pos.config.ConfigFileUtils;
import com.briderel.payment.sdk.pos.config.ConfigLoader;
import com.briderel.payment.sdk.pos.config.ConfigProvider;
import com.briderel.payment.sdk.pos.config.FileConfigProvider;
import com.briderel.payment.sdk.pos.config.RemoteConfigManager;
import com.briderel.payment.sdk.pos.config.SignConfig;
import com.briderel.payment.sdk.pos.config.TimeoutConfig;
import com.briderel.payment.sdk.pos.exception.SDKError;
import com.briderel.payment.sdk.pos.mapper.ParameterMapper;
import com.briderel.payment.sdk.pos.mapper.RequestParamMapper;
import com.briderel.payment.sdk.pos.middleware.ChannelMiddleware;
import com.briderel.payment.sdk.pos.middleware.MiddlewareRegistry;
import com.briderel.payment.sdk.pos.util.PathResolver;
import com.briderel.payment.sdk.utils.HttpMsgSender;
import com.briderel.payment.sdk.utils.JsonUtil;
import com.briderel.payment.sdk.utils.SignUtil;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一SDK主类
 * 静态方法调用，支持多渠道动态切换
 * 
 * 使用示例一：在 execute() 中动态指定渠道
 * <pre>
 * String response = UnifySDK.execute(requestJson, "Allinpay", "192.168.1.100");
 * </pre>
 * 
 * 使用示例二：先初始化，然后执行
 * <pre>
 * UnifySDK.init("Allinpay", "192.168.1.100");
 * String response = UnifySDK.execute(requestJsonString);
 * </pre>
 */
public class UnifySDK {
    /**
     * Single logger for all static methods; the FINE request dump in execute() is guarded by
     * isLoggable, so the copy used to drop _privateKey is built only when FINE is enabled.
     */
    private static final Logger logger = Logger.getLogger(UnifySDK.class.getName());
    
    // 线程安全的初始化标志
    private static volatile boolean initialized = false;
    /**
     * Set by init() or by execute()'s auto-initialization; a call that passes a blank posIp falls
     * back to it, even when that call names a different channel.
     */
    private static volatile String currentPosIp = null;
    /**
     * May stay null after init(channel, posIp); port resolution then moves on to the channel
     * config's getPort().
     */
    private static volatile String currentPosPort = null;
    /**
     * Config of the initialized channel; refreshChannelConfig() sets it back to null together with
     * initialized, which is why execute() checks it for null again before use.
     */
    private static volatile ChannelConfig currentConfig = null;
    // 初始化锁（用于确保线程安全）
    private static final Object initLock = new Object();
    
    // 通信客户端（默认使用HTTP实现，可以通过setCommunicationClient替换）
    private static volatile CommunicationClient communicationClient = new HttpCommunicationClient();
    
    // 配置列表地址（可选）
    private static volatile String channelListUrl = null;
    
    /**
     * 默认配置列表URL
     */
    private static final String DEFAULT_CHANNEL_LIST_URL = "http://config.example/channelList.json?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1769441607&Signature=YOUR_SIGNATURE";
    
    // 标记配置是否已下载（避免重复下载）
    private static volatile boolean configsDownloaded = false;
    
    /**
     * 设置自定义通信客户端
     * 用于支持不同的通信方式
     * 
     * @param client 自定义通信客户端实现
     * @throws IllegalArgumentException 如果client为null
     */
    public static void setCommunicationClient(CommunicationClient client) {
        // Rejecting null keeps the JSON send path in execute(), which reads this field without a
        // lock, from ever receiving a null client.
        if (client == null) {
            throw new IllegalArgumentException("通信客户端不能为空");
        }
        // Taken under initLock so the swap does not interleave with init() or
        // refreshChannelConfig(); execute() reads the volatile field once per call.
        synchronized (initLock) {
            communicationClient = client;
            logger.log(Level.INFO, "通信客户端已更新: " + client.getClass().getName());
        }
    }
    
    /**
     * 获取SDK支持的渠道名称列表
     */
    public static List<String> getSupportedChannels() {
        // Delegates to ChannelConstants; the same list is embedded in the unsupported-channel
        // messages of init() and execute().
        return ChannelConstants.getSupportedChannels();
    }
    
    /**
     * 检查渠道是否支持
     */
    public static boolean isChannelSupported(String channelName) {
        // Same check that init() and execute() apply before loading a channel config.
        return ChannelConstants.isSupported(channelName);
    }
    
    /**
     * 初始化SDK
     * 
     * @param channel 渠道名称（可通过 getSupportedChannels() 获取支持的渠道）
     * @param posIp POS设备IP地址
     * @throws IllegalArgumentException 如果参数为空
     * @throws RuntimeException 如果渠道不支持、配置加载失败或初始化失败
     */
    public static void init(String channel, String posIp) {
        // A null port makes later calls take the port from currentPosPort, which is then null, and
        // so from the channel config.
        init(channel, posIp, null);
    }
    
    /**
     * 初始化SDK（支持指定端口）
     * 
     * @param channel 渠道名称
     * @param posIp POS设备IP地址
     * @param posPort POS设备端口号（可选，为空时使用渠道配置中的端口）
     * @throws IllegalArgumentException 如果参数为空
     * @throws RuntimeException 如果渠道不支持、配置加载失败或初始化失败
     */
    public static void init(String channel, String posIp, String posPort) {
        // Argument checks run before the lock, so blank input throws IllegalArgumentException
        // directly instead of the RuntimeException wrapper used for failures inside the
        // synchronized block.
        if (channel == null || channel.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (posIp == null || posIp.isEmpty()) {
            throw new IllegalArgumentException("POS设备IP地址不能为空");
        }
        
        // initLock serializes this method with execute()'s auto-initialization and
        // refreshChannelConfig(), so the four static fields are written as one unit.
        synchronized (initLock) {
            try {
                // 处理 channelList.json 地址（优先级：setChannelListUrl() > DEFAULT_CHANNEL_LIST_URL）
                String urlToUse = (channelListUrl != null && !channelListUrl.isEmpty()) 
                    ? channelListUrl 
                    : DEFAULT_CHANNEL_LIST_URL;
                
                // urlToUse falls back to the non-empty DEFAULT_CHANNEL_LIST_URL, so this branch is
                // taken on every init(); only configsDownloaded decides whether a download starts.
                if (urlToUse != null && !urlToUse.isEmpty()) {
                    // 后台异步下载配置文件（不阻塞初始化）
                    if (!configsDownloaded) {
                        // The flag is set before the thread starts, so a second init() does not
                        // start a second download; setChannelListUrl() and downloadConfigs() clear
                        // it again.
                        configsDownloaded = true;
                        downloadConfigsAsync(urlToUse);
                    }
                }
                
                // 只在第一次需要时初始化配置系统
                if (!ConfigLoader.isDefaultConfigsPreloaded()) {
                    // Default configs are preloaded only while the loader reports them missing;
                    // the background download runs in parallel and may replace them later.
                    ConfigLoader.preloadAllConfigs();
                }
                
                // 检查渠道是否支持
                if (!ChannelConstants.isSupported(channel)) {
                    // This IllegalArgumentException is caught below and rethrown inside a
                    // RuntimeException, so callers see a RuntimeException for an unsupported
                    // channel.
                    throw new IllegalArgumentException(
                        "不支持的渠道: " + channel + "，支持的渠道: " + ChannelConstants.getSupportedChannels()
                    );
                }
                
                // 加载渠道配置
                ChannelConfig config = ConfigLoader.loadConfig(channel);
                logger.log(Level.INFO, "SDK初始化成功，渠道: " + channel + ", IP: " + posIp 
                    + ", Port: " + posPort);
                // A null config aborts before any static field changes, so an earlier successful
                // initialization stays in place.
                if (config == null) {
                    throw new RuntimeException("加载渠道配置失败: " + channel);
                }
                
                // 验证posIp参数
                if (posIp == null || posIp.isEmpty()) {
                    throw new IllegalArgumentException("POS设备IP地址不能为空");
                }
                
                // 保存到静态变量
                currentPosIp = posIp;
                currentPosPort = posPort;
                currentConfig = config;
                // Written last: because all four fields are volatile, a thread that reads
                // initialized as true also sees the IP, port and config written just before it.
                initialized = true;
                
                logger.log(Level.INFO, "SDK初始化成功，渠道: " + channel + ", IP: " + posIp + 
                          (posPort != null ? ", Port: " + posPort : ""));
            } catch (Exception e) {
                // Every failure in the block, including the checks above, ends here; static state
                // is written only after all checks pass, so a failed init() leaves the previous
                // state unchanged.
                logger.log(Level.SEVERE, "SDK初始化失败", e);
                throw new RuntimeException("SDK初始化失败: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * 检查SDK是否已初始化
     */
    public static boolean isInitialized() {
        // Turns false again when refreshChannelConfig() replaces the channel currently in use.
        return initialized;
    }
    
    /**
     * 执行API请求（使用init()中初始化的渠道，或根据请求参数中的 channel 和 posIp 自动初始化）
     * 
     * @param jsonString 统一的请求参数JSON字符串
     * @return 统一的响应JSON字符串，出错时返回错误JSON字符串
     */
    public static String execute(String jsonString) {
        // With no channel, execute() uses the initialized state or auto-initializes from the
        // request's own channel and posIp fields.
        return execute(jsonString, null, null, null);
    }
    
    /**
     * 执行API请求，在请求中动态传入渠道和IP
     * 
     * @param requestJsonString 统一的请求参数JSON字符串
     * @param channel 渠道名称
     * @param posIp POS设备IP地址
     * @return 统一的响应JSON字符串，出错时返回错误JSON字符串
     */
    public static String execute(String requestJsonString, String channel, String posIp) {
        // No port is passed, so it comes from currentPosPort or from the channel config.
        return execute(requestJsonString, channel, posIp, null);
    }
    
    /**
     * 解析连接超时时间（请求参数中的 _connectTimeout 优先）
     */
    private static int resolveConnectTimeout(JSONObject requestParams, TimeoutConfig timeoutConfig) {
        // Zero is a valid override and is returned as is; only a missing, negative or non-numeric
        // _connectTimeout falls through to the config value, or to 3000 ms when there is no
        // TimeoutConfig.
        if (requestParams != null) {
            if (requestParams.has("_connectTimeout")) {
                int val = requestParams.optInt("_connectTimeout", -1);
                // The string retry matters only when optInt could not use the value: for -5,
                // optInt gives -5 and parseInt("-5") still gives -5, so it is ignored; for "abc",
                // parseInt throws and -1 also leads to the fallback.
                if (val < 0 && requestParams.opt("_connectTimeout") != null) {
                    try {
                        val = Integer.parseInt(requestParams.optString("_connectTimeout", "-1"));
                    } catch (NumberFormatException e) {
                        val = -1;
                    }
                }
                if (val >= 0) {
                    return val;
                }
            }
        }
        return timeoutConfig != null ? timeoutConfig.getConnectTimeout() : 3000;
    }
    
    /**
     * 解析读取超时时间（请求参数中的 _readTimeout 优先，否则使用动态超时配置）
     */
    private static int resolveReadTimeout(JSONObject requestParams, String unifiedApi, TimeoutConfig timeoutConfig) {
        // Same parsing rules as resolveConnectTimeout; without an override the config may pick a
        // per-API timeout from unifiedApi and the request, and 10000 ms applies only when there is
        // no TimeoutConfig.
        if (requestParams != null) {
            if (requestParams.has("_readTimeout")) {
                int val = requestParams.optInt("_readTimeout", -1);
                if (val < 0 && requestParams.opt("_readTimeout") != null) {
                    try {
                        val = Integer.parseInt(requestParams.optString("_readTimeout", "-1"));
                    } catch (NumberFormatException e) {
                        val = -1;
                    }
                }
                if (val >= 0) {
                    return val;
                }
            }
        }
        return timeoutConfig != null ? timeoutConfig.getDynamicReadTimeout(unifiedApi, requestParams) : 10000;
    }
    
    /**
     * 获取配置并构建BaseURL
     * 
     * @return 配置和BaseURL，如果失败返回null
     */
    private static ConfigAndUrl getConfigAndBuildUrl(String channel, String posIp, String posPort) {
        ChannelConfig config = null;
        String targetPosIp = null;
        String targetPosPort = null;
        
        if (channel != null && !channel.isEmpty()) {
            if (!ChannelConstants.isSupported(channel)) {
                logger.log(Level.SEVERE, "不支持的渠道: " + channel);
                return null;
            }
            try {
                config = ConfigLoader.loadConfig(channel);
                targetPosIp = (posIp != null && !posIp.isEmpty()) ? posIp 
                    : (currentPosIp != null && !currentPosIp.isEmpty()) ? currentPosIp : null;
                if (targetPosIp == null) {
                    logger.log(Level.SEVERE, "POS设备IP地址不能为空");
                    return null;
                }
                targetPosPort = (posPort != null && !posPort.isEmpty()) ? posPort 
                    : (currentPosPort != null && !currentPosPort.isEmpty()) ? currentPosPort : config.getPort();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "动态加载渠道配置失败: " + channel, e);
                return null;
            }
        } else {
            if (!initialized) {
                logger.log(Level.SEVERE, "SDK未初始化");
                return null;
            }
            config = currentConfig;
            targetPosIp = (posIp != null && !posIp.isEmpty()) ? posIp : currentPosIp;
            targetPosPort = (posPort != null && !posPort.isEmpty()) ? posPort 
                : (currentPosPort != null && !currentPosPort.isEmpty()) ? currentPosPort : config.getPort();
        }
        
        // 构建BaseURL
        String baseUrl = targetPosIp.startsWith("http") ? targetPosIp : "http://" + targetPosIp + ":" + targetPosPort;
        return new ConfigAndUrl(config, baseUrl);
    }
    
    /**
     * 配置和BaseURL的内部类
     */
    private static class ConfigAndUrl {
        final ChannelConfig config;
        final String url;
        ConfigAndUrl(ChannelConfig config, String url) {
            this.config = config;
            this.url = url;
        }
    }
    
    /**
     * 执行API请求（便捷方法，只传入渠道）
     * 
     * @param requestJsonString 统一的请求参数JSON字符串
     * @param channel 渠道名称
     * @return 统一的响应JSON字符串，出错时返回错误JSON字符串
     */
    public static String execute(String requestJsonString, String channel) {
        // Same as passing null IP and port: a blank IP then falls back to currentPosIp, so
        // switching channel can reuse the address stored by init().
        return execute(requestJsonString, channel, null, null);
    }
    
    /**
     * 执行API请求（支持指定渠道、IP和端口，线程安全）
     * 
     * @param requestJsonString 统一的请求参数JSON字符串
     * @param channel 渠道名称，可选（如果提供则使用该渠道，否则使用init()中初始化的渠道）
     * @param posIp POS设备IP地址，可选（如果提供则使用该IP，否则使用init()中的IP）
     * @param posPort POS设备端口号，可选（如果提供则使用该端口，否则使用init()中的端口或渠道配置中的端口）
     * @return 统一的响应JSON字符串，出错时返回错误JSON字符串
     */
    public static String execute(String requestJsonString, String channel, String posIp, String posPort) {
        // Runs in two phases: the branches below only settle config, targetPosIp and
        // targetPosPort, parsing the request early where needed, and the try block after them
        // maps, signs, sends and maps the response; each setup failure returns an SDKError string
        // early.
        ChannelConfig config = null;
        String targetPosIp = null;
        String targetPosPort = null;
        // Parsed once and then reused: the environment check needs _env before the address is
        // validated, and the main flow takes the same object instead of parsing again.
        JSONObject parsedParams = null;
        
        // 如果请求参数中包含渠道名称和IP，也尝试从请求参数中获取（作为备选方案）
        
        // 确定使用的渠道和IP（按优先级）
        if (channel != null && !channel.isEmpty()) {
            // 优先使用传入的渠道和IP（动态切换）
            try {
                // 确保配置已初始化
                if (!ConfigLoader.isDefaultConfigsPreloaded()) {
                    // This path locks ConfigLoader.class rather than initLock and checks again
                    // inside the lock, so concurrent explicit-channel calls do not both preload
                    // the defaults.
                    synchronized (ConfigLoader.class) {
                        if (!ConfigLoader.isDefaultConfigsPreloaded()) {
                            ConfigLoader.preloadAllConfigs();
                        }
                    }
                }
                
                // 检查渠道是否支持
                if (!ChannelConstants.isSupported(channel)) {
                    // Returned, not thrown: this path reports setup errors as SDKError JSON
                    // strings like the rest of execute().
                    return SDKError.createSDKError(
                        "不支持的渠道: " + channel + "，支持的渠道: " + ChannelConstants.getSupportedChannels());
                }
                
                // 加载渠道配置
                config = ConfigLoader.loadConfig(channel);
                
                // 先解析请求参数，检查是否有环境参数（用于判断是否需要 posIp）
                if (parsedParams == null) {
                    // A parse failure is swallowed and parsedParams stays null; the main try block
                    // then parses again, and the resulting JSONException becomes an
                    // invalid-request error.
                    try {
                        parsedParams = new JSONObject(requestJsonString);
                    } catch (Exception e) {
                        // 解析失败，后续会在主流程中处理错误
                        parsedParams = null;
                    }
                }
                
                // 检查是否有环境参数
                boolean useEnvironment = false;
                // useEnvironment becomes true only when _env is non-blank and the config maps it
                // to a non-blank base URL; it only relaxes the IP requirement, and the URL itself
                // is chosen later from _env again.
                if (parsedParams != null) {
                    String env = parsedParams.optString("_env", null);
                    if (env != null && !env.trim().isEmpty()) {
                        String envBaseUrl = config.getBaseUrlByEnvironment(env.trim());
                        if (envBaseUrl != null && !envBaseUrl.trim().isEmpty()) {
                            useEnvironment = true;
                            logger.log(Level.INFO, "检测到环境参数: " + env + "，将使用环境配置的baseUrl，posIp可以为空");
                        }
                    }
                }
                
                // 验证IP地址（如果使用环境配置，可以为空）
                if (posIp != null && !posIp.isEmpty()) {
                    // Priority is the posIp argument, then the IP stored by init(); with neither,
                    // a usable _env is the only way to go on, leaving targetPosIp null.
                    targetPosIp = posIp;
                } else if (currentPosIp != null && !currentPosIp.isEmpty()) {
                    targetPosIp = currentPosIp;
                } else if (!useEnvironment) {
                    return SDKError.createSDKError(
                        "POS设备IP地址不能为空，请传入posIp参数、先调用init()方法，或在请求参数中指定_env环境参数（如果配置了环境地址）");
                }
                
                // 处理端口
                targetPosPort = (posPort != null && !posPort.isEmpty()) ? posPort : currentPosPort;
                // Port priority mirrors the IP: argument, currentPosPort, then config.getPort();
                // the port is still resolved when an _env base URL will later replace the whole
                // address.
                if (targetPosPort == null || targetPosPort.isEmpty()) {
                    targetPosPort = config.getPort();
                }
                
                logger.log(Level.INFO, "动态切换渠道: " + channel + ", IP: " + targetPosIp + ", Port: " + targetPosPort);
            } catch (Exception e) {
                // Any exception from preloading, the support check or loading the config becomes
                // an SDKError string; no static state changed on this path.
                logger.log(Level.SEVERE, "动态加载渠道配置失败: " + channel, e);
                return SDKError.createSDKError(
                    "加载渠道配置失败: " + channel + ", 错误: " + e.getMessage());
            }
        } else {
            // 未传入渠道：使用已初始化的配置，未初始化时尝试根据请求参数中的 channel 和 posIp 自动初始化
            if (!initialized) {
                // Auto-initialization is taken only while nothing has initialized the SDK; the
                // lock plus the second check stop two first calls from both writing the static
                // fields.
                synchronized (initLock) {
                    // 双重检查，避免重复初始化
                    if (!initialized) {
                        // JSON parse errors are not swallowed here: a malformed request cannot be
                        // auto-initialized, so the JSONException handler below returns its own
                        // message.
                        try {
                            if (parsedParams == null) {
                                parsedParams = new JSONObject(requestJsonString);
                            }
                            // Reads the request's top-level channel and posIp fields; the posIp
                            // and posPort arguments of execute() are not consulted for
                            // auto-initialization.
                            String requestChannel = parsedParams.optString("channel", null);
                            String requestPosIp = parsedParams.optString("posIp", null);
                            
                            // 如果请求参数中包含渠道和IP，尝试自动初始化
                            if (requestChannel != null && !requestChannel.isEmpty() && 
                                requestPosIp != null && !requestPosIp.isEmpty()) {
                                
                                logger.log(Level.INFO, "检测到未初始化，尝试自动初始化: channel=" + requestChannel + ", posIp=" + requestPosIp);
                                
                                // 确保配置已初始化
                                if (!ConfigLoader.isDefaultConfigsPreloaded()) {
                                    ConfigLoader.preloadAllConfigs();
                                }
                                
                                // 检查渠道是否支持
                                if (!ChannelConstants.isSupported(requestChannel)) {
                                    // Unlike init(), an unsupported channel returns an SDKError
                                    // string and leaves initialized false, so the next call tries
                                    // again.
                                    return SDKError.createSDKError(
                                        "不支持的渠道: " + requestChannel + "，支持的渠道: " + ChannelConstants.getSupportedChannels());
                                }
                                
                                // 加载渠道配置
                                ChannelConfig tempConfig = ConfigLoader.loadConfig(requestChannel);
                                if (tempConfig == null) {
                                    return SDKError.createSDKError(
                                        "加载渠道配置失败: " + requestChannel);
                                }
                                
                                // 验证IP地址
                                if (requestPosIp == null || requestPosIp.isEmpty()) {
                                    return SDKError.createSDKError("POS设备IP地址不能为空");
                                }
                                
                                // 自动初始化成功
                                config = tempConfig;
                                // From here the request's channel becomes global state as init()
                                // would set it, so later calls without a channel reuse it.
                                targetPosIp = requestPosIp;
                                String requestPosPort = parsedParams.optString("posPort", null);
                                
                                // 设置全局初始化状态
                                currentPosIp = requestPosIp;
                                // posPort from the request may be null and is stored as is; the
                                // port for this call then comes from config.getPort().
                                currentPosPort = requestPosPort;
                                currentConfig = config;
                                // Written after the other three volatile fields, as in init(), so
                                // a reader that sees true also sees complete state.
                                initialized = true;
                                
                                // 处理端口
                                if (requestPosPort != null && !requestPosPort.isEmpty()) {
                                    targetPosPort = requestPosPort;
                                } else {
                                    targetPosPort = config.getPort();
                                }
                                
                                logger.log(Level.INFO, "自动初始化成功");
                            } else {
                                // 请求参数中没有渠道和IP，返回错误提示
                                return SDKError.createSDKError(
                                    "SDK未初始化，请先调用 init() 方法或在 execute() 中传入渠道参数，" +
                                    "或在请求参数中包含 channel 和 posIp 字段");
                            }
                        } catch (JSONException e) {
                            logger.log(Level.WARNING, "自动初始化失败：请求参数格式错误", e);
                            return SDKError.createSDKError(
                                "SDK未初始化且请求参数格式错误，请先调用 init() 方法或在 execute() 中传入渠道参数");
                        } catch (Exception e) {
                            // Any other exception, for example from preloading or loadConfig, also
                            // leaves initialized false and is returned as an SDKError string.
                            logger.log(Level.SEVERE, "自动初始化失败", e);
                            return SDKError.createSDKError(
                                "SDK未初始化且自动初始化失败: " + e.getMessage() + "。" +
                                "建议：请先调用 init(channel, posIp) 方法进行初始化");
                        }
                    }
                }
            }
            
            // 如果已经初始化了（可能是其他线程初始化的），使用已初始化的配置
            if (initialized) {
                // Reached after auto-initialization above and also when init() or another thread
                // set the state earlier; config is taken from currentConfig only if
                // auto-initialization did not already fill it.
                if (config == null) {
                    config = currentConfig;
                }
                // Parse failure is swallowed again so that the error surfaces from the main try
                // block.
                if (parsedParams == null) {
                    try {
                        parsedParams = new JSONObject(requestJsonString);
                    } catch (Exception e) {
                        // 解析失败，后续会在主流程中处理错误
                        parsedParams = null;
                    }
                }
                boolean useEnvironment = false;
                if (parsedParams != null && config != null) {
                    String env = parsedParams.optString("_env", null);
                    if (env != null && !env.trim().isEmpty()) {
                        String envBaseUrl = config.getBaseUrlByEnvironment(env.trim());
                        if (envBaseUrl != null && !envBaseUrl.trim().isEmpty()) {
                            useEnvironment = true;
                            logger.log(Level.INFO, "检测到环境参数: " + env + "，将使用环境配置的baseUrl，posIp可以为空");
                        }
                    }
                }
                // 如果使用全局配置，确保IP和端口已设置
                if (targetPosIp == null || targetPosIp.isEmpty()) {
                    // Keeps an IP already set by auto-initialization; otherwise the posIp argument
                    // wins over the stored IP.
                    targetPosIp = (posIp != null && !posIp.isEmpty()) ? posIp : currentPosIp;
                }
                // Port order: value from auto-initialization, posPort argument, currentPosPort,
                // then the config's port; config can be null here if refreshChannelConfig()
                // cleared it after initialized was read.
                if (targetPosPort == null || targetPosPort.isEmpty()) {
                    if (posPort != null && !posPort.isEmpty()) {
                        targetPosPort = posPort;
                    } else if (currentPosPort != null && !currentPosPort.isEmpty()) {
                        targetPosPort = currentPosPort;
                    } else if (config != null) {
                        targetPosPort = config.getPort();
                    }
                }
            }
            
            // 验证配置是否已正确初始化（防止竞态条件导致的NullPointerException）
            if (config == null) {
                // Covers the window in which refreshChannelConfig() sets currentConfig to null
                // between the initialized check and the read of currentConfig.
                return SDKError.createSDKError(
                    "SDK配置未正确初始化：config为null。请检查初始化状态");
            }
            
            // 验证IP地址（如果使用环境配置，可以为空）
            // 先检查是否有环境参数（用于判断是否需要 posIp）
            boolean useEnvironment = false;
            // The _env check is repeated with the config finally chosen, because the IP rule below
            // needs to know whether an environment base URL can replace the POS address.
            if (parsedParams == null) {
                try {
                    parsedParams = new JSONObject(requestJsonString);
                } catch (Exception e) {
                    // 解析失败，后续会在主流程中处理错误
                    parsedParams = null;
                }
            }
            if (parsedParams != null) {
                String env = parsedParams.optString("_env", null);
                if (env != null && !env.trim().isEmpty()) {
                    String envBaseUrl = config.getBaseUrlByEnvironment(env.trim());
                    if (envBaseUrl != null && !envBaseUrl.trim().isEmpty()) {
                        useEnvironment = true;
                        logger.log(Level.INFO, "检测到环境参数: " + env + "，将使用环境配置的baseUrl，posIp可以为空");
                    }
                }
            }
            
            // A missing IP is fatal only without a usable _env; for example {"_env":"test"} passes
            // with no posIp when the config maps test to a non-blank base URL.
            if ((targetPosIp == null || targetPosIp.isEmpty()) && !useEnvironment) {
                return SDKError.createSDKError(
                    "SDK配置未正确初始化：posIp为null或空。请传入posIp参数、先调用init()方法，或在请求参数中指定_env环境参数（如果配置了环境地址）");
            }
            // Unlike the IP, the port is required on this path whether or not _env is present.
            if (targetPosPort == null || targetPosPort.isEmpty()) {
                return SDKError.createSDKError(
                    "SDK配置未正确初始化：posPort为null或空。请检查初始化状态");
            }
        }
        
        // All request processing from here shares the handlers at the end, which turn each failure
        // into a typed SDKError string.
        try {
            // 1. 解析统一的请求参数
            // 如果已经解析过（环境检查阶段），直接使用，避免重复解析
            JSONObject unifiedParams;
            // If early parsing failed, parsing here throws JSONException, which the handler
            // classifies as a request error because the throwing frame is in execute().
            if (parsedParams != null) {
                unifiedParams = parsedParams;
            } else {
                unifiedParams = new JSONObject(requestJsonString);
            }
            if (logger.isLoggable(Level.FINE)) {
                // 日志中不输出私钥
                JSONObject loggedParams = new JSONObject(unifiedParams.toString());
                loggedParams.remove("_privateKey");
                logger.log(Level.FINE, "收到统一请求参数: " + loggedParams.toString());
            }
            
            // 2. 获取统一API名称
            String unifiedApi = unifiedParams.optString("api", null);
            // optString with a null default yields null only for an absent or JSON null api; an
            // empty string passes and is looked up like any other name.
            if (unifiedApi == null) {
                return SDKError.createInvalidRequestError("请求参数中必须包含api字段");
            }
            
            // 3. 获取API配置
            ApiConfig apiConfig = config.getApiConfig(unifiedApi);
            // Only APIs listed in the channel config can be called; the unified name is the lookup
            // key.
            if (apiConfig == null) {
                return SDKError.createInvalidRequestError("不支持的API: " + unifiedApi);
            }
            
            // 4. 获取渠道API地址和HTTP方法
            String channelApi = apiConfig.getApi();
            // The channel path and HTTP method come from the config entry; httpMethod is passed on
            // only in the JSON send path.
            String httpMethod = apiConfig.getMethod();
            logger.log(Level.FINE, "API映射: " + unifiedApi + " -> " + channelApi + " (方法: " + httpMethod + ")");
            
            // 如果是通联，销售金额需要加上小费金额
            if (ChannelConstants.ALLINPAY.equals(config.getChannelName())) {
                // For the channel equal to ChannelConstants.ALLINPAY, /sale sends the tip
                // included: orderAmount "10.00" and tipAmount "1.50" become orderAmount "11.50",
                // and a missing field counts as "0".
                if ("/sale".equals(unifiedApi)) {
                    // BigDecimal keeps the amounts exact; a non-numeric amount throws
                    // NumberFormatException, an IllegalArgumentException, so the handler returns
                    // an invalid-request error.
                    BigDecimal orderAmount = new BigDecimal(unifiedParams.optString("orderAmount", "0"));
                    BigDecimal tipAmount = new BigDecimal(unifiedParams.optString("tipAmount", "0"));
                    unifiedParams.put("orderAmount", orderAmount.add(tipAmount).toPlainString());
                }
            }
            
            // 如果是通联，退款金额需要加上退款小费金额
            if (ChannelConstants.ALLINPAY.equals(config.getChannelName())) {
                // Same adjustment for /refund: refundTipAmount is added into refundOrderAmount
                // before mapping, so "5" plus "0.5" gives "5.5".
                if ("/refund".equals(unifiedApi)) {
                    BigDecimal refundOrderAmount = new BigDecimal(unifiedParams.optString("refundOrderAmount", "0"));
                    BigDecimal refundTipAmount = new BigDecimal(unifiedParams.optString("refundTipAmount", "0"));
                    unifiedParams.put("refundOrderAmount", refundOrderAmount.add(refundTipAmount).toPlainString());
                }
            }
            
            // 5. 将统一参数转换为渠道格式
            JSONObject channelRequestParams = RequestParamMapper.mapParams(unifiedApi, unifiedParams, apiConfig, config.getConfig(), config);
            // Mapping follows the amount adjustment, so the mapped request carries the
            // tip-inclusive amount, and precedes signing, so the signature is computed over the
            // mapped fields.
            logger.log(Level.INFO, "映射后的请求参数: " + channelRequestParams.toString());
            
            // 5.1 中间件：请求前处理（如果渠道注册了且启用了中间件）
            ChannelMiddleware middleware = MiddlewareRegistry.getIfEnabled(config.getChannelName(), config);
            // Middleware runs only when the registry returns one for this channel and config; the
            // same instance is used again for afterResponse.
            if (middleware != null) {
                try {
                    // The returned object replaces the mapped parameters; if beforeRequest throws,
                    // the mapped parameters stay as they were and the request goes on.
                    channelRequestParams = middleware.beforeRequest(unifiedApi, channelRequestParams, unifiedParams, config);
                    logger.log(Level.FINE, "中间件请求前处理完成");
                } catch (Exception e) {
                    logger.log(Level.WARNING, "中间件请求前处理异常", e);
                    // 中间件异常不影响主流程，继续执行
                }
            }
            
            // 6. 添加签名（密钥从请求参数中传入）
            SignConfig signConfig = config.getConfig().getSignConfig();
            
            // 检查请求参数中是否传入了公钥和私钥
            String requestPrivateKey = unifiedParams.optString("_privateKey", null);
            // Keys arrive in the request as _privateKey and _publicKey and are read from
            // unifiedParams after channelRequestParams has already been built.
            String requestPublicKey = unifiedParams.optString("_publicKey", null);
            
            // When the channel config defines signing, its label, type and location are kept but
            // the key material must come from the request; a missing _privateKey stops the call.
            if (signConfig != null) {
                // 配置了签名信息，私钥必须从请求参数中传入
                JSONObject signConfigJson = new JSONObject();
                signConfigJson.put("signLabel", signConfig.getSignLabel());
                signConfigJson.put("signType", signConfig.getSignType());
                signConfigJson.put("signatureLocation", signConfig.getSignatureLocation());
                
                if (requestPrivateKey == null || requestPrivateKey.trim().isEmpty()) {
                    return SDKError.createSDKError(
                        "签名配置存在但未在请求参数中传入私钥（_privateKey字段），请检查请求参数");
                }
                signConfigJson.put("privateKeyContent", requestPrivateKey);
                // 如果请求参数中也传入了公钥，也使用它
                if (requestPublicKey != null && !requestPublicKey.trim().isEmpty()) {
                    signConfigJson.put("publicKeyContent", requestPublicKey);
                }
                
                // 创建签名配置（包含可能的公钥）
                signConfig = new SignConfig(signConfigJson);
                logger.log(Level.INFO, "使用请求参数中的密钥进行签名");
                // 从请求参数中移除私钥和公钥字段，避免发送到渠道API
                unifiedParams.remove("_privateKey");
                // Removed from unifiedParams, which is later handed to the HTTP client and read
                // for paramType, _env and timeouts; channelRequestParams is not changed by this
                // removal.
                unifiedParams.remove("_publicKey");
            } else {
                // 配置中没有签名配置，尝试从请求参数中创建
                if (requestPrivateKey != null && !requestPrivateKey.trim().isEmpty()) {
                    // Without configured signing, a request that brings _privateKey is still
                    // signed with defaults (label signature, type RSA2, location params); without
                    // the key nothing is signed.
                    JSONObject signConfigJson = new JSONObject();
                    signConfigJson.put("signLabel", "signature"); // 默认字段名
                    signConfigJson.put("signType", "RSA2"); // 默认签名类型
                    signConfigJson.put("signatureLocation", "params"); // 默认参数位置
                    signConfigJson.put("privateKeyContent", requestPrivateKey);
                    if (requestPublicKey != null && !requestPublicKey.trim().isEmpty()) {
                        signConfigJson.put("publicKeyContent", requestPublicKey);
                    }
                    
                    signConfig = new SignConfig(signConfigJson);
                    logger.log(Level.INFO, "从请求参数中创建新的签名配置");
                    
                    // 从请求参数中移除私钥和公钥字段
                    unifiedParams.remove("_privateKey");
                    unifiedParams.remove("_publicKey");
                }
            }
            
            // signConfig is null only when neither the config nor the request supplied signing;
            // that case gets an empty SignConfig below so later code can call its getters.
            if (signConfig != null) {
                String signLabel = signConfig.getSignLabel();
                if (signLabel != null && !signLabel.trim().isEmpty()) {
                    try {
                        // 获取实际用于签名的私钥内容
                        String privateKeyContent = signConfig.getEffectivePrivateKey();
                        // getEffectivePrivateKey decides which key content is used; a blank result
                        // skips signing with a warning instead of failing the request.
                        if (privateKeyContent == null || privateKeyContent.trim().isEmpty()) {
                            // 签名配置存在但未配置私钥，跳过签名
                            logger.log(Level.WARNING, "签名配置存在但未配置私钥内容，跳过签名");
                        } else {
                            // 获取签名类型
                            String signType = signConfig.getSignType();
                            logger.log(Level.FINE, "使用签名类型: " + signType);
                            
                            // 优先使用JSON字符串签名方式，失败时回退到Map签名方式
                            String signature;
                            // JSON-string signing is tried first; any exception from it falls back
                            // to signing the same parameters as a UTF-8 Map, and only a failure
                            // there reaches the SEVERE handler below.
                            try {
                                // 方式1：JSON字符串签名
                                String jsonString = channelRequestParams.toString();
                                signature = SignUtil.signJsonString(jsonString, signLabel, 
                                    privateKeyContent, signType);
                                logger.log(Level.FINE, "使用JSON字符串签名方式");
                            } catch (Exception e) {
                                // 方式2：Map签名方式
                                logger.log(Level.FINE, "JSON字符串签名失败，回退到Map签名方式: " + e.getMessage());
                                Map<String, Object> paramsMap = JsonUtil.toMap(channelRequestParams);
                                signature = SignUtil.sign(paramsMap, "UTF-8", signLabel, 
                                    privateKeyContent, signType);
                            }
                            
                            // 根据签名位置决定放在params还是header中
                            if (signConfig.isSignatureInHeader()) {
                                // 签名放在header中，先暂存到unifiedParams中，发送请求前再标记到channelRequestParams
                                unifiedParams.put("_signature_" + signLabel, signature);
                                // For header placement the signature waits in unifiedParams under
                                // _signature_<label>, such as _signature_sign, and is moved into
                                // channelRequestParams only in the JSON path for
                                // HttpCommunicationClient.
                                logger.log(Level.INFO, "签名将放在Header中: " + signLabel + " = " + signature + " (签名类型: " + signType + ")");
                            } else {
                                // 签名放在params中
                                channelRequestParams.put(signLabel, signature);
                                // For params placement the signature is added after it was
                                // computed, so it is not part of the content it signs.
                                logger.log(Level.INFO, "添加签名参数: " + signLabel + " = " + signature + " (签名类型: " + signType + ")");
                            }
                            logger.log(Level.INFO, "最终请求参数（包含签名）: " + channelRequestParams.toString());
                        }
                    } catch (Exception e) {
                        // If both signing methods fail the request is aborted with an SDKError
                        // instead of being sent unsigned.
                        logger.log(Level.SEVERE, "生成签名失败", e);
                        return SDKError.createSDKError("签名生成失败: " + e.getMessage());
                    }
                } else {
                    logger.log(Level.INFO, "签名标签为空，跳过签名");
                }
            } else {
                // 没有配置signConfig，使用空的SignConfig
                signConfig = new SignConfig(null);
                // From here signConfig is never null; the form path reads its sign type and key
                // contents.
                logger.log(Level.FINE, "未配置signConfig，无需签名");
            }
            
            // 7. API路径中的%s占位符暂不处理
            
            // 8. 根据环境配置选择baseUrl（如果提供了环境参数且配置存在）
            String baseUrl = null;
            // _env is read from unifiedParams once more; a non-blank base URL for it replaces the
            // POS address entirely, so targetPosIp and targetPosPort are not used.
            String env = unifiedParams.optString("_env", null);
            if (env != null && !env.trim().isEmpty()) {
                String envBaseUrl = config.getBaseUrlByEnvironment(env.trim());
                if (envBaseUrl != null && !envBaseUrl.trim().isEmpty()) {
                    baseUrl = envBaseUrl.trim();
                    logger.log(Level.INFO, "使用环境配置的baseUrl: " + env + " -> " + baseUrl);
                    // 从统一参数中移除_env字段，避免发送到渠道API
                    unifiedParams.remove("_env");
                } else {
                    // An _env without a usable base URL stays in unifiedParams and the POS address
                    // is used instead.
                    logger.log(Level.WARNING, "环境配置不存在或baseUrl为空: " + env + "，使用传入的posIp");
                }
            }
            
            // 9. 构建完整的URL（如果baseUrl不为null，使用baseUrl；否则使用posIp和port）
            if (baseUrl == null || baseUrl.isEmpty()) {
                baseUrl = targetPosIp.startsWith("http") ? targetPosIp : "http://" + targetPosIp + ":" + targetPosPort;
            }
            String url;
            // 确保 channelApi 不为 null 且不为空
            if (channelApi != null && !channelApi.trim().isEmpty()) {
                // 确保 baseUrl 和 channelApi 之间有正确的 / 分隔符
                if (baseUrl.endsWith("/") && channelApi.startsWith("/")) {
                    // baseUrl 以 / 结尾，channelApi 以 / 开头，去掉 channelApi 的开头 / 避免重复
                    url = baseUrl + channelApi.substring(1);
                } else if (!baseUrl.endsWith("/") && !channelApi.startsWith("/")) {
                    // baseUrl 不以 / 结尾，channelApi 不以 / 开头，添加 / 分隔符
                    url = baseUrl + "/" + channelApi;
                } else {
                    // 其他情况（一个有 /，一个没有），直接拼接
                    url = baseUrl + channelApi;
                }
            } else {
                // channelApi 为 null 或空，只使用 baseUrl
                url = baseUrl;
            }
            logger.log(Level.INFO, "请求URL: " + url);
            
            // 10. 根据请求参数或配置文件中的paramType参数选择发送方式（Form表单或JSON）
            // 优先使用请求参数中的paramType，如果没有则使用配置文件中的paramType
            String paramType = unifiedParams.has("paramType") 
                ? unifiedParams.optString("paramType")
                : config.getParamType();
            // paramType from the request, even an empty one, wins over the config; only the exact
            // value "form" selects form posting, and anything else goes to the JSON client.
            JSONObject channelResponse;
            if ("form".equals(paramType)) {
                String signType = signConfig.getSignType();
                logger.log(Level.FINE, "Form模式使用签名类型: " + signType);
                
                // 解析超时配置
                TimeoutConfig timeoutConfig = config.getConfig() != null ? config.getConfig().getTimeouts() : null;
                // Timeouts are resolved only in form mode; the JSON path hands config and request
                // to the client instead.
                int connectTimeoutMs = resolveConnectTimeout(unifiedParams, timeoutConfig);
                int readTimeoutMs = resolveReadTimeout(unifiedParams, unifiedApi, timeoutConfig);
                logger.log(Level.FINE, "Form模式超时: connectTimeout=" + connectTimeoutMs + "ms, readTimeout=" + readTimeoutMs + "ms");
                // 使用form表单以POST方式发送请求
                Map<String, Object> paramsMap = JsonUtil.toMap(channelRequestParams);
                // The key contents and sign type travel with the already signed parameter map;
                // null is passed where the helper takes a publicKeyLabel.
                channelResponse = HttpMsgSender.post(
                    url,
                    paramsMap,
                    null, // 不需要publicKeyLabel
                    signConfig.getSignLabel(),
                    connectTimeoutMs,
                    readTimeoutMs,
                    signConfig.getPrivateKeyContent(),
                    signConfig.getPublicKeyContent(),
                    signType
                );
            } else {
                // 使用JSON格式发送请求
                CommunicationClient client = communicationClient;
                // The field is read once into a local so a concurrent setCommunicationClient()
                // cannot switch clients mid-call; only the HttpCommunicationClient subtype gets
                // the extended call with API config and unified parameters.
                if (client instanceof HttpCommunicationClient) {
                    HttpCommunicationClient httpClient = (HttpCommunicationClient) client;
                    // 检查签名是否在Header中
                    if (signConfig != null && signConfig.isSignatureInHeader()) {
                        // Moves a header-placed signature from its _signature_<label> slot into
                        // channelRequestParams as _header_signature_<label>, the only form in
                        // which it reaches the client.
                        String signLabel = signConfig.getSignLabel();
                        if (signLabel != null && !signLabel.isEmpty()) {
                            String signatureKey = "_signature_" + signLabel;
                            if (unifiedParams.has(signatureKey)) {
                                String signature = unifiedParams.getString(signatureKey);
                                // 临时标记：将签名也放到channelRequestParams中，但标记为header字段
                                channelRequestParams.put("_header_signature_" + signLabel, signature);
                                // 移除临时签名字段，避免重复
                                unifiedParams.remove(signatureKey);
                                logger.log(Level.FINE, "签名已标记为放在Header中: " + signLabel);
                            }
                        }
                    }
                    // unifiedParams is passed too, with _privateKey, _publicKey and any applied
                    // _env already removed.
                    channelResponse = httpClient.sendRequest(url, channelRequestParams, config, httpMethod, unifiedApi, apiConfig, config.getConfig(), unifiedParams);
                } else {
                    // Custom clients get only URL, parameters, config and method; a header-placed
                    // signature is not moved for them.
                    channelResponse = client.sendRequest(url, channelRequestParams, config, httpMethod);
                }
            }
            logger.log(Level.INFO, "原始响应参数: " + channelResponse.toString());
            
            // 11. 将渠道响应参数转换为统一格式
            JSONObject unifiedResponse = ParameterMapper.mapResponseParams(channelResponse, config.getResponseMapping(unifiedApi), config);
            
            // 12. 中间件：响应后处理（如果渠道注册了且启用了中间件）
            if (middleware != null) {
                // afterResponse receives both the unified and the raw channel response; if it
                // throws, the mapped response is returned unchanged.
                try {
                    unifiedResponse = middleware.afterResponse(unifiedApi, unifiedResponse, channelResponse, config);
                    logger.log(Level.FINE, "中间件响应后处理完成");
                } catch (Exception e) {
                    logger.log(Level.WARNING, "中间件响应后处理异常", e);
                    // 中间件异常不影响主流程，继续执行
                }
            }
            
            logger.log(Level.FINE, "统一响应: " + unifiedResponse.toString());
            return unifiedResponse.toString();
            
        } catch (IllegalArgumentException e) {
            // 参数错误
            logger.log(Level.WARNING, "请求参数错误", e);
            // Also catches NumberFormatException from the amount parsing above, since it extends
            // IllegalArgumentException.
            return SDKError.createInvalidRequestError(e.getMessage());
        } catch (SocketTimeoutException e) {
            // 连接超时
            logger.log(Level.SEVERE, "SDK执行失败：连接超时", e);
            // SocketTimeoutException and ConnectException from the send are reported with
            // targetPosIp, not with the full URL.
            return SDKError.createNetworkTimeoutError(targetPosIp);
        } catch (ConnectException e) {
            // 连接被拒绝
            logger.log(Level.SEVERE, "SDK执行失败：连接被拒绝", e);
            return SDKError.createNetworkError(targetPosIp);
        } catch (JSONException e) {
            // 区分请求JSON和响应JSON的解析错误
            String message = e.getMessage();
            // 如果是 JSONObject["xxx"] not found 错误，或异常发生在 execute 方法中，视为请求JSON错误
            boolean isRequestJsonError = message != null && (message.contains("JSONObject") && message.contains("not found") ||
                  java.util.Arrays.stream(e.getStackTrace()).filter(f -> !f.getClassName().startsWith("org.json."))
                      .findFirst().map(f -> f.getMethodName().contains("execute")).orElse(false));
            
            // A JSONException counts as a request error when its message holds both JSONObject and
            // not found, or when the first stack frame outside org.json is in a method whose name
            // contains execute, as when this method parses a malformed request; others count as
            // response errors.
            if (isRequestJsonError) {
                // 请求JSON解析错误，作为参数格式错误处理
                logger.log(Level.SEVERE, "请求JSON解析失败", e);
                return SDKError.createInvalidRequestError("请求参数格式错误，无法解析JSON: " + e.getMessage());
            } else {
                // 响应JSON解析错误
                logger.log(Level.SEVERE, "响应JSON解析失败", e);
                return SDKError.createSDKError("响应解析失败，无法解析JSON: " + e.getMessage());
            }
        } catch (Error e) {
            // 系统级错误（如 StackOverflowError、OutOfMemoryError 等）
            logger.log(Level.SEVERE, "SDK执行遇到系统错误，重新抛出", e);
            // Errors are logged and rethrown, so callers receive them as throwables rather than as
            // an error string.
            throw e; // 重新抛出系统错误，不返回JSON字符串
        } catch (Exception e) {
            // 其他SDK内部错误
            logger.log(Level.SEVERE, "SDK执行失败", e);
            return SDKError.createSDKError(e.getMessage());
        }
    }
    
    
    /**
     * 动态注入渠道配置内容
     * 不指定文件读取，而是通过内容注入
     * 
     * @param channelName 渠道名称
     * @param configJson 配置文件的JSON字符串内容
     */
    public static void injectChannelConfig(String channelName, String configJson) {
        // Pure delegation; a ChannelConfig already held in currentConfig is not replaced by this
        // call.
        ConfigLoader.injectConfig(channelName, configJson);
    }
    
    /**
     * 保存渠道配置到本地文件
     * 保存成功后清除缓存并重新加载，使新配置立即生效
     * 
     * @param channelName 渠道名称
     * @param configJson 配置文件的JSON字符串内容
     * @return true-保存成功，false-保存失败
     * @throws IllegalArgumentException 如果channelName或configJson为空，或JSON格式错误
     */
    public static boolean saveChannelConfig(String channelName, String configJson) {
        // 1. 验证参数
        if (channelName == null || channelName.isEmpty()) {
            // Blank arguments throw before anything is written, and the catch below rethrows
            // IllegalArgumentException instead of returning false.
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (configJson == null || configJson.trim().isEmpty()) {
            throw new IllegalArgumentException("配置JSON不能为空");
        }
        
        try {
            // 2. 验证JSON格式（在进入ConfigFileUtils之前，提前捕获格式错误）
            try {
                // Parsing first turns malformed JSON into IllegalArgumentException, which escapes
                // this method instead of becoming false.
                new JSONObject(configJson);
            } catch (JSONException e) {
                throw new IllegalArgumentException("配置JSON格式错误: " + e.getMessage(), e);
            }

            // 3. 保存到本地文件
            boolean saved = ConfigFileUtils.saveConfigToFile(channelName, configJson);
            // A false result from the file write is returned as false without touching the cache.
            if (!saved) {
                logger.log(Level.WARNING, "保存渠道配置到本地文件失败: " + channelName);
                return false;
            }
            
            logger.log(Level.INFO, "成功保存渠道配置到本地文件: " + channelName);
            
            // 4. 清除缓存并重新加载（让新配置立即生效）
            ConfigLoader.clearCache(channelName);
            // The cache entry is cleared before loading so the next load reads the saved content;
            // a reload failure is only logged and the method still reports true because the file
            // was written.
            try {
                ConfigLoader.loadConfig(channelName);
                logger.log(Level.INFO, "渠道配置已重新加载并生效: " + channelName);
            } catch (Exception e) {
                logger.log(Level.WARNING, "重新加载渠道配置失败: " + channelName, e);
                // 保存已成功，只是重新加载失败，返回true
            }
            
            return true;
        } catch (IllegalArgumentException e) {
            // 参数错误直接抛出
            throw e;
        } catch (Exception e) {
            // Any other exception, for example from writing the file, becomes false rather than
            // propagating.
            logger.log(Level.SEVERE, "保存渠道配置失败: " + channelName, e);
            return false;
        }
    }
    
    /**
     * 批量保存多个渠道配置到本地文件
     * 
     * @param configs 渠道配置Map，key为渠道名称，value为配置JSON字符串
     * @return 成功保存的数量
     */
    public static int saveChannelConfigs(Map<String, String> configs) {
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("配置Map不能为空");
        }
        
        // Counts only true results: for three entries where one has blank JSON, that entry throws,
        // is logged and skipped, and 2 is returned.
        int successCount = 0;
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            try {
                if (saveChannelConfig(entry.getKey(), entry.getValue())) {
                    successCount++;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "保存渠道配置失败: " + entry.getKey(), e);
            }
        }
        
        logger.log(Level.INFO, "批量保存渠道配置完成，成功: " + successCount + "/" + configs.size());
        return successCount;
    }
    
    /**
     * 批量注入渠道配置
     * 
     * @param configs 渠道配置Map，key为渠道名称，value为配置JSON字符串
     */
    public static void injectChannelConfigs(Map<String, String> configs) {
        // No per-entry handling: the first injectChannelConfig() that throws ends the loop, and
        // entries injected before it stay injected.
        if (configs == null || configs.isEmpty()) {
            throw new IllegalArgumentException("配置Map不能为空");
        }
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            injectChannelConfig(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * 从本地文件读取配置内容并注入
     * 
     * @param channelName 渠道名称
     * @param configFile 配置文件路径（支持绝对路径或相对路径）
     * @throws Exception 如果文件读取失败
     */
    public static void loadChannelConfigFromFile(String channelName, String configFile) throws Exception {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (configFile == null || configFile.isEmpty()) {
            throw new IllegalArgumentException("配置文件路径不能为空");
        }
        
        java.io.File file = new java.io.File(configFile);
        // exists() plus isFile() rejects a directory with the same message as a missing file.
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("配置文件不存在: " + configFile);
        }
        
        // 读取文件内容
        StringBuilder content = new StringBuilder();
        // FileReader uses the default charset, while the URL variant decodes UTF-8; lines are
        // appended without separators, so a line break inside a JSON string value is lost.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        
        // 注入配置内容
        injectChannelConfig(channelName, content.toString());
    }
    
    /**
     * 从URL读取配置内容并注入
     * 
     * @param channelName 渠道名称
     * @param configUrl 配置文件的URL地址
     * @throws Exception 如果URL访问失败
     */
    public static void loadChannelConfigFromUrl(String channelName, String configUrl) throws Exception {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (configUrl == null || configUrl.isEmpty()) {
            throw new IllegalArgumentException("配置URL不能为空");
        }
        
        // 从URL读取配置内容
        java.net.URL url = new java.net.URL(configUrl);
        // Plain HttpURLConnection GET with 10-second connect and read timeouts; for an error
        // status getInputStream throws and the exception goes to the caller.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        
        // Lines are joined without separators before injection, as in loadChannelConfigFromFile.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(connection.getInputStream(), 
                                             java.nio.charset.StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            injectChannelConfig(channelName, response.toString());
        } finally {
            // The finally belongs to the whole try-with-resources statement, so disconnect also
            // runs when opening the stream fails.
            connection.disconnect();
        }
    }
    
    /**
     * 移除渠道配置
     * 清除缓存并从内存提供者中移除指定渠道的配置
     * 
     * 注意：如果移除当前正在使用的渠道配置，建议先调用 init() 重新初始化，
     *      否则后续请求可能会失败。
     * 
     * @param channelName 渠道名称
     */
    public static void removeChannelConfig(String channelName) {
        // 检查是否正在使用该渠道
        if (initialized && currentConfig != null) {
            // The active channel is found by identity: the loop stops at the first supported
            // channel whose registered ChannelConfig is the same object as currentConfig, so an
            // equal but separately loaded config never matches.
            String currentChannelName = null;
            for (String registeredChannel : ChannelConstants.getSupportedChannels()) {
                ChannelConfig config = ChannelConstants.getChannelConfig(registeredChannel);
                if (config == currentConfig) {
                    currentChannelName = registeredChannel;
                    break;
                }
            }
            // Removing the active channel only logs a warning; initialized and currentConfig are
            // kept, so calls without a channel still use the old object.
            if (channelName.equals(currentChannelName)) {
                logger.log(Level.WARNING, "正在移除当前使用的渠道配置: " + channelName + 
                    "，建议先调用 init() 重新初始化后再移除，否则后续请求可能失败");
            }
        }
        
        // Both the cache entry and the memory provider entry are removed; configs supplied by
        // other providers are not touched here.
        ConfigLoader.clearCache(channelName);
        ConfigLoader.getMemoryProvider().removeConfig(channelName);
        logger.log(Level.INFO, "已移除渠道配置: " + channelName);
    }
    
    /**
     * 刷新渠道配置
     * 移除旧配置并注入新配置
     * 
     * 注意：如果刷新的是当前正在使用的渠道配置，SDK会重置初始化状态，需要重新调用 init()。
     * 
     * @param channelName 渠道名称
     * @param configJson 配置JSON字符串
     */
    public static void refreshChannelConfig(String channelName, String configJson) {
        // 检查是否正在使用该渠道
        boolean wasUsingConfig = false;
        // The identity check runs before the old config is removed and the new one injected, so it
        // compares against the config that was active.
        if (initialized && currentConfig != null) {
            String currentChannelName = null;
            for (String registeredChannel : ChannelConstants.getSupportedChannels()) {
                ChannelConfig config = ChannelConstants.getChannelConfig(registeredChannel);
                if (config == currentConfig) {
                    currentChannelName = registeredChannel;
                    break;
                }
            }
            if (channelName.equals(currentChannelName)) {
                wasUsingConfig = true;
                logger.log(Level.WARNING, "正在刷新当前使用的渠道配置: " + channelName + 
                    "，建议先调用 init() 重新初始化后再刷新，否则后续请求可能失败");
            }
        }
        
        // 移除旧配置
        removeChannelConfig(channelName);
        // 注入新配置
        injectChannelConfig(channelName, configJson);
        
        // 如果刷新的是当前使用的渠道配置，需要重新初始化
        if (wasUsingConfig) {
            // Only the init flag and config are reset; currentPosIp and currentPosPort stay, so a
            // later execute() that passes only a channel can still reuse the stored IP.
            synchronized (initLock) {
                // 重置初始化状态，需要重新调用 init()
                initialized = false;
                // With initialized false, the next execute() without a channel tries
                // auto-initialization from the request's channel and posIp fields.
                currentConfig = null;
                logger.log(Level.INFO, "已重置SDK初始化状态，请重新调用 init() 方法");
            }
        }
        
        logger.log(Level.INFO, "已刷新渠道配置: " + channelName);
    }
    
    /**
     * 检查配置是否存在
     * 检查指定渠道是否在支持的渠道列表中
     * 
     * @param channelName 渠道名称
     * @return true-配置存在，false-配置不存在
     */
    public static boolean hasChannelConfig(String channelName) {
        // Same check as isChannelSupported(); it reports support in ChannelConstants, not whether
        // a local file exists.
        return ChannelConstants.isSupported(channelName);
    }
    
    /**
     * 添加自定义配置提供者
     * 允许商户实现自定义的配置管理逻辑
     * 
     * @param provider 自定义配置提供者实现
     */
    public static void addConfigProvider(ConfigProvider provider) {
        ConfigLoader.addConfigProvider(provider);
    }
    
    /**
     * 从文件目录添加配置提供者
     * 设置配置文件目录，用于从本地文件加载渠道配置
     * 
     * @param configDir 配置文件目录路径
     */
    public static void addFileConfigProvider(String configDir) {
        // The directory is not checked here; FileConfigProvider receives it as given and is
        // registered through ConfigLoader.
        FileConfigProvider provider = new FileConfigProvider(configDir);
        ConfigLoader.addConfigProvider(provider);
    }
    
    /**
     * 设置配置列表URL地址
     * 设置后，下次调用 init() 或 downloadConfigs() 时从该地址下载配置
     * 如果不设置，将使用默认配置列表URL
     * 
     * @param url 配置列表的URL地址
     */
    public static void setChannelListUrl(String url) {
        // Null or empty URLs are ignored silently, keeping the previous URL or the default.
        if (url != null && !url.isEmpty()) {
            // Setting a URL does not download anything; the cleared configsDownloaded flag makes
            // the next init() start a download.
            channelListUrl = url;
            // 重置配置下载标志，允许重新下载
            configsDownloaded = false;
            logger.log(Level.INFO, "设置配置列表URL: " + url);
        }
    }
    
    /**
     * 设置配置根目录
     * 
     * @param configDir 配置根目录路径
     */
    public static void setConfigDir(String configDir) {
        ConfigFileUtils.setConfigDir(configDir);
    }
    
    
    /**
     * 后台异步下载配置文件
     * 不阻塞主线程，下载到新配置后会清除缓存并重新加载配置
     * 
     * @param urlToUse 配置列表URL
     */
    private static void downloadConfigsAsync(final String urlToUse) {
        // Each call starts a new thread named UnifySDK-ConfigDownload; the caller does not wait,
        // and exceptions are only logged on that thread.
        new Thread(() -> {
            try {
                logger.log(Level.INFO, "开始从远程下载配置（后台线程）: " + urlToUse);
                int count = RemoteConfigManager.downloadAndSaveAllConfigs(urlToUse);
                logger.log(Level.INFO, "配置下载完成，成功下载 " + count + " 个配置文件");
                
                // 如果下载了新配置，清除缓存并重新加载
                if (count > 0) {
                    // Only a positive count triggers reloading: all caches are cleared and
                    // defaults preloaded again, while currentConfig keeps the object chosen at
                    // init().
                    ConfigLoader.clearAllCache();
                    ConfigLoader.preloadAllConfigs();
                    logger.log(Level.INFO, "已重新加载配置，新下载的配置已生效");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "下载远程配置失败，将使用本地已有配置或SDK预置配置: " + e.getMessage(), e);
            }
        }, "UnifySDK-ConfigDownload").start();
    }
    
    /**
     * 手动触发远程配置下载
     * 
     * @return 是否成功触发下载
     */
    public static boolean downloadConfigs() {
        // Unlike init(), this starts a download on each call and returns true whenever a URL is
        // available; clearing configsDownloaded also lets the next init() download once more.
        String urlToUse = (channelListUrl != null && !channelListUrl.isEmpty()) 
            ? channelListUrl 
            : DEFAULT_CHANNEL_LIST_URL;
        
        if (urlToUse != null && !urlToUse.isEmpty()) {
            configsDownloaded = false; // 重置标志，允许重新下载
            downloadConfigsAsync(urlToUse);
            return true;
        }
        
        logger.log(Level.WARNING, "配置列表URL未设置，无法下载配置");
        return false;
    }
    
    /**
     * 从本地文件加载配置并注入到内存提供者
     * 
     * @param channelName 渠道名称
     * @return true-加载成功，false-加载失败
     */
    public static boolean loadChannelConfigFromLocal(String channelName) {
        // Only a blank channel name throws; a missing or blank file and any exception from reading
        // or injecting give false.
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        
        try {
            String configJson = ConfigFileUtils.loadConfigFromFile(channelName);
            if (configJson != null && !configJson.trim().isEmpty()) {
                // 注入到内存提供者
                injectChannelConfig(channelName, configJson);
                logger.log(Level.INFO, "从本地文件加载配置成功: " + channelName);
                return true;
            } else {
                logger.log(Level.WARNING, "本地配置文件不存在或为空: " + channelName);
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "从本地文件加载配置失败: " + channelName, e);
            return false;
        }
    }
    
    /**
     * 处理渠道回调通知并验签
     * 
     * 返回结果包含：
     * 1. code、msg：处理结果（验签失败时 code 为 01）
     * 2. originalCode、originalMsg：渠道返回的原始 code 和 msg 值
     * 3. originalData：渠道回调的原始数据
     * 4. 经过参数映射后的统一格式业务字段
     * 
     * 验签结果通过 code、msg 返回，而不是抛出异常。
     * 
     * @param channelRequestParams 渠道回调通知参数Map
     * @param channel 渠道名称（可选，如果传入则使用该渠道，否则使用init()中的渠道）
     * @return JSON字符串格式的处理结果
     */
    public static String verifyNotify(Map<String, Object> channelRequestParams, String channel) {
        // config comes from the channel argument or from init(); unlike execute(), the channel is
        // not checked against ChannelConstants first and no auto-initialization from the
        // notification is tried.
        ChannelConfig config = null;
        
        // 确定使用的渠道
        if (channel != null && !channel.isEmpty()) {
            // 动态加载渠道配置
            try {
                config = ConfigLoader.loadConfig(channel);
                logger.log(Level.INFO, "动态加载渠道配置: " + channel);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "动态加载渠道配置失败: " + channel, e);
                return SDKError.createSDKError(
                    "加载渠道配置失败: " + channel + ", 错误: " + e.getMessage());
            }
        } else {
            // 使用init()中初始化的渠道
            if (!initialized) {
                return SDKError.createSDKError(
                    "SDK未初始化，请先调用 init() 方法或在 verifyNotify() 中传入渠道参数");
            }
            config = currentConfig;
        }
        
        if (config == null) {
            return SDKError.createSDKError("渠道配置为空，无法处理回调通知");
        }
        
        try {
            // 1. 构建包含所有参数的JSONObject（包括签名相关参数）
            JSONObject channelParamsJson = new JSONObject();
            // Keys containing dots, unless they start with an underscore, are written as nested
            // paths through PathResolver; other keys, including _publicKey, are copied flat.
            for (Map.Entry<String, Object> entry : channelRequestParams.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                // 点分隔的键转换为嵌套格式
                if (key.contains(".") && !key.startsWith("_")) {
                    PathResolver.setValue(channelParamsJson, key, value);
                } else {
                    // 保留其他原始字段（如签名相关字段）
                    channelParamsJson.put(key, value);
                }
            }
            
            logger.log(Level.FINE, "收到回调通知参数: " + channelParamsJson.toString());
            
            // 2. 使用 /notify 的API配置将回调参数转换为统一格式
            String unifiedApi = "/notify";
            // /notify must be configured for the channel, since its API config drives the mapping
            // of the callback into unified fields.
            ApiConfig apiConfig = config.getApiConfig(unifiedApi);
            if (apiConfig == null) {
                return SDKError.createInvalidRequestError("不支持的API: " + unifiedApi + "，请检查配置文件");
            }
            
            // 映射用副本：mapParams 会在入参中补充 requestNo 等字段，原始数据保持渠道回调的内容
            JSONObject unifiedParams = RequestParamMapper.mapParams(unifiedApi, new JSONObject(channelParamsJson.toString()), apiConfig, config.getConfig());
            
            logger.log(Level.INFO, "参数映射完成，统一格式数据: " + unifiedParams.toString());
            
            // 3. 验证签名
            SignConfig signConfig = config.getConfig().getSignConfig();
            String requestPublicKey = null;
            // 渠道配置未提供公钥时，公钥从回调参数中的 _publicKey 获取
            if (channelParamsJson.has("_publicKey")) {
                // _publicKey is an SDK field the caller may add to the callback parameters; it is
                // used only when the channel config has no effective public key.
                requestPublicKey = channelParamsJson.optString("_publicKey", null);
            }
            
            // 验签判断标志：区分是跳过验签还是验签成功
            boolean verifyResult = false;
            String verifyErrorMsg = null;
            // Three outcomes: skipped when there is no SignConfig or no sign label, success when
            // SignUtil.verify returns normally, and failure otherwise, which produces code 01.
            boolean skipVerify = false;
            
            if (signConfig == null) {
                // 未配置签名配置，无法知道如何验签，跳过验签
                logger.log(Level.INFO, "未配置签名配置，跳过验签");
                verifyResult = false;
                skipVerify = true;
            } else {
                // The request key is used only if the configured effective public key is blank, so
                // a configured key always wins over one arriving with the notification.
                if (requestPublicKey != null && !requestPublicKey.trim().isEmpty()
                        && signConfig.getEffectivePublicKey().trim().isEmpty()) {
                    // 渠道配置中没有公钥，使用传入的公钥（配置了公钥时以配置为准，通知自带的公钥不可信）
                    JSONObject signConfigJson = new JSONObject();
                    signConfigJson.put("signLabel", signConfig.getSignLabel());
                    signConfigJson.put("signType", signConfig.getSignType());
                    signConfigJson.put("signatureLocation", signConfig.getSignatureLocation());
                    signConfigJson.put("publicKeyContent", requestPublicKey);
                    
                    signConfig = new SignConfig(signConfigJson);
                    logger.log(Level.INFO, "使用请求参数中的公钥进行验签");
                    channelParamsJson.remove("_publicKey");
                } else {
                    // 渠道配置中有公钥或未传入公钥（_publicKey），使用渠道配置中的公钥
                    logger.log(Level.INFO, "使用渠道配置中的公钥进行验签");
                }
                
                if (signConfig != null) {
                    String signLabel = signConfig.getSignLabel();
                    if (signLabel == null || signLabel.trim().isEmpty()) {
                        // 签名标签为空，无法从参数中提取签名值，跳过验签
                        logger.log(Level.INFO, "签名标签为空，跳过验签");
                        verifyResult = false;
                        skipVerify = true;
                    } else {
                        String publicKeyContent = signConfig.getEffectivePublicKey();
                        // A signing config without any public key counts as a failed verification,
                        // not a skipped one.
                        if (publicKeyContent == null || publicKeyContent.trim().isEmpty()) {
                            // 渠道要求签名但没有可用的公钥，无法确认通知来源
                            verifyResult = false;
                            verifyErrorMsg = "未提供验签公钥";
                            logger.log(Level.WARNING, "公钥内容为空，无法验签");
                        } else {
                            // 执行验签操作
                            try {
                                String signType = signConfig.getSignType();
                                logger.log(Level.FINE, "使用签名类型进行验签: " + signType);
                                
                                // 使用渠道回调的原始参数验证签名（不含 SDK 参数 _publicKey）
                                Map<String, Object> verifyParams = new HashMap<>(channelRequestParams);
                                // Verification runs on a copy of the caller's flat map without
                                // _publicKey, so the nesting above does not alter the signed
                                // content and the caller's map is left as it was.
                                verifyParams.remove("_publicKey");
                                // Success is signalled by returning normally; any exception
                                // becomes the failure message shown in msg.
                                SignUtil.verify(verifyParams, "UTF-8", signLabel, 
                                    publicKeyContent, signType);
                                verifyResult = true;
                                logger.log(Level.INFO, "回调通知验签成功 (签名类型: " + signType + ")");
                            } catch (Exception e) {
                                verifyResult = false;
                                verifyErrorMsg = e.getMessage();
                                logger.log(Level.WARNING, "回调通知验签失败: " + verifyErrorMsg, e);
                            }
                        }
                    }
                }
            }
            
            // 构建原始交易数据（排除以下划线开头的SDK内部参数）
            JSONObject originalData = new JSONObject();
            // originalData drops underscore keys and null or JSON null values from the nested
            // callback JSON.
            for (String key : channelParamsJson.keySet()) {
                if (!key.startsWith("_")) {
                    Object value = channelParamsJson.opt(key);
                    if (value != null && !JSONObject.NULL.equals(value)) {
                        originalData.put(key, value);
                    }
                }
            }
            
            // 从渠道配置中获取 code 和 msg 的原始值
            String originalCode = null;
            String originalMsg = null;
            String unifiedCode = null;
            String unifiedMsg = null;
            
            // 从渠道配置的 responseMapping 中获取 code 和 msg 的映射路径
            if (config != null && config.getResponseMapping() != null) {
                JSONObject responseMapping = config.getResponseMapping();
                
                // 查找 code 的映射路径
                String codeKey = null;
                // The code path is the value under responseMapping's code key, or else the first
                // key whose value is code; for example {"retcode":"code"} gives the path retcode.
                if (responseMapping.has("code")) {
                    codeKey = responseMapping.optString("code");
                } else {
                    // 如果直接映射不存在，查找值为 "code" 的键
                    for (String key : responseMapping.keySet()) {
                        String value = responseMapping.optString(key);
                        if ("code".equals(value)) {
                            codeKey = key;
                            break;
                        }
                    }
                }
                
                // 查找 msg 的映射路径
                String msgKey = null;
                // msg is located the same way, first by a direct msg key and then by reverse
                // lookup.
                if (responseMapping.has("msg")) {
                    msgKey = responseMapping.optString("msg");
                } else {
                    // 如果直接映射不存在，查找值为 "msg" 的键
                    for (String key : responseMapping.keySet()) {
                        String value = responseMapping.optString(key);
                        if ("msg".equals(value)) {
                            msgKey = key;
                            break;
                        }
                    }
                }
                
                // 从原始数据中获取 code 和 msg 值
                if (codeKey != null && !codeKey.isEmpty()) {
                    // The path is resolved against originalData, so nested objects built from
                    // dotted keys are reachable; a callback field retcode of "0000" gives
                    // originalCode "0000".
                    Object codeObj = PathResolver.getValue(originalData, codeKey);
                    if (codeObj != null) {
                        originalCode = String.valueOf(codeObj);
                        unifiedCode = originalCode; // 默认使用渠道返回的值
                    }
                }
                
                if (msgKey != null && !msgKey.isEmpty()) {
                    Object msgObj = PathResolver.getValue(originalData, msgKey);
                    if (msgObj != null) {
                        originalMsg = String.valueOf(msgObj);
                        unifiedMsg = originalMsg; // 默认使用渠道返回的值
                    }
                }
                
                // 如果配置了值映射，将渠道返回的值映射为统一值
                if (config.getValueMapping() != null && unifiedCode != null) {
                    // valueMapping.code translates channel codes: with {"code":{"0000":"00"}},
                    // originalCode 0000 becomes unifiedCode 00, and values without an entry are
                    // kept.
                    JSONObject valueMapping = config.getValueMapping();
                    if (valueMapping.has("code")) {
                        JSONObject codeMapping = valueMapping.optJSONObject("code");
                        if (codeMapping != null && codeMapping.has(unifiedCode)) {
                            Object mappedCode = codeMapping.opt(unifiedCode);
                            if (mappedCode != null) {
                                unifiedCode = String.valueOf(mappedCode);
                            }
                        }
                    }
                }
                
                // Messages are translated the same way through valueMapping.msg, keyed by the
                // exact original text.
                if (config.getValueMapping() != null && unifiedMsg != null) {
                    JSONObject valueMapping = config.getValueMapping();
                    if (valueMapping.has("msg")) {
                        JSONObject msgMapping = valueMapping.optJSONObject("msg");
                        if (msgMapping != null && msgMapping.has(unifiedMsg)) {
                            Object mappedMsg = msgMapping.opt(unifiedMsg);
                            if (mappedMsg != null) {
                                unifiedMsg = String.valueOf(mappedMsg);
                            }
                        }
                    }
                }
            }
            
            // 构建最终返回给商户的数据
            JSONObject result = new JSONObject();
            
            // Skipped and successful verification both use the mapped code and msg, falling back
            // to 00 and the success text; a failure sets code 01 and appends the error text when
            // there is one.
            if (skipVerify) {
                // 跳过验签
                result.put("code", unifiedCode != null ? unifiedCode : "00");
                result.put("msg", unifiedMsg != null ? unifiedMsg : "验签成功");
            } else if (verifyResult) {
                // 验签成功
                result.put("code", unifiedCode != null ? unifiedCode : "00");
                result.put("msg", unifiedMsg != null ? unifiedMsg : "验签成功");
            } else {
                // 验签失败
                result.put("code", "01");
                result.put("msg", "验签失败" + (verifyErrorMsg != null ? ": " + verifyErrorMsg : ""));
            }
            
            // 添加 originalCode 和 originalMsg
            if (originalCode != null) {
                // originalCode and originalMsg appear only when found and are never translated.
                result.put("originalCode", originalCode);
            }
            if (originalMsg != null) {
                result.put("originalMsg", originalMsg);
            }
            
            // 添加 SDK 统一后的业务字段（从 unifiedParams 中提取）
            if (unifiedParams != null) {
                // Mapped fields are added after code and msg, skipping underscore keys and null
                // values.
                for (String key : unifiedParams.keySet()) {
                    Object value = unifiedParams.opt(key);
                    if (value != null && !JSONObject.NULL.equals(value)) {
                        // 排除以下划线开头的参数（SDK内部使用的特殊参数）
                        if (!key.startsWith("_")) {
                            result.put(key, value);
                        }
                    }
                }
            }
            
            // 添加原始交易数据
            result.put("originalData", originalData);
            
            logger.log(Level.INFO, "回调通知处理完成 - 验签结果: " + (verifyResult ? "成功" : "失败") + ", 原始交易信息已保留");
            
            return result.toString();
            
        } catch (JSONException e) {
            // JSON errors while building or mapping the callback become invalid-request errors;
            // any other exception is returned as an SDK error.
            logger.log(Level.SEVERE, "回调通知参数解析失败", e);
            return SDKError.createInvalidRequestError("回调通知参数格式错误，无法解析: " + e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "处理回调通知失败", e);
            return SDKError.createSDKError("处理回调通知失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理渠道回调通知并验签（JSON字符串格式）
     * 
     * 参数格式：JSON字符串
     * 例如：{"shopid":"test","orderno":"test","orderamount":"10.00",...}
     * 
     * @param channelRequestJsonString 渠道回调通知参数（JSON字符串）
     * @param channel 渠道名称（可选，如果传入则使用该渠道，否则使用init()中的渠道）
     * @return JSON字符串格式的处理结果
     */
    public static String verifyNotify(String channelRequestJsonString, String channel) {
        try {
            // Only top-level keys are copied; nested objects stay JSONObject values in the map,
            // and the Map overload then verifies against these values.
            JSONObject jsonObject = new JSONObject(channelRequestJsonString);
            // 将JSONObject转换为Map，然后调用Map版本的方法
            Map<String, Object> paramsMap = new HashMap<>();
            for (String key : jsonObject.keySet()) {
                paramsMap.put(key, jsonObject.get(key));
            }
            return verifyNotify(paramsMap, channel);
        } catch (JSONException e) {
            // Only parse failures are handled here; later errors are returned as strings by the
            // Map overload.
            logger.log(Level.SEVERE, "回调通知JSON解析失败", e);
            return SDKError.createInvalidRequestError("回调通知参数格式错误，无法解析JSON: " + e.getMessage());
        }
    }
    
    
}
