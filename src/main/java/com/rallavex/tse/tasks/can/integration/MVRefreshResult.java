package com.rallavex.tse.tasks.can.integration;

import lombok.Data;

/**
 * One refresh run as StarRocks reports it in information_schema.task_runs.
 */
@Data
public class MVRefreshResult {
    private String queryId;
    /**
     * PENDING, RUNNING, SUCCESS or FAILED.
     */
    private String state;
    private String errorMessage;
}
