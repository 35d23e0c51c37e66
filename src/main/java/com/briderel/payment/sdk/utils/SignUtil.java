package com.briderel.payment.sdk.utils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SignUtil {

    /**
     * 签名（支持 MD5 和 RSA2）
     * 
     * @param map 待签名数据（key-value）
     * @param charset 编码字符集
     * @param signLabel 签名字段名，例如 "sign"
     * @param privateKeyContent 商户私钥
     * @throws Exception
     */
    public static String sign(Map<String, Object> map, String charset, String signLabel, String privateKeyContent) throws Exception {
        return sign(map, charset, signLabel, privateKeyContent, null);
    }
    public static String sign(Map<String, Object> map, String charset, String signLabel, String privateKeyContent, String signType) throws Exception {
        // 根据签名类型选择算法
        String alg = signType;
        if (alg == null) {
            // 从参数中获取签名类型
            alg = (String) map.get("signType");
        }
        if (alg == null) {
            // 默认使用 RSA2
            alg = "RSA2";
        }
        
        if (alg.equals("RSA2") || alg.equals("RSA-SHA256")) {
            return signRsa(map, charset, signLabel, privateKeyContent);
        } else {
            // MD5 签名（拼接参数后 MD5）
            return signMd5(map, signLabel);
        }
    }

    /**
     * MD5 签名
     * @param map 业务参数
     * @param signLabel 签名字段名（如 "sign"）
     * @return MD5 签名字符串
     */
    private static String signMd5(Map<String, ? extends Object> map, String signLabel) throws Exception {
        // 1. 拼接参数
        String signStr = getSignatureStr(map, signLabel);
        // 2. MD5加密
        return MD5Util.getMd5(signStr);
    }

    /**
     * 签名（RSA2）
     * 
     * @param map 待签名数据（key-value）
     * @param inputCharset 编码字符集
     * @param signLabel 签名字段名，例如 "sign"
     * @param privateKeyContent 商户私钥
     * @throws Exception
     */
    public static String signRsa(Map<String, Object> map, String inputCharset, String signLabel, String privateKeyContent)
            throws Exception {
        // sha256 签名
        String signStr = getSignatureStr(map, signLabel);
        return RSA2Util.sign256(signStr.getBytes(inputCharset), privateKeyContent);
    }

    /**
     * 对JSON字符串直接签名（移除签名字段后对其余全部内容签名，不做字段筛选和排序）
     * 
     * @param jsonString JSON字符串
     * @param signLabel 签名字段名，例如 "sign"
     * @param privateKeyContent 商户私钥
     * @param signType 签名类型（当前固定使用 RSA2）
     * @return 签名值
     */
    public static String signJsonString(String jsonString, String signLabel, String privateKeyContent, String signType) throws Exception {
        if (jsonString == null || jsonString.isEmpty()) {
            throw new IllegalArgumentException("JSON字符串不能为空");
        }
        // 如果JSON字符串包含签名字段，需要从JSON中移除签名字段再签名
        JSONObject json = new JSONObject(jsonString);
        if (json.has(signLabel)) {
            json.remove(signLabel);
        }
        // 转换为JSON字符串
        String signData = json.toString();
        // 使用RSA2签名
        return RSA2Util.sign256(signData.getBytes("UTF-8"), privateKeyContent);
    }

    /**
     * 验证签名（支持 MD5 和 RSA2）
     * 
     * @param map 待签名数据（key-value）
     * @param charset 编码字符集
     * @param signLabel 签名字段名，例如 "sign"
     * @param publicKeyContent 验签公钥
     * @throws Exception
     */
    public static void verify(Map<String, ? extends Object> map, String charset, String signLabel,
            String publicKeyContent) throws Exception {
        verify(map, charset, signLabel, publicKeyContent, null);
    }
    
    public static void verify(Map<String, ? extends Object> map, String charset, String signLabel,
            String publicKeyContent, String signType) throws Exception {
        // 根据签名类型选择验签算法（由调用方指定，不取自待验签数据）
        String alg = signType;
        if (alg == null) {
            // 默认使用 RSA2
            alg = "RSA2";
        }
        
        boolean verifyFlag = false;
        if (alg.equals("RSA2") || alg.equals("RSA-SHA256")) {
            verifyFlag = doVerifyRsa(map, charset, signLabel, publicKeyContent);
        } else {
            // MD5 验签：拼接参数后 MD5，并和返回的 sign 比较
            String sysSignature = signMd5(map, signLabel);
            String hostSignature = (String) map.get(signLabel);
            if (sysSignature.equals(hostSignature)) {
                verifyFlag = true;
            }
        }

        if (!verifyFlag) {
            throw new Exception("签名验证不通过");
        }
    }

    /**
     * 验证签名（RSA2）
     * 
     * @param map 待签名数据（key-value）
     * @param inputCharset 编码字符集
     * @param signLabel 签名字段名，例如 "sign"
     * @param publicKeyContent 验签公钥
     * @throws Exception
     */
    private static boolean doVerifyRsa(Map<String, ? extends Object> map, String inputCharset, String signLabel,
            String publicKeyContent) throws Exception {
        String content = getSignatureStr(map, signLabel);
        String sign = (String) map.get(signLabel);
        return RSA2Util.verify256(content.getBytes(inputCharset), sign, publicKeyContent);
    }

    /**
     * 本地验签（RSA2）
     * 
     * @param map 待验签数据（key-value，含签名字段）
     * @param charset 编码字符集
     * @param signLabel 签名字段名，例如 "sign"
     * @param publicKeyContent 验签公钥
     * @throws Exception
     */
    public static void localVerify(Map<String, Object> map, String charset, String signLabel,
            String publicKeyContent) throws Exception {
        String content = getSignatureStr(map, signLabel);
        String sign = (String) map.get(signLabel);
        boolean verifyFlag = RSA2Util.verify256(content.getBytes(charset), sign, publicKeyContent);
        if (!verifyFlag) {
            throw new Exception("签名验证不通过");
        }
    }

    /**
     * 拼接待签名/待验签字符串（按字典序）
     * 公共方法：用于打印和调试签名内容
     * 
     * @param map 参数Map
     * @param signLabel 签名字段名
     * @return 拼接后的字符串
     */
    public static String getSignatureStr(Map<String, ? extends Object> map, String signLabel) {
        Map<String, Object> treemap = new TreeMap<String, Object>(map);
        StringBuilder signature = new StringBuilder();
        for (String key : treemap.keySet()) {
            if (treemap.get(key) != null) {
                String value = treemap.get(key).toString();
                if (value == null || value.isEmpty()
                        || signLabel.equals(key)
                        || "fileData".equals(key)) {
                    continue;
                }
                signature.append(key).append("=").append(value.trim()).append("&");
            }
        }

        String signatureStr = signature.toString();
        if (!signatureStr.isEmpty()) {
            return signatureStr.substring(0, signatureStr.length() - 1);
        }
        return signatureStr;
    }
}
