/*
 * Calls the semantic service over HTTP with the RestTemplate bean named
 * canLoadBalanceRestTemplate. Every URL is the configured base URL plus a path whose
 * {placeholders} are filled, in order, from the trailing arguments. The calls read a dataset's
 * up-to-date partitions, mark partitions as taken, fetch a refresh task instance's pre-refresh
 * settings, report its MvTaskResult and fetch the tenant's StarRocks connection properties.
 */
package com.rallavex.tse.tasks.can.integration;

import com.rallavex.tse.tasks.can.CanTasksProperties;
import com.rallavex.tse.tasks.can.MvTaskResult;

import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.web.client.RestTemplate;

/**
 * REST client of the semantic service at tasks.can.base-url. Bodies are JSON.
 */
public class CanSemanticAdapter {
    private static final String TASK_INSTANCE = "/tenants/{tenantId}/tasks/{taskGuid}/instances/{taskInstanceId}";
    @Resource(name = "canLoadBalanceRestTemplate")
    private RestTemplate restTemplate;
    @Resource
    private CanTasksProperties canTasksProperties;

    public DatasetPartitionInfo getDatasetUpToDatePartitions(String tenantId, String datasetGuid, String partitionKey) {
        return restTemplate.getForObject(canTasksProperties.getBaseUrl() + "/tenants/{tenantId}/datasets/{datasetGuid}/partitions?partitionKey={partitionKey}",
                DatasetPartitionInfo.class, tenantId, datasetGuid, partitionKey);
    }

    public void updateDatasetPartition(String guid, DatasetPartitionInfo info) {
        // Only the task guid is in the path; the tenant and dataset go in the body, and the PUT's
        // response body is not read.
        restTemplate.put(canTasksProperties.getBaseUrl() + "/tasks/{guid}/partitions", info, guid);
    }

    public MVPreRefresh preRequest(String tenantId, String taskGuid, Long taskInstanceId) {
        // No request body is sent, so the tenant, task and instance in the path are all the
        // service receives.
        return restTemplate.postForObject(canTasksProperties.getBaseUrl() + TASK_INSTANCE + "/pre", null, MVPreRefresh.class, tenantId, taskGuid, taskInstanceId);
    }

    public void postRequest(String tenantId, String taskGuid, Long taskInstanceId, MvTaskResult mvTaskResult) {
        // The answer is read as Void, so its body is discarded; with RestTemplate's default error
        // handler, a 4xx or 5xx answer throws instead of returning.
        restTemplate.postForObject(canTasksProperties.getBaseUrl() + TASK_INSTANCE + "/post", mvTaskResult, Void.class, tenantId, taskGuid, taskInstanceId);
    }

    /**
     * The tenant's StarRocks connection settings as HikariCP properties.
     */
    public Properties getStarRocksDatasource(String tenantId) {
        // The JSON object is read into string entries that StarRocksConnectionPoolFactory hands to
        // HikariConfig.
        return restTemplate.getForObject(canTasksProperties.getBaseUrl() + "/tenants/{tenantId}/datasource", Properties.class, tenantId);
    }
}
