/*
 * Pairs a ConditionType with the ConditionItem list that ConditionParser.parse builds and
 * ConditionParser.matches reads. DEFAULT has an empty list, SINGLE and OR have one item, and AND
 * has one item for each '|' part.
 */
package com.briderel.payment.sdk.pos.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件对象
 * 表示一个条件判断
 */
public class Condition {
    
    /**
     * 条件类型
     */
    public enum ConditionType {
        /**
         * 默认条件，匹配所有
         */
        DEFAULT,
        
        /**
         * 单条件，如 Ext1.alipay
         */
        SINGLE,
        
        /**
         * AND条件，如 Bank.CCBC|PayWay.AlipaySDK
         */
        AND,
        
        /**
         * OR条件，如 NO.A|NO.B
         */
        OR
    }
    
    private ConditionType type;
    private List<ConditionItem> items;
    
    public Condition(ConditionType type, List<ConditionItem> items) {
        this.type = type;
        // A null list becomes an empty list, so getItems never returns null, which the DEFAULT
        // case depends on.
        this.items = items != null ? items : new ArrayList<>();
    }
    
    public ConditionType getType() {
        return type;
    }
    
    public List<ConditionItem> getItems() {
        return items;
    }
}
