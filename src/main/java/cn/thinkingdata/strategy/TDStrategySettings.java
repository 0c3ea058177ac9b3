package cn.thinkingdata.strategy;

public class TDStrategySettings {

    public String appId;
    public String serverUrl;
    public TDStrategy.TDStrategyMode mode;

    /**
     * Leaves mode null, which StrategyInitTask treats as NORMAL.
     */
    public TDStrategySettings(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }
}
