/*
 * Resolves a channel name to a validated ChannelConfig by walking a list of ConfigProvider
 * instances in order and using the first one whose non-blank JSON parses, passes an optional MD5
 * checksum and validates. The result is cached and registered with ChannelConstants. All state is
 * static and shared: a concurrent cache, the provider list guarded by its own monitor, and two
 * volatile flags written only under the class monitor. The first lookup of either of two channel
 * constants runs preloadAllConfigs, which also initializes default middlewares. A cached channel
 * is served from the cache alone until clearCache or clearAllCache removes it, while injectConfig
 * replaces the entry directly.
 */
package com.briderel.payment.sdk.pos.config;

import com.briderel.payment.sdk.pos.channel.ChannelConstants;
import com.briderel.payment.sdk.pos.middleware.MiddlewareRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置加载器。
 *
 * 统一管理配置的加载、解析、缓存和校验。支持通过 ConfigProvider 接口
 * 从不同来源加载配置，支持配置注入和校验。
 *
 */
public class ConfigLoader {

    private static final Logger logger = Logger.getLogger(ConfigLoader.class.getName());

    /**
     * 配置缓存
     */
    private static final Map<String, ChannelConfig> configCache = new ConcurrentHashMap<>();

    /**
     * 标志是否已预加载默认配置
     */
    private static volatile boolean defaultConfigsPreloaded = false;

    /**
     * 标志是否正在预加载（防止并发预加载）
     */
    private static volatile boolean isPreloading = false;

    /**
     * 配置提供者列表（按优先级排序，内存提供者优先级最高，其次是本地文件）
     */
    private static final List<ConfigProvider> configProviders = new ArrayList<>();
    
    /**
     * 内存配置提供者实例
     */
    private static final MemoryConfigProvider memoryProvider = new MemoryConfigProvider();
    
    /**
     * 初始化配置提供者链
     * 优先级：内存配置（最高）> 本地文件配置 > Resources配置
     */
    static {
        // 优先级1：内存配置（支持动态注入）
        configProviders.add(memoryProvider);
        // 优先级2：本地文件配置
        configProviders.add(new LocalFileConfigProvider());
        // 优先级3：Resources配置
        configProviders.add(new ResourcesConfigProvider());
    }
    
    /**
     * 添加配置提供者（允许外部注册自定义配置提供者）
     *
     * @param provider 配置提供者
     * @throws IllegalArgumentException 如果提供者为null
     */
    public static void addConfigProvider(ConfigProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("配置提供者不能为空");
        }
        // The provider loops iterate while holding this same monitor, and a structural change
        // during iteration would make the ArrayList iterator throw
        // ConcurrentModificationException.
        synchronized (configProviders) {
            // Index 0 puts every custom provider ahead of the built-in memory provider, and a
            // later call ahead of an earlier one: after adding A and then B the order is B, A,
            // memory, local file, resources. Channels already cached are not re-read, so a new
            // provider only affects loads that miss the cache.
            configProviders.add(0, provider); // 添加到列表开头，提高优先级
            logger.log(Level.INFO, "添加配置提供者: " + provider.getClass().getName());
        }
    }
    
    /**
     * 移除配置提供者
     *
     * @param provider 配置提供者
     */
    public static void removeConfigProvider(ConfigProvider provider) {
        if (provider == null) {
            return;
        }
        synchronized (configProviders) {
            // List.remove(Object) removes only the first equal element and does nothing if none
            // matches. It can also remove a built-in provider, including the memory provider. Once
            // that is gone, injectConfig still caches its config, but the string is not read back
            // after that cache entry is cleared.
            configProviders.remove(provider);
            logger.log(Level.INFO, "移除配置提供者: " + provider.getClass().getName());
        }
    }
    
    /**
     * 获取内存配置提供者（用于动态注入配置）
     * 
     * @return 内存配置提供者实例
     */
    public static MemoryConfigProvider getMemoryProvider() {
        // This is the same instance that sits in the chain, so strings put into it directly are
        // read by loadConfig but are not parsed or validated until a load misses the cache.
        return memoryProvider;
    }
    
    /**
     * 检查默认配置是否已预加载
     *
     * @return 如果默认配置已预加载返回true
     */
    public static boolean isDefaultConfigsPreloaded() {
        return defaultConfigsPreloaded;
    }

    /**
     * 加载渠道配置
     *
     * 加载流程：
     * 1. 检查缓存，如果存在则直接返回
     * 2. 检查是否需要预加载（首次加载 Allinpay 或 BrideRel 时）
     * 3. 按优先级从配置提供者列表加载配置
     * 4. 解析配置JSON
     * 5. 执行配置校验
     * 6. 缓存并返回
     *
     * 如果所有配置提供者都加载失败，抛出异常，不进行降级处理
     *
     * @param channelName 渠道标识，不能为空
     * @return 渠道配置对象
     * @throws RuntimeException 如果所有配置源都加载失败
     */
    public static ChannelConfig loadConfig(String channelName) {
        // Passes false so the preload trigger stays active. A null name fails at the cache lookup,
        // because ConcurrentHashMap.get throws NullPointerException for null keys.
        return loadConfig(channelName, false);
    }

    /**
     * 加载渠道配置（内部方法）
     *
     * @param channelName 渠道标识
     * @param skipPreloadCheck 是否跳过预加载检查
     * @return 渠道配置对象
     */
    private static ChannelConfig loadConfig(String channelName, boolean skipPreloadCheck) {
        // 1. 检查缓存
        ChannelConfig cachedConfig = configCache.get(channelName);
        if (cachedConfig != null) {
            return cachedConfig;
        }

        // 2. 首次加载时预加载所有默认配置
        if (!skipPreloadCheck && !defaultConfigsPreloaded && !isPreloading && (ChannelConstants.ALLINPAY.equals(channelName) || ChannelConstants.BRIDEREL.equals(channelName))) {
            // Only a first request for "Allinpay" or "BrideRel" starts the full preload; other
            // names go straight to the provider chain. The flags are read before the lock is
            // taken, so they are checked again inside it.
            synchronized (ConfigLoader.class) {
                // 双重检查
                if (!defaultConfigsPreloaded && !isPreloading) {
                    // This runs with the class monitor held, and preloadAllConfigs takes the
                    // provider-list monitor inside it, so the lock order is class monitor first,
                    // provider list second.
                    preloadAllConfigs();
                    // 预加载后再次检查缓存
                    cachedConfig = configCache.get(channelName);
                    // A miss is still possible if no pass of the preload could load this name. The
                    // code then falls through to the chain below, which throws if every provider
                    // fails.
                    if (cachedConfig != null) {
                        return cachedConfig;
                    }
                }
            }
        }

        // 3. 按优先级从配置提供者列表加载配置
        synchronized (configProviders) {
            // Each provider's I/O, parsing and validation run under the list monitor, so loads of
            // different channels by different threads are serialized here.
            for (ConfigProvider provider : configProviders) {
                try {
                    String configJson = provider.getConfig(channelName);
                    if (configJson != null && !configJson.trim().isEmpty()) {
                        // 4. 解析配置JSON
                        ChannelConfig config = parseConfig(configJson);

                        // 5. 执行配置校验（必须）
                        config.validate();

                        // 6. 缓存配置并注册到ChannelConstants
                        configCache.put(channelName, config);
                        ChannelConstants.registerChannel(channelName, config);
                        logger.log(Level.INFO, "成功加载渠道配置: " + channelName + " (来源: " + provider.getClass().getSimpleName() + ")");

                        return config;
                    }
                } catch (Exception e) {
                    // An exception from getConfig, parseConfig or validate only moves the walk on
                    // to the next provider. For example, a memory-provider string whose checksum
                    // does not match yields to the local file provider and then to resources.
                    logger.log(Level.WARNING, "配置提供者加载失败: " + provider.getClass().getName() + ", 渠道: " + channelName, e);
                    // 继续尝试下一个提供者
                }
            }
        }

        // 所有配置提供者都加载失败，抛出异常
        throw new RuntimeException("无法加载渠道配置: " + channelName + "，已尝试所有配置提供者");
    }

    /**
     * 注入配置内容
     * 
     * 注入的配置会存储在内存中，优先级最高，可以覆盖其他来源的配置，
     * 并立即更新缓存。
     * 
     * @param channelName 渠道名称，不能为空
     * @param configJson 配置内容（JSON格式字符串），不能为空
     * @throws IllegalArgumentException 如果参数为空
     * @throws RuntimeException 如果配置解析或校验失败
     */
    public static void injectConfig(String channelName, String configJson) {
        // Both argument checks run before the try block, so their IllegalArgumentException reaches
        // the caller unwrapped. Whitespace-only JSON is rejected here, although
        // MemoryConfigProvider.injectConfig alone would store it.
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("渠道名称不能为空");
        }
        if (configJson == null || configJson.trim().isEmpty()) {
            throw new IllegalArgumentException("配置内容不能为空");
        }
        
        // Parsing and validation come before anything is stored, so a failure in either leaves the
        // memory provider, cache and registry unchanged. Any failure is rethrown as a
        // RuntimeException with the original as cause.
        try {
            // 1. 解析配置内容
            ChannelConfig config = parseConfig(configJson);
            
            // 2. 执行配置校验（必须）
            config.validate();
            
            // 3. 校验通过后存储到内存配置提供者（最高优先级，会覆盖其他来源）
            memoryProvider.injectConfig(channelName, configJson);
            
            // 4. 更新缓存并注册到ChannelConstants
            configCache.put(channelName, config);
            // Writing the cache directly makes the injected config take effect at once, even where
            // a provider added through addConfigProvider would win in the chain. That provider
            // wins again only after this entry is cleared and the channel is reloaded.
            ChannelConstants.registerChannel(channelName, config);
            
            logger.log(Level.INFO, "成功注入渠道配置: " + channelName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "注入配置失败: " + channelName, e);
            throw new RuntimeException("注入配置失败: " + channelName + ", 错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 清除配置缓存（重新加载）
     * 
     * 此方法会清除指定渠道的配置缓存，但不会清除内存配置提供者中的配置。
     * 
     * @param channelName 渠道名称，如果为null则清除所有缓存
     */
    public static void clearCache(String channelName) {
        // Null means every channel and also resets the preload flag through clearAllCache. A
        // single-channel clear keeps the flag, so the next load of that name skips the preload and
        // goes straight to the chain.
        if (channelName == null) {
            clearAllCache();
            return;
        }
        
        configCache.remove(channelName);
        ChannelConstants.unregisterChannel(channelName);
        logger.log(Level.INFO, "清除配置缓存: " + channelName);
    }
    
    /**
     * 清除所有配置缓存（重新加载所有配置）
     * 
     * 此方法会清除所有配置缓存，但不会清除内存配置提供者中的配置。
     */
    public static void clearAllCache() {
        synchronized (ConfigLoader.class) {
            // 如果正在预加载，等待预加载完成
            if (isPreloading) {
                logger.log(Level.WARNING, "正在预加载配置，等待完成后再清除缓存");
                int waitCount = 0;
                // This waits at most 50 rounds of 100 ms, about five seconds, then clears whether
                // or not the preload finished. An interrupt restores the interrupt flag and
                // proceeds to the clear.
                while (isPreloading && waitCount < 50) {
                    try {
                        Thread.sleep(100);
                        waitCount++;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            // Providers keep their content, so each channel is read again through the chain on its
            // next load.
            configCache.clear();
            ChannelConstants.clearAllChannels();
            // After this reset, the next load of "Allinpay" or "BrideRel" runs the full preload
            // again, including middleware initialization.
            defaultConfigsPreloaded = false;
            logger.log(Level.INFO, "清除所有配置缓存");
        }
    }

    /**
     * 解析配置JSON（带校验和检查）
     * <p>
     * 支持以下配置格式：
     * 1. 简单格式：直接是ChannelConfig的JSON
     * 2. 带版本和校验的格式：包含version和checksum字段
     * <p>
     * 如果包含checksum字段，先验证配置完整性，再解析为ChannelConfig对象。
     *
     * @param configJson JSON配置字符串
     * @return ChannelConfig对象
     * @throws RuntimeException 如果解析失败或校验和不匹配
     */
    private static ChannelConfig parseConfig(String configJson) {
        try {
            // A syntax error arrives as JSONException and is wrapped below. The checksum-mismatch
            // RuntimeException is not a JSONException and propagates unchanged.
            JSONObject configObj = new JSONObject(configJson);

            // 如果包含版本信息，记录日志
            if (configObj.has("version")) {
                String version = configObj.optString("version");
                logger.log(Level.FINE, "配置版本: " + version);
            }

            // 如果包含校验和字段，进行完整性校验
            if (configObj.has("checksum")) {
                // Pattern.quote makes the checksum text match literally inside the regex. Example:
                // for {"a":1,"checksum":"F00"} the hashed text is {"a":1,"checksum":""}, and its
                // digest must equal F00 ignoring case.
                String expectedChecksum = configObj.optString("checksum");
                // The checksum is MD5 over the exact received string encoded as UTF-8, with the
                // checksum value itself emptied ("checksum":""), so any change in formatting or
                // whitespace changes it. The comparison ignores case.
                String actualChecksum = calculateChecksum(configJson.replaceFirst(
                    "(\"checksum\"\\s*:\\s*)\"" + Pattern.quote(expectedChecksum) + "\"", "$1\"\""));
                if (!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
                    throw new RuntimeException("配置校验失败: 校验和不匹配 (期望: " + expectedChecksum + ", 实际: " + actualChecksum + ")");
                }
                logger.log(Level.FINE, "配置校验通过: " + expectedChecksum);
            }

            // The constructor receives the whole parsed object, including any version and checksum
            // keys.
            return new ChannelConfig(configObj);

        } catch (JSONException e) {
            throw new RuntimeException("配置JSON解析失败: " + e.getMessage(), e);
        }
    }

    /**
     * 计算配置内容的校验和（MD5）
     * <p>
     * 用于验证配置内容的完整性
     *
     * @param configJson 配置JSON字符串
     * @return 校验和（十六进制小写字符串），计算失败时返回空字符串
     */
    private static String calculateChecksum(String configJson) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(configJson.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // %02x gives two lowercase hex digits even for negative bytes, so the 16-byte
                // digest becomes exactly 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.log(Level.WARNING, "计算校验和失败", e);
            return "";
        }
    }

    /**
     * 预加载所有默认配置（BrideRel、Allinpay、AllinpayQR、BrideRelCheckOut 和 BrideRelSaasQR）
     * <p>
     * 在首次加载配置时调用，扫描所有配置提供者，预加载所有可用的渠道配置，
     * 然后从 resources 中补充注册尚未注册的默认渠道。
     * 仅加载一次，后续调用会跳过。
     * <p>
     * 使用同步机制防止并发预加载。
     */
    public static void preloadAllConfigs() {
        // 如果已经预加载过，直接返回
        if (defaultConfigsPreloaded) {
            logger.log(Level.FINE, "配置已预加载，跳过重复加载");
            return;
        }

        // 使用同步机制防止并发预加载
        synchronized (ConfigLoader.class) {
            // 双重检查
            if (defaultConfigsPreloaded) {
                logger.log(Level.FINE, "配置已预加载（双重检查），跳过重复加载");
                return;
            }

            // 如果正在预加载，等待完成
            if (isPreloading) {
                logger.log(Level.WARNING, "配置正在预加载中，等待完成...");
                int waitCount = 0;
                while (isPreloading && waitCount < 50) {
                    try {
                        // wait releases the class monitor and returns early on the notifyAll in
                        // the finally block. After at most 50 waits, if no preload has completed,
                        // this thread runs the preload itself. An interrupt returns without
                        // preloading, with the interrupt flag set.
                        ConfigLoader.class.wait(100L);
                        waitCount++;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (defaultConfigsPreloaded) {
                    logger.log(Level.FINE, "等待预加载完成，配置已加载");
                    return;
                }
            }

            // 设置预加载标志
            isPreloading = true;
            // The flag is lowered in finally, so it is reset even if something throws past the
            // inner catches.
            try {
                logger.log(Level.INFO, "开始预加载所有渠道配置...");

                // 定义默认支持的渠道列表
                List<String> defaultChannels = new ArrayList<>();
                // Only these five names take part in the resources pass below. Channels found
                // through listChannels are loaded whatever their names.
                defaultChannels.add(ChannelConstants.BRIDEREL);
                defaultChannels.add(ChannelConstants.ALLINPAY);
                defaultChannels.add(ChannelConstants.ALLINPAY_QR);
                defaultChannels.add(ChannelConstants.BrideRelCheckOut);
                defaultChannels.add(ChannelConstants.BrideRelSaasQR);

                // 扫描所有配置提供者，预加载所有可用的渠道配置
                synchronized (configProviders) {
                    // 从所有提供者中收集可用的渠道
                    for (ConfigProvider provider : configProviders) {
                        try {
                            List<String> channels = provider.listChannels();
                            
                            // 预加载所有发现的渠道
                            for (String channelName : channels) {
                                try {
                                    // The name comes from one provider's listing but is loaded
                                    // through the whole chain in priority order. A channel listed
                                    // by resources is therefore taken from the memory provider if
                                    // that holds a valid string. A name already cached is skipped
                                    // when another provider lists it again.
                                    loadConfigInternal(channelName);
                                } catch (Exception e) {
                                    logger.log(Level.WARNING, "预加载配置失败: " + channelName, e);
                                    // 继续加载其他配置
                                }
                            }
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "获取渠道列表失败: " + provider.getClass().getName(), e);
                            // 继续尝试其他提供者
                        }
                    }

                    // 从第一个 ResourcesConfigProvider 注册尚未注册的默认渠道（如果它们的配置文件存在）
                    for (ConfigProvider provider : configProviders) {
                        // The break below limits this pass to the first provider in the list that
                        // is a ResourcesConfigProvider or a subclass of it.
                        if (provider instanceof ResourcesConfigProvider) {
                            for (String channelName : defaultChannels) {
                                // The check asks ChannelConstants rather than the cache, so
                                // defaults registered by the listing pass are not read again.
                                if (!ChannelConstants.isSupported(channelName)) {
                                    try {
                                        if (provider.hasConfig(channelName)) {
                                            logger.log(Level.INFO, "发现默认渠道配置文件: " + channelName);
                                            String configJson = provider.getConfig(channelName);
                                            if (configJson != null && !configJson.trim().isEmpty()) {
                                                logger.log(Level.INFO, "开始解析配置: " + channelName);
                                                // This bypasses every other provider: the JSON comes
                                                // from resources alone. A failure for one default
                                                // channel is logged at SEVERE without stopping the
                                                // others.
                                                ChannelConfig config = parseConfig(configJson);
                                                logger.log(Level.INFO, "配置解析成功，开始验证: " + channelName);
                                                config.validate();
                                                logger.log(Level.INFO, "配置验证成功，开始注册: " + channelName);
                                                configCache.put(channelName, config);
                                                ChannelConstants.registerChannel(channelName, config);
                                                logger.log(Level.INFO, "预加载默认渠道配置成功: " + channelName);
                                            } else {
                                                logger.log(Level.SEVERE, "预加载默认渠道配置失败: " + channelName + " - 配置文件为空");
                                            }
                                        } else {
                                            logger.log(Level.SEVERE, "预加载默认渠道配置失败: " + channelName + " - 配置文件不存在");
                                        }
                                    } catch (Exception e) {
                                        logger.log(Level.SEVERE, "预加载默认渠道配置失败: " + channelName, e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                // 标记为已完成（在初始化中间件之前，确保即使中间件初始化失败也不影响配置预加载）
                defaultConfigsPreloaded = true;
                // The flag is already true even if some or all channels failed to load, so later
                // trigger loads do not repeat the scan. Those failures show only in the log.
                logger.log(Level.INFO, "预加载完成，已注册渠道: " + ChannelConstants.getSupportedChannels());

                // 初始化默认中间件（在配置预加载完成后）
                try {
                    // This runs after the provider-list monitor is released but with the class
                    // monitor still held, so threads blocked on the preload also wait for
                    // middleware setup.
                    MiddlewareRegistry.initializeDefaultMiddlewares();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "初始化默认中间件失败", e);
                    // 中间件初始化失败不影响预加载状态
                }
            } finally {
                // 清除预加载标志
                isPreloading = false;
                // 唤醒等待的线程
                ConfigLoader.class.notifyAll();
            }
        }
    }

    /**
     * 加载渠道配置（内部方法，不触发预加载）
     * <p>
     * 专门用于预加载时调用，避免递归调用。
     *
     * @param channelName 渠道标识
     * @return 渠道配置对象
     * @throws RuntimeException 如果所有配置源都加载失败
     */
    private static ChannelConfig loadConfigInternal(String channelName) {
        // 检查缓存
        ChannelConfig cachedConfig = configCache.get(channelName);
        if (cachedConfig != null) {
            return cachedConfig;
        }

        // 直接加载，不触发预加载
        synchronized (configProviders) {
            // These are the same cache-then-chain steps as loadConfig without the preload trigger,
            // which would recurse. Callers in preloadAllConfigs already hold this monitor, and
            // re-entering it is allowed because Java monitors are reentrant.
            for (ConfigProvider provider : configProviders) {
                try {
                    String configJson = provider.getConfig(channelName);
                    if (configJson != null && !configJson.trim().isEmpty()) {
                        // 解析配置JSON
                        ChannelConfig config = parseConfig(configJson);

                        // 执行配置校验
                        config.validate();

                        // 缓存配置并注册到ChannelConstants
                        configCache.put(channelName, config);
                        ChannelConstants.registerChannel(channelName, config);
                        logger.log(Level.INFO, "成功加载渠道配置: " + channelName + " (来源: " + provider.getClass().getSimpleName() + ")");

                        return config;
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "配置提供者加载失败: " + provider.getClass().getName() + ", 渠道: " + channelName, e);
                    // 继续尝试下一个提供者
                }
            }
        }

        // 所有配置提供者都加载失败，抛出异常
        throw new RuntimeException("无法加载渠道配置: " + channelName + "，已尝试所有配置提供者");
    }
}
