/*
 * Refreshes a materialized view as an asynchronous job that is polled through scheduler callbacks.
 * Each attempt raises a retry counter, gets pre-refresh data from CanSemanticAdapter, starts the
 * refresh through StarRocksAdapter, keeps the returned query id and marks the state RUNNING.
 * checkOrRetryExecution turns that state into success, failure, or a hang-up with a callback after
 * pollInterval. On each callback, checkComplete either polls the running query or starts a new
 * attempt. State carries over between calls in an MvTaskResult that getResult reads back from the
 * task instance's stored result, and after reports that stored result to the semantic adapter.
 */
package com.rallavex.tse.tasks.can;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.tasks.can.integration.CanSemanticAdapter;
import com.rallavex.tse.tasks.can.integration.MVPreRefresh;
import com.rallavex.tse.tasks.can.integration.MVRefreshResult;
import com.rallavex.tse.tasks.can.integration.StarRocksAdapter;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanMVTaskProcessor implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(CanMVTaskProcessor.class);

    @Resource
    private StarRocksAdapter starRocksAdapter;

    @Resource
    private CanSemanticAdapter canSemanticAdapter;

    @Resource
    private CanTasksProperties canTasksProperties;

    @Override
    public boolean parallel(TaskExecutionContext taskExecutionContext) {
        return false;
    }

    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(CanTaskType.MV);
    }


    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    public ExecutionResult execute(TaskExecutionContext tec) {
        Task task = tec.getTask();
        log.info("执行任务 :{} ,{}", task.getTenantId(), task.getGuid());
        MvTaskResult mvTaskResult = refreshMV(tec);
        return checkOrRetryExecution(mvTaskResult);

    }

    /**
     * A FAILED state with attempts left hangs up with a callback, so checkComplete starts the next
     * attempt; once attempts run out, the failure is final. RUNNING also hangs up so the query can
     * be polled, and any state not listed fails with an error message.
     */
    private ExecutionResult checkOrRetryExecution(MvTaskResult mvTaskResult) {
        switch (mvTaskResult.getState()) {
            case FAILED:
                if (retryLater(mvTaskResult)) {
                    return ExecutionResult.hangUp().shouldCallback(true, canTasksProperties.getPollInterval()).result(mvTaskResult).build();
                }
                return ExecutionResult.failed().result(mvTaskResult).build();
            case SUCCESS:
                return ExecutionResult.success().result(mvTaskResult).build();
            case RUNNING:
                return ExecutionResult.hangUp().shouldCallback(true, canTasksProperties.getPollInterval()).result(mvTaskResult).build();
            default:
                return ExecutionResult.failed().errorMsg("任务状态异常").result(mvTaskResult).build();
        }
    }

    /**
     * retryTimes counts attempts, including the first, and goes up before each one. With the
     * default retryCnt of 1, the first attempt leaves retryTimes at 1, and 1 < 1 is false, so a
     * failure is final at once. With a retryCnt of 3, failures on attempts 1 and 2 hang up for
     * another try, and a failure on attempt 3 is final.
     */
    private boolean retryLater(MvTaskResult result) {
        // 判断是否当前运行次数是否小于重试次数.
        return result.getRetryTimes() < canTasksProperties.getRetryCnt();
    }

    private MvTaskResult refreshMV(TaskExecutionContext tec) {
        // The result is loaded from the stored one rather than created anew, so the attempt
        // counter adds up across callbacks.
        MvTaskResult mvTaskResult = getResult(tec);
        try {
            // The counter goes up before the remote calls, so an attempt that throws still counts
            // toward the retry limit.
            mvTaskResult.setRetryTimes(mvTaskResult.getRetryTimes() + 1);
            Task task = tec.getTask();
            String mvGuid = String.valueOf(task.getData().get("mvGuid"));
            MVPreRefresh mvPreRefresh = canSemanticAdapter.preRequest(task.getTenantId(), task.getGuid(), tec.getTaskInstance().getId());
            String queryId = starRocksAdapter.refreshMaterializedView(tec.getTask().getTenantId(), mvGuid, mvPreRefresh);
            MVRefreshResult refreshResult = new MVRefreshResult();
            refreshResult.setQueryId(queryId);
            mvTaskResult.setRefreshResult(refreshResult);
            mvTaskResult.setState(MvTaskResult.WrapState.RUNNING);
        } catch (Exception e) {
            log.error("refresh error", e);
            mvTaskResult.setErrorMsg(e.getMessage());
            mvTaskResult.setState(MvTaskResult.WrapState.FAILED);
        }
        return mvTaskResult;
    }

    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        Task task = tec.getTask();
        // This reads the stored result, not the executionResult argument, and fills in an empty
        // refresh result so postRequest always gets one.
        MvTaskResult result = getResult(tec);
        if (Objects.isNull(result.getRefreshResult())) {
            result.setRefreshResult(new MVRefreshResult());
        }
        canSemanticAdapter.postRequest(task.getTenantId(), task.getGuid(), tec.getTaskInstance().getId(), result);
    }

    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        MvTaskResult result = getResult(tec);
        // While a query is running, its status is polled. Any other stored state means the last
        // attempt failed and a retry was allowed, so a new refresh starts; if that new start
        // succeeds it returns RUNNING, and the next callback polls it.
        if (result.getState() == MvTaskResult.WrapState.RUNNING) {
            convertRefreshResult(tec, result);
            return checkOrRetryExecution(result);
        }
        MvTaskResult mvTaskResult = refreshMV(tec);
        return checkOrRetryExecution(mvTaskResult);
    }


    private void convertRefreshResult(TaskExecutionContext tec, MvTaskResult result) {
        try {
            // The returned object replaces the stored refresh result, so the next poll reads its
            // query id from this new object.
            MVRefreshResult refreshResult = starRocksAdapter.getRefreshResult(tec.getTask().getTenantId(), result.getRefreshResult().getQueryId());
            result.setRefreshResult(refreshResult);
            // Engine states match without regard to case: PENDING counts as RUNNING, and any state
            // that is not recognised falls to FAILED.
            if ("SUCCESS".equalsIgnoreCase(refreshResult.getState())) {
                result.setState(MvTaskResult.WrapState.SUCCESS);
            } else if ("FAILED".equalsIgnoreCase(refreshResult.getState())) {
                result.setState(MvTaskResult.WrapState.FAILED);
            } else if ("RUNNING".equalsIgnoreCase(refreshResult.getState()) || "PENDING".equalsIgnoreCase(refreshResult.getState())) {
                result.setState(MvTaskResult.WrapState.RUNNING);
            } else {
                // Unknown state, consider as failed
                result.setState(MvTaskResult.WrapState.FAILED);
            }
        } catch (Exception e) {
            // A polling error counts as a failed attempt, so with retries left the next callback
            // starts a new refresh instead of polling again.
            log.error("refresh status error", e);
            result.setErrorMsg(e.getMessage());
            result.setState(MvTaskResult.WrapState.FAILED);
        }
    }

    private MvTaskResult getResult(TaskExecutionContext tec) {
        TaskInstanceResult result = tec.getTaskInstance().getResult();
        // The first execute has no stored result yet, so it starts from a fresh MvTaskResult.
        if (result == null) {
            return new MvTaskResult();
        }
        return result.getDataObject(MvTaskResult.class);
    }
}
