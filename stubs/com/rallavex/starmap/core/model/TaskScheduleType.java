// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

public enum TaskScheduleType {
    CRON, INTERVAL;

    public String getValue() {
        return name();
    }
}
