/*
 * Turns a "field.value" expression string into a Condition, and later tests a JSON request against
 * it. parse accepts "default", a single "field.value", or parts joined by '|'. If every part names
 * the same field, the parts merge into one OR item holding all the values; otherwise they become
 * an AND list. matches reads each field from the request with opt and compares its string form to
 * the expected text exactly and case-sensitively.
 */
package com.briderel.payment.sdk.pos.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 条件解析器
 * 解析字符串形式的条件表达式为Condition对象
 */
public class ConditionParser {
    
    /**
     * 解析条件字符串
     * 
     * @param fromCondition 条件字符串
     * @return Condition对象
     */
    public static Condition parse(String fromCondition) {
        // parse needs a non-empty string. Null or empty input throws instead of returning a
        // default condition.
        if (fromCondition == null || fromCondition.isEmpty()) {
            throw new IllegalArgumentException("from条件不能为空");
        }
        
        // 处理default条件
        if ("default".equals(fromCondition)) {
            // Only the exact lowercase "default" matches here. "Default" falls through to the
            // single-condition branch and throws, because it has no '.'.
            return new Condition(Condition.ConditionType.DEFAULT, null);
        }
        
        // 判断是否包含|（AND或OR条件）
        if (fromCondition.contains("|")) {
            // Splits on a literal pipe. Java's split drops trailing empty strings, so "A.x|" gives
            // one part and ends up as an AND with one item. An empty middle part, as in
            // "A.x||B.y", fails the '.' check below.
            String[] parts = fromCondition.split("\\|");
            List<ConditionItem> items = new ArrayList<>();
            
            // 检查是否为OR条件（所有字段相同）
            String firstField = null;
            boolean isOrCondition = true;
            
            for (String part : parts) {
                if (!part.contains(".")) {
                    throw new IllegalArgumentException("条件格式错误: " + fromCondition);
                }
                // The limit of 2 splits at the first dot only, so "Ext1.a.b" gives field "Ext1"
                // and value "a.b".
                String[] fieldValue = part.split("\\.", 2);
                if (fieldValue.length != 2) {
                    throw new IllegalArgumentException("条件格式错误: " + fromCondition);
                }
                // Field and value are trimmed, so "Bank . CCBC" is read as field "Bank" and value
                // "CCBC".
                String field = fieldValue[0].trim();
                String value = fieldValue[1].trim();
                
                if (firstField == null) {
                    firstField = field;
                } else if (!firstField.equals(field)) {
                    // One different field turns the whole expression into AND. For example,
                    // "NO.A|NO.B|Bank.C" becomes three AND items, which needs NO to equal both A
                    // and B.
                    isOrCondition = false;
                }
                
                items.add(new ConditionItem(field, value));
            }
            
            // 如果是OR条件（所有字段相同），转换为OR类型
            if (isOrCondition && items.size() > 1) {
                // 将多个值合并为一个OR条件
                ConditionItem firstItem = items.get(0);
                // Example: "NO.A|NO.B" collects values [A, B] into one item for field NO, and the
                // type is OR.
                List<String> values = new ArrayList<>();
                for (ConditionItem item : items) {
                    values.add(item.getValue());
                }
                List<ConditionItem> orItems = new ArrayList<>();
                orItems.add(new ConditionItem(firstItem.getField(), values));
                return new Condition(Condition.ConditionType.OR, orItems);
            } else {
                // AND条件（多个字段）
                return new Condition(Condition.ConditionType.AND, items);
            }
        } else {
            // 单条件
            if (!fromCondition.contains(".")) {
                throw new IllegalArgumentException("单条件格式错误，应包含'.': " + fromCondition);
            }
            String[] fieldValue = fromCondition.split("\\.", 2);
            if (fieldValue.length != 2) {
                throw new IllegalArgumentException("单条件格式错误: " + fromCondition);
            }
            String field = fieldValue[0].trim();
            String value = fieldValue[1].trim();
            List<ConditionItem> items = new ArrayList<>();
            items.add(new ConditionItem(field, value));
            return new Condition(Condition.ConditionType.SINGLE, items);
        }
    }
    
    /**
     * 判断请求参数是否满足条件
     * 
     * @param condition 条件对象
     * @param requestParams 请求参数
     * @return 是否满足条件
     */
    public static boolean matches(Condition condition, JSONObject requestParams) {
        // A null condition never matches.
        if (condition == null) {
            return false;
        }
        
        // default条件总是匹配
        if (condition.getType() == Condition.ConditionType.DEFAULT) {
            return true;
        }
        
        // 单条件
        if (condition.getType() == Condition.ConditionType.SINGLE) {
            // In SINGLE, a missing field is compared as "", so an expected value of "" matches a
            // request that lacks the field.
            ConditionItem item = condition.getItems().get(0);
            Object requestValueObj = requestParams.opt(item.getField());
            String requestValue = requestValueObj != null ? String.valueOf(requestValueObj) : "";
            // 精确匹配
            String expectedValue = item.getValue();
            // Non-string request values are compared by their text form, for example the number 5
            // as "5" and true as "true".
            boolean matched = expectedValue.equals(requestValue);
            if (!matched) {
                Logger.getLogger(ConditionParser.class.getName())
                    .log(Level.FINE, 
                         "条件不匹配: field=" + item.getField() 
                         + ", expected=" + expectedValue 
                         + ", actual=" + requestValue);
            }
            return matched;
        }
        
        // AND条件
        if (condition.getType() == Condition.ConditionType.AND) {
            for (ConditionItem item : condition.getItems()) {
                // Here a missing field becomes the text "null" (String.valueOf of null) rather
                // than "", so it matches only an expected value of "null".
                String requestValue = String.valueOf(requestParams.opt(item.getField()));
                // 精确匹配
                if (!item.getValue().equals(requestValue)) {
                    // The first item that does not match ends the check. Every item must match for
                    // AND.
                    return false;
                }
            }
            return true;
        }
        
        // OR条件
        if (condition.getType() == Condition.ConditionType.OR) {
            // Relies on parse giving an OR condition exactly one item, which holds all the
            // alternatives.
            ConditionItem item = condition.getItems().get(0); // OR条件只有一个item，但包含多个values
            String requestValue = String.valueOf(requestParams.opt(item.getField()));
            // The else branch covers an OR item built with a single value instead of a list.
            if (item.isOrCondition()) {
                // 精确匹配
                for (String value : item.getValues()) {
                    if (value.equals(requestValue)) {
                        return true;
                    }
                }
                return false;
            } else {
                // 精确匹配
                return item.getValue().equals(requestValue);
            }
        }
        
        // Reached only when the type is null, since all four enum values return above.
        return false;
    }
}
