/*
 * A rule answers whether the facts meet its condition, and runs its action on them.
 */
package cn.thinkingdata.strategy.rules.api;

public interface Rule {

    boolean evaluate(Facts facts);

    void execute(Facts facts);
}
