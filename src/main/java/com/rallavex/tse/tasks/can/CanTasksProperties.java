/*
 * Binds settings under tasks.can. pollInterval is the callback delay used when a materialized view
 * job hangs up, and retryCnt caps the number of refresh attempts.
 */
package com.rallavex.tse.tasks.can;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "tasks.can")
public class CanTasksProperties {
    private int retryCnt = 1;
    private boolean enable = false;
    private String baseUrl;
    private Datasource datasource = new Datasource();
    /**
     * 轮询查询时间间隔
     */
    private long pollInterval = 30;

    @Data
    public static class Datasource {
        private int cacheExpireSeconds = 3600;
    }
}
