/*
 * Shared test helpers. They provide one RSA key pair per test run exposed as Base64 strings, a
 * reset that returns the SDK's static state to a blank start, a way to find an unused local port,
 * and Terminal. Terminal is an in-process HTTP server that records the last request and answers
 * through a supplied function. Tests call reset before each case because the SDK keeps
 * configuration, initialization and the communication client in static state shared by all tests.
 */
package com.briderel.payment.sdk;

import com.briderel.payment.sdk.pos.UnifySDK;
import com.briderel.payment.sdk.pos.communication.HttpCommunicationClient;
import com.briderel.payment.sdk.pos.config.ConfigLoader;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.Function;

/**
 * 测试辅助：本机 HTTP 终端、SDK 静态状态复位、RSA 密钥
 */
public final class TestSupport {

    /**
     * Generated once when the class loads. PRIVATE_KEY holds the PKCS#8 encoding and PUBLIC_KEY
     * the X.509 encoding, the forms RSA2Util decodes.
     */
    public static final KeyPair KEYS = newKeys();
    public static final String PRIVATE_KEY = Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
    public static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    private TestSupport() {
    }

    public static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit keys.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so the static field initializers above can
            // call this method.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 复位 SDK 的静态状态：配置缓存、注入配置、本地目录（新的临时目录）、远程列表地址（本机无服务端口）、
     * 初始化状态和通信客户端
     */
    public static void reset() throws Exception {
        ConfigLoader.clearAllCache();
        ConfigLoader.getMemoryProvider().clearAll();
        // A fresh temporary directory on every reset keeps files saved by one test from being
        // found by the next.
        UnifySDK.setConfigDir(Files.createTempDirectory("sdk-config").toString());
        // The channel list points at a port nobody listens on, so a list download started by the
        // SDK fails locally.
        UnifySDK.setChannelListUrl("http://127.0.0.1:" + freePort() + "/channelList.json");
        UnifySDK.setCommunicationClient(new HttpCommunicationClient());
        // Reflection writes the SDK's static fields directly: initialized becomes FALSE and the
        // other three become null. Renaming any of them makes getDeclaredField throw
        // NoSuchFieldException.
        for (String name : new String[]{"initialized", "currentConfig", "currentPosIp", "currentPosPort"}) {
            Field field = UnifySDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "initialized".equals(name) ? Boolean.FALSE : null);
        }
    }

    /** 本机上当前无人监听的端口 */
    public static String freePort() throws Exception {
        // Binding port 0 lets the operating system pick a free port. The port is released when the
        // socket closes, before the caller uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * 本机 HTTP 终端：记录最后一次请求，应答由 reply 根据请求生成（返回 null 时应答 500）
     */
    public static class Terminal implements AutoCloseable {
        private final HttpServer server;
        /**
         * These fields are volatile because the server thread writes them and the test thread
         * reads them.
         */
        public volatile String path;
        public volatile String body;
        public volatile Headers headers;

        public Terminal(Function<Terminal, String> reply) throws Exception {
            // Port 0 gives an ephemeral port, which port() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // path, headers and body are assigned before reply runs, so reply can inspect the
                // current request through the Terminal it receives.
                path = exchange.getRequestURI().getPath();
                headers = exchange.getRequestHeaders();
                body = read(exchange.getRequestBody());
                String answer = reply.apply(this);
                byte[] bytes = (answer != null ? answer : "error").getBytes(StandardCharsets.UTF_8);
                // A null answer becomes status 500 with the body "error". The length passed is the
                // UTF-8 byte count, not the character count, which matters for non-ASCII replies.
                exchange.sendResponseHeaders(answer != null ? 200 : 500, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            });
            server.start();
        }

        public String port() {
            return String.valueOf(server.getAddress().getPort());
        }

        public String url() {
            return "http://127.0.0.1:" + port();
        }

        @Override
        public void close() {
            // stop(0) shuts down without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8.
     */
    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
