/*
 * Reads and writes values in org.json trees by dotted paths such as "notifyData.details[0].note".
 * parsePath splits a path into PathSegment items, each a field name with an optional numeric index
 * or a "[*]" wildcard. getValue walks those segments through nested JSONObjects, unwraps arrays
 * where a segment asks for it, and returns null at the first missing step. hasPath is just a
 * non-null test on getValue. setValue walks the same segments but builds any missing or wrongly
 * typed containers along the way, so it can change the target in place beyond the final field.
 */
package com.briderel.payment.sdk.pos.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 路径解析器
 * 
 * 支持解析嵌套 JSON 路径，包括数组索引访问。
 * 
 * 支持的路径格式：
 * - 简单字段：notifyData.bankCode
 * - 嵌套字段：notifyData.merInfo.merOrderNum
 * - 数组索引：notifyData.details[0].note（访问第1个元素）
 * - 数组通配符：notifyData.details[*]（返回整个数组）
 * - 可选字段：notifyData.note（可能为空）
 * 
 * 使用示例：
 * <pre>
 * JSONObject data = new JSONObject();
 * data.put("bankCode", "005");
 * data.put("details", new JSONArray().put(new JSONObject().put("note", "测试")));
 * 
 * // 获取简单字段
 * Object bankCode = PathResolver.getValue(data, "bankCode"); // 返回 "005"
 * 
 * // 获取数组元素
 * Object note = PathResolver.getValue(data, "details[0].note"); // 返回 "测试"
 * 
 * // 检查路径是否存在
 * boolean exists = PathResolver.hasPath(data, "details[0].note"); // 返回 true
 * </pre>
 * 
 */
public class PathResolver {
    
    private static final Logger logger = Logger.getLogger(PathResolver.class.getName());
    
    /**
     * 路径段
     */
    public static class PathSegment {
        /**
         * One dot-separated step of a path. arrayIndex is non-null only for a numeric bracket, and
         * isWildcard is true only for "[*]"; a plain field has neither.
         */
        private String fieldName;
        private Integer arrayIndex;
        private boolean isWildcard;
        
        public PathSegment(String fieldName) {
            this.fieldName = fieldName;
            this.arrayIndex = null;
            this.isWildcard = false;
        }
        
        public PathSegment(String fieldName, Integer arrayIndex) {
            this.fieldName = fieldName;
            this.arrayIndex = arrayIndex;
            this.isWildcard = false;
        }
        
        public PathSegment(String fieldName, boolean isWildcard) {
            this.fieldName = fieldName;
            this.arrayIndex = null;
            this.isWildcard = isWildcard;
        }
        
        public String getFieldName() { return fieldName; }
        public Integer getArrayIndex() { return arrayIndex; }
        /**
         * True for both numeric and wildcard brackets; getValue and setValue use it to decide
         * whether the field's value must be treated as a JSONArray.
         */
        public boolean isArrayAccess() { return arrayIndex != null || isWildcard; }
        public boolean isWildcard() { return isWildcard; }
    }
    
    /**
     * 解析路径字符串为路径段列表
     * 
     * @param path 路径字符串，如 "notifyData.details[0].note"
     * @return 路径段列表
     */
    public static List<PathSegment> parsePath(String path) {
        List<PathSegment> segments = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            return segments;
        }
        
        // Empty pieces are skipped, so "a..b" and ".a.b" parse the same as "a.b".
        String[] parts = path.split("\\.");
        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            
            // 检查是否包含数组索引
            if (part.contains("[")) {
                int bracketIndex = part.indexOf('[');
                String fieldName = part.substring(0, bracketIndex);
                // The index text runs from just after the first '[' up to the piece's last
                // character. For example, "details[0]" gives field "details" and text "0". Only
                // one bracket pair per segment is read.
                String indexStr = part.substring(bracketIndex + 1, part.length() - 1);
                
                if ("*".equals(indexStr)) {
                    // 通配符
                    segments.add(new PathSegment(fieldName, true));
                } else {
                    try {
                        int index = Integer.parseInt(indexStr);
                        segments.add(new PathSegment(fieldName, Integer.valueOf(index)));
                    } catch (NumberFormatException e) {
                        // For a non-numeric index such as "details[x]", the whole piece
                        // "details[x]" becomes a plain field name and is looked up literally.
                        logger.log(Level.WARNING, "无效的数组索引: " + indexStr + " 在路径: " + path);
                        // 作为普通字段处理
                        segments.add(new PathSegment(part));
                    }
                }
            } else {
                segments.add(new PathSegment(part));
            }
        }
        
        return segments;
    }
    
    /**
     * 从 JSON 对象中获取路径对应的值
     * 
     * @param source 源 JSON 对象
     * @param path 路径字符串
     * @return 路径对应的值，如果路径不存在返回 null
     */
    public static Object getValue(JSONObject source, String path) {
        if (source == null || path == null || path.isEmpty()) {
            return null;
        }
        
        List<PathSegment> segments = parsePath(path);
        if (segments.isEmpty()) {
            return null;
        }
        
        Object current = source;
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            
            if (current == null) {
                return null;
            }
            
            // Each step needs an object to look a field up in. A string, number or array reached
            // without an index ends the walk with null.
            if (!(current instanceof JSONObject)) {
                return null;
            }
            
            JSONObject obj = (JSONObject) current;
            if (!obj.has(segment.getFieldName())) {
                return null;
            }
            
            // opt returns the raw stored value, so a JSON null stored under the key comes back as
            // the library's null marker rather than Java null.
            current = obj.opt(segment.getFieldName());
            
            // 如果有数组索引，进一步提取
            if (segment.isArrayAccess()) {
                if (!(current instanceof JSONArray)) {
                    return null;
                }
                JSONArray array = (JSONArray) current;
                
                // A wildcard returns the whole array at once, and any later segments are ignored:
                // "details[*].note" yields the details array itself.
                if (segment.isWildcard()) {
                    // 通配符：返回整个数组
                    return array;
                }
                
                int index = segment.getArrayIndex();
                // An out-of-range index yields null instead of throwing, so "details[5]" on a
                // two-element array is simply absent.
                if (index < 0 || index >= array.length()) {
                    return null;
                }
                
                current = array.opt(index);
            }
        }
        
        return current;
    }
    
    /**
     * 检查路径是否存在
     * 
     * @param source 源 JSON 对象
     * @param path 路径字符串
     * @return 如果路径存在返回 true，否则返回 false
     */
    public static boolean hasPath(JSONObject source, String path) {
        // Uses exactly the same rules as getValue: a path that stops at a missing key, a
        // non-object or a bad index counts as absent.
        Object value = getValue(source, path);
        return value != null;
    }
    
    /**
     * 设置路径对应的值
     * 
     * @param target 目标 JSON 对象
     * @param path 路径字符串
     * @param value 要设置的值
     */
    public static void setValue(JSONObject target, String path, Object value) {
        if (target == null || path == null || path.isEmpty()) {
            return;
        }
        
        List<PathSegment> segments = parsePath(path);
        if (segments.isEmpty()) {
            return;
        }
        
        // current always points at a JSONObject; each intermediate segment either descends into an
        // existing object or creates one in its place.
        JSONObject current = target;
        
        // 遍历到倒数第二个段
        for (int i = 0; i < segments.size() - 1; i++) {
            PathSegment segment = segments.get(i);
            
            String fieldName = segment.getFieldName();
            if (!current.has(fieldName)) {
                // A missing field is seeded with an empty object first; for an array segment it is
                // replaced by an array just below.
                current.put(fieldName, new JSONObject());
            }
            
            Object obj = current.opt(fieldName);
            if (segment.isArrayAccess()) {
                // An existing non-array value, such as a string, is overwritten by a new empty
                // array, and the old value is lost.
                if (!(obj instanceof JSONArray)) {
                    JSONArray newArray = new JSONArray();
                    current.put(fieldName, newArray);
                    obj = newArray;
                }
                JSONArray array = (JSONArray) obj;
                
                // The array has already been stored on current by this point, so a wildcard path
                // returns early but still leaves that array in the target.
                if (segment.isWildcard()) {
                    // 通配符不支持设置值
                    logger.log(Level.WARNING, "通配符路径不支持设置值: " + path);
                    return;
                }
                
                int index = segment.getArrayIndex();
                // Pads with empty objects up to the index. For example, index 2 on an empty array
                // appends three objects, and the walk continues into the third one.
                while (array.length() <= index) {
                    array.put(new JSONObject());
                }
                obj = array.opt(index);
                // An element that exists but is not an object, such as a number, is replaced by a
                // new empty object so the walk can continue.
                if (!(obj instanceof JSONObject)) {
                    array.put(index, new JSONObject());
                    obj = array.opt(index);
                }
                current = (JSONObject) obj;
            } else {
                // A plain segment whose value is not an object is overwritten with a fresh object,
                // discarding the old value.
                if (!(obj instanceof JSONObject)) {
                    JSONObject newObj = new JSONObject();
                    current.put(fieldName, newObj);
                    current = newObj;
                } else {
                    current = (JSONObject) obj;
                }
            }
        }
        
        // 设置最后一个段的值
        PathSegment lastSegment = segments.get(segments.size() - 1);
        // A final array segment ensures that field holds a JSONArray, then hands the index and
        // value to JSONArray.put(int, Object), which writes that slot.
        if (lastSegment.isArrayAccess()) {
            String fieldName = lastSegment.getFieldName();
            Object obj = current.opt(fieldName);
            if (!(obj instanceof JSONArray)) {
                current.put(fieldName, new JSONArray());
                obj = current.opt(fieldName);
            }
            JSONArray array = (JSONArray) obj;
            
            if (lastSegment.isWildcard()) {
                // 通配符不支持设置值
                logger.log(Level.WARNING, "通配符路径不支持设置值: " + path);
                return;
            }
            
            int index = lastSegment.getArrayIndex();
            array.put(index, value);
        } else {
            // A plain final segment overwrites any existing value under that key.
            current.put(lastSegment.getFieldName(), value);
        }
    }
}
