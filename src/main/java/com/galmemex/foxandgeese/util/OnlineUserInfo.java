/*
 * Pairs a user id with that user's StatisticsData; update overwrites both fields from another
 * instance.
 */
package com.galmemex.foxandgeese.util;

public class OnlineUserInfo {
    private String id;
    private StatisticsData statisticsData;

    public OnlineUserInfo() {
    }

    public void update(OnlineUserInfo onlineUserInfo) {
        // A null argument is logged and leaves both fields untouched; otherwise the StatisticsData
        // reference is shared with the source, not copied.
        if (onlineUserInfo == null) {
            BBLogger.i("onlineUserInfo == nul can not update");
            return;
        }

        this.id = onlineUserInfo.getId();
        this.statisticsData = onlineUserInfo.getStatisticsData();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public StatisticsData getStatisticsData() {
        return statisticsData;
    }

    public void setStatisticsData(StatisticsData statisticsData) {
        this.statisticsData = statisticsData;
    }
}
