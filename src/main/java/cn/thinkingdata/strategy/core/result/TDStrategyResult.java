/*
 * Carries one strategy result: app id, task id and message type come from the constructor, while
 * push id, event properties, operations content and user parameters are set later through public
 * fields.
 */
package cn.thinkingdata.strategy.core.result;

import org.json.JSONObject;

/**
 * 策略结果
 */
public class TDStrategyResult {
  public TDStrategyResult(String appId, String taskId, String channelMsgType) {
    this.appId = appId;
    this.taskId = taskId;
    this.channelMsgType = channelMsgType;
  }

  /**
   * 项目 APPID
   */
  public String appId;
  /**
   * 策略ID
   */
  public String taskId;
  /**
   * 触发该策略的消息ID
   */
  public String pushId;
  /**
   * 事件属性
   */
  public JSONObject opsProperties;
  /**
   * 运营上报的参数
   */
  public JSONObject content;
  /**
   * 用户上报的参数 以type区分
   */
  public JSONObject userParams;
  /**
   * type值
   */
  public String channelMsgType;
}
