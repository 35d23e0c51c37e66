/*
 * 通联POS终端的替身（stand-in），不是真实设备，也不是渠道的实现。
 * 仅用于在本机运行 README 示例和手工试用：用 JDK 自带的 HTTP 服务器监听 127.0.0.1，
 * 按预置配置 config/Allinpay.json 的接口路径应答，应答内容由收到的请求生成。
 *
 * 启动：java stubs/AllinpayPosTerminal.java 8899
 *
 * 规则：
 * - /trans/sale、/trans/refund、/trans/void：无 AMOUNT 时 REJCODE=13；否则 REJCODE=00，
 *   回显金额、订单号、原交易信息、BUSINESS_ID、CURRENCY，生成 TRACE_NO、REF_NO、TRANS_DATE；
 *   银行卡（BUSINESS_ID=100100001）带 CARD_ORGN，八达通（900200004）带 TRANS_CHANNEL=OCP。
 * - /trans/query：按 ORDER_NO 查找本次运行中的消费，找到则返回该交易并带 TRANS_STATE=00，否则 REJCODE=25。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllinpayPosTerminal {

    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
    private static final AtomicInteger TRACE = new AtomicInteger(0);
    private static final Map<String, Map<String, String>> SALES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/trans/", AllinpayPosTerminal::handle);
        server.start();
        System.out.println("通联POS终端替身已启动: http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> request = parse(read(exchange.getRequestBody()));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> reply = new LinkedHashMap<>();
        if ("/trans/query".equals(path)) {
            Map<String, String> sale = SALES.get(String.valueOf(request.get("ORDER_NO")));
            if (sale == null) {
                reply.put("REJCODE", "25");
                reply.put("REJMSG", "原交易不存在");
            } else {
                reply.putAll(sale);
                reply.put("TRANS_STATE", "00");
            }
        } else if (path.equals("/trans/sale") || path.equals("/trans/refund") || path.equals("/trans/void")) {
            String amount = request.get("AMOUNT");
            if (amount == null || amount.isEmpty()) {
                reply.put("REJCODE", "13");
                reply.put("REJMSG", "交易金额无效");
            } else {
                reply.put("REJCODE", "00");
                reply.put("REJMSG", "交易成功");
                for (String key : new String[]{"AMOUNT", "ORDER_NO", "REQ_NO", "ORIG_REF_NO", "ORIG_TRACE_NO",
                        "ORIG_DATE", "BUSINESS_ID", "CURRENCY"}) {
                    if (request.containsKey(key)) {
                        reply.put(key, request.get(key));
                    }
                }
                int trace = TRACE.incrementAndGet();
                reply.put("TRACE_NO", String.format("%06d", trace));
                reply.put("REF_NO", new SimpleDateFormat("MMddHHmm").format(new Date()) + String.format("%04d", trace));
                reply.put("TRANS_DATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                if ("100100001".equals(request.get("BUSINESS_ID"))) {
                    reply.put("CARD_ORGN", "CUP");
                } else if ("900200004".equals(request.get("BUSINESS_ID"))) {
                    reply.put("TRANS_CHANNEL", "OCP");
                }
                if (path.equals("/trans/sale") && request.containsKey("ORDER_NO")) {
                    SALES.put(request.get("ORDER_NO"), new LinkedHashMap<>(reply));
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 解析扁平 JSON 对象（终端报文只有一层字符串或数字字段） */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
            fields.put(m.group(1), "null".equals(value) ? null : value);
        }
        return fields;
    }

    private static String toJson(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('"').append(e.getKey()).append("\":\"")
              .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
