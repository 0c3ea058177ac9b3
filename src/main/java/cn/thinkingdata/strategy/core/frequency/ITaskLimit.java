/*
 * Contract for checking and counting how often a task may fire.
 */
package cn.thinkingdata.strategy.core.frequency;

public interface ITaskLimit {

    /**
     * 判断Task限制状态
     */
    boolean isLimit();

    /**
     * 为当前Task自增限制计数
     */
    void addLimitCount();
}
