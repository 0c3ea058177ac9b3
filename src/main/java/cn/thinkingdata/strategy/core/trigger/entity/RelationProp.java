/*
 * Plain mutable holder of a column's name and type, both starting null.
 */
package cn.thinkingdata.strategy.core.trigger.entity;

/**
 * 关联属性：事件中需要保持一致的列
 */
public final class RelationProp {

    public String columnName;

    public String columnType;
}
