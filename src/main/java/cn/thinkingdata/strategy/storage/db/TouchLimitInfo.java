/*
 * Row for a push and channel within an app; the constructor leaves timeStamp at 0 until it is set.
 */
package cn.thinkingdata.strategy.storage.db;

public class TouchLimitInfo {

    public String pushId;
    public String channelId;
    public long timeStamp;

    public String appId;

    public TouchLimitInfo(String appId,String pushId,String channelId) {
        this.appId = appId;
        this.pushId = pushId;
        this.channelId = channelId;
    }
}
