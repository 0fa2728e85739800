/*
 * Starts SemanticService on a free port and a Spring Boot host pointed at it. It then drives the
 * CAN_DATASET and CAN_MV processors through StarmapHost.run, as the scheduler would. It checks the
 * statuses, the process params, the partitions left pending and the requests SemanticService
 * logged. All tests share one host and one SemanticService, whose in-memory data the dataset runs
 * change.
 */
package com.rallavex.tse.tasks.can;

import static com.rallavex.starmap.StarmapHost.processorFor;
import static org.junit.jupiter.api.Assertions.*;

import com.rallavex.starmap.StarmapHost;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.tse.core.service.TaskProcessInstanceService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import standin.SemanticService;

class CanTasksTest {
    /**
     * Each entry is a result as statuses renders it, status then error message; the STOPPED
     * message says there is no partition data to run.
     */
    static final List<String> SUCCESS = List.of("SUCCESS null"), STOPPED = List.of("STOPPED 没有需要执行的分区数据");
    static SemanticService semantic;
    static ConfigurableApplicationContext host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which the host's base-url then reads back
        // from the server.
        semantic = new SemanticService(0, new File("stubs/semantic-data.json"));
        // tasks.can.enable=true is what brings the two processors into the context, as the first
        // test checks against a context started without it.
        host = SpringApplication.run(StarmapHost.class, "--tasks.can.enable=true", "--tasks.can.retry-cnt=2", "--tasks.can.poll-interval=0",
                "--tasks.can.datasource.cache-expire-seconds=60", "--tasks.can.base-url=http://localhost:" + semantic.getServer().getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        host.close();
        semantic.getServer().stop(0);
    }

    static TaskExecutionContext read(String file) throws Exception {
        // Each read also saves the file's process instances into the host's in-memory service,
        // replacing any kept under the same id.
        return StarmapHost.read(host, new File("stubs/" + file));
    }

    static List<String> statuses(TaskExecutionContext tec) throws Exception {
        // Gives one "status error" string per execute or checkComplete result, for example
        // "HANG_UP null" while a refresh is waiting.
        return StarmapHost.run(host, tec).stream().map(result -> result.getStatus() + " " + result.getErrorMsg()).collect(Collectors.toList());
    }

    @Test
    void hostHoldsBothProcessorsOnlyWhenEnabled() {
        assertInstanceOf(CanDatasetTaskProcessor.class, processorFor(host, "CAN_DATASET").get());
        assertInstanceOf(CanMVTaskProcessor.class, processorFor(host, "CAN_MV").get());
        CanTasksProperties properties = host.getBean(CanTasksProperties.class);
        // 0L matches a long-typed pollInterval, because the lists compare boxed values and Integer
        // 0 never equals Long 0.
        assertEquals(List.of(2, 0L, 60), List.of(properties.getRetryCnt(), properties.getPollInterval(), properties.getDatasource().getCacheExpireSeconds()));
        // A second context with no arguments, closed by try-with-resources, shows that neither
        // processor exists unless tasks.can.enable is given.
        try (ConfigurableApplicationContext disabled = SpringApplication.run(StarmapHost.class)) {
            assertTrue(processorFor(disabled, "CAN_DATASET").isEmpty() && processorFor(disabled, "CAN_MV").isEmpty());
        }
    }

    @Test
    void scheduledDatasetRunTakesPendingPartitionsOnce() throws Exception {
        TaskExecutionContext tec = read("can-dataset-task.json");
        assertEquals(SUCCESS, statuses(tec));
        for (Map<String, Object> params : tec.getParams().getProcessParams().values()) {
            // Every process of the run gets the two pending partitions and the task guid written
            // into its params.
            assertEquals(Map.of("partitions", List.of("2026-12-15", "2026-12-16"), "guid", "orders-dataset-task"), params);
        }
        // The run takes its partitions off SemanticService's pending list, so the second run of
        // the same file finds none and stops.
        assertEquals(0, semantic.getTenants().at("/tenant-1/datasets/orders-dataset/pending").size());
        assertEquals(STOPPED, statuses(read("can-dataset-task.json")));
        // StarmapScheduler here answers every type with one BaseLogic, so "PROCESS" reads the list
        // that all runs on this host add to.
        assertEquals(List.of(101L), host.getBean(StarmapScheduler.class).getTaskContextFactory().getLogic("PROCESS").getRemovedProcessMeta());
    }

    static TaskExecutionContext manualRun() throws Exception {
        TaskExecutionContext tec = read("can-dataset-task.json");
        // This must follow read, because read saves a fresh copy of instance 101 from the file,
        // which would put back the file's trigger type.
        host.getBean(TaskProcessInstanceService.class).getById(101L).setTriggerType("MANUAL");
        return tec;
    }

    @Test
    void datasetPreCheckBranches() throws Exception {
        TaskExecutionContext given = read("can-dataset-task.json");
        // With partitions already set on load-orders the run still succeeds, and report-orders
        // gets no partitions entry.
        given.getParams().getProcessParams().get("load-orders").put("partitions", List.of("2026-01-01"));
        assertEquals(SUCCESS, statuses(given));
        assertNull(given.getParams().getProcessParams().get("report-orders").get("partitions"));

        TaskExecutionContext manual = manualRun();
        assertEquals(STOPPED, statuses(manual));
        // The string "true" still stops the manual run; only the boolean true makes it succeed.
        manual.getParams().getProcessParams().get("report-orders").put("isForceRefresh", "true");
        assertEquals(STOPPED, statuses(manual));
        manual.getParams().getProcessParams().get("report-orders").put("isForceRefresh", true);
        assertEquals(SUCCESS, statuses(manual));

        TaskExecutionContext unpartitioned = manualRun();
        // Without a partitionKey in the task data, a manual run succeeds even without a forced
        // refresh.
        unpartitioned.getTask().getData().remove("partitionKey");
        assertEquals(SUCCESS, statuses(unpartitioned));
    }

    @Test
    void mvRefreshIsPolledUntilSuccessAndReported() throws Exception {
        List<ExecutionResult> results = StarmapHost.run(host, read("can-mv-task.json"));
        // Index 0 is execute's submission and each later index one checkComplete look-up.
        // StarRocksDriver answers those look-ups PENDING, RUNNING, then SUCCESS, so index 1 holds
        // PENDING and index 3 is the first finished result.
        MvTaskResult pending = (MvTaskResult) results.get(1).getResult();
        assertEquals(List.of("PENDING", MvTaskResult.WrapState.RUNNING), List.of(pending.getRefreshResult().getState(), pending.getState()));
        assertEquals(List.of("HANG_UP", "SUCCESS"), List.of(results.get(2).getStatus(), results.get(3).getStatus()));
        String queryId = pending.getRefreshResult().getQueryId();
        // The post-request carries the same query id as the run that was polled.
        assertTrue(semantic.getRequests().contains("post tenant=tenant-1 task=orders-mv-task instance=2001 state=SUCCESS queryId=" + queryId + " error=null"));
    }

    @Test
    void mvRefreshOfUnknownViewOrUnreachableStatusFails() throws Exception {
        TaskExecutionContext tec = read("can-mv-task.json");
        tec.getTask().setGuid("returns-mv-task");
        // StarRocksDriver rejects sales.returns_mv with a SQLException, and its message arrives as
        // the error of the FAILED post-request.
        assertEquals(List.of("HANG_UP null", "FAILED null"), statuses(tec));
        assertTrue(semantic.getRequests().contains(
                "post tenant=tenant-1 task=returns-mv-task instance=2001 state=FAILED queryId=null error=materialized view sales.returns_mv does not exist"));
        var offline = read("can-mv-task.json");
        // execute submits the refresh for tenant-1, and its result is stored as the instance's
        // last result, as StarmapHost.run does. Switching to tenant-2 then makes checkComplete
        // fetch another tenant's data source, and the assertion expects that to end FAILED.
        offline.getTaskInstance().setResult(new TaskInstanceResult(processorFor(host, "CAN_MV").get().execute(offline).getResult()));
        offline.getTask().setTenantId("tenant-2");
        assertEquals(MvTaskResult.WrapState.FAILED, ((MvTaskResult) processorFor(host, "CAN_MV").get().checkComplete(offline).getResult()).getState());
    }
}
