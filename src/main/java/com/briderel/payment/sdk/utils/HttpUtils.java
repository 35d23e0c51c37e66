/*
 * Sends one form-encoded POST through HttpURLConnection and returns the status code with the body
 * as UTF-8 text. The body is built from the non-null parameters. Caller headers are applied after
 * the default Content-Type. The success or error stream is read according to the status, so a
 * non-2xx answer comes back as a status and body instead of an exception.
 */
package com.briderel.payment.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class HttpUtils {

    /**
     * 以 application/x-www-form-urlencoded 方式 POST 请求
     *
     * @param isSsl 是否https（HttpURLConnection 按URL协议自动处理，保留该参数供调用方标识）
     * @param url 请求地址
     * @param params 表单参数（值为null的跳过）
     * @param headers 请求头（可为null）
     * @param connectTimeout 连接超时（毫秒，可为null）
     * @param socketTimeout 读取超时（毫秒，可为null）
     * @return HTTP状态码和响应体
     */
    public static Pair<Integer, String> postForm(boolean isSsl, String url, Map<String, Object> params,
                                                 Map<String, String> headers, Integer connectTimeout,
                                                 Integer socketTimeout) throws Exception {
        StringBuilder body = new StringBuilder();
        // params must not be null, and its iteration order decides the parameter order. For
        // example, {a: "x y", b: null} encodes to a=x+y, because b is left out entirely rather
        // than sent empty.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // An ampersand goes only between pairs, never before the first one.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // A null timeout leaves the connection's default in place.
            if (connectTimeout != null) {
                conn.setConnectTimeout(connectTimeout);
            }
            if (socketTimeout != null) {
                conn.setReadTimeout(socketTimeout);
            }
            // This is set before the caller's headers, so a Content-Type entry in headers replaces
            // it.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Closing the output stream finishes the request body before getResponseCode sends the
            // request and reads the answer.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses outside 200–299 read getErrorStream, which can be null when there is no
            // body. That case is handled below.
            InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A null stream yields an empty body string.
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return Pair.of(status, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect();
        }
    }
}
