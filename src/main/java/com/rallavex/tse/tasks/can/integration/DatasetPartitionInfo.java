package com.rallavex.tse.tasks.can.integration;

import java.util.List;

import lombok.Data;

/**
 * Partitions of a dataset that are up to date at the semantic service and not yet processed.
 */
@Data
public class DatasetPartitionInfo {
    private String tenantId;
    private String datasetGuid;
    private List<String> partitions;
}
