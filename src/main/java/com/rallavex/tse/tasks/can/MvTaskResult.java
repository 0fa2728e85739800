package com.rallavex.tse.tasks.can;

import com.rallavex.tse.tasks.can.integration.MVRefreshResult;

import lombok.Data;

/**
 * State of one materialized-view refresh task, kept by the scheduler between callbacks.
 */
@Data
public class MvTaskResult {
    private WrapState state;
    /**
     * Attempts made so far, the first included.
     */
    private int retryTimes;
    private MVRefreshResult refreshResult;
    private String errorMsg;

    public enum WrapState {
        RUNNING, SUCCESS, FAILED
    }
}
