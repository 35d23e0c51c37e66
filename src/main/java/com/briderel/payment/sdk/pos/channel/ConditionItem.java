/*
 * Holds one field of a condition with either a single expected value or a list of alternatives.
 * The constructor used decides which of the two is set, and the other stays null.
 */
package com.briderel.payment.sdk.pos.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件项
 * 表示条件中的一个字段和值（或值列表）
 */
public class ConditionItem {
    
    private String field;      // 字段名
    private String value;      // 单个值（用于单条件或AND条件）
    private List<String> values; // 多个值（用于OR条件）
    
    public ConditionItem(String field, String value) {
        this.field = field;
        this.value = value;
        this.values = null;
    }
    
    public ConditionItem(String field, List<String> values) {
        this.field = field;
        this.value = null;
        // A null list is stored as an empty list, but an empty list still makes isOrCondition
        // false while value stays null.
        this.values = values != null ? values : new ArrayList<>();
    }
    
    public String getField() {
        return field;
    }
    
    public String getValue() {
        return value;
    }
    
    public List<String> getValues() {
        return values;
    }
    
    /**
     * 判断是否为OR条件（多个值）
     */
    public boolean isOrCondition() {
        // True only for an item built from a list that has at least one value.
        // ConditionParser.matches uses it to choose between getValues and getValue.
        return values != null && !values.isEmpty();
    }
}
