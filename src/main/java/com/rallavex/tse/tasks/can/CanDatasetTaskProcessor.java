/*
 * Decides whether a dataset task run goes ahead, and which partitions it covers. When the task
 * data holds a partition key, execute first honours partitions already given in the process
 * parameters. Only a process triggered by cron or interval looks up the up-to-date partitions
 * through CanSemanticAdapter and writes them into every process parameter map. A run triggered any
 * other way goes ahead only when force refresh is set. The DatasetPartitionInfo that execute
 * returns as its result is what after reads to update the dataset's partition record, keyed by the
 * task guid.
 */
package com.rallavex.tse.tasks.can;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.scheduler.task.logic.BaseLogic;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.tasks.can.integration.CanSemanticAdapter;
import com.rallavex.tse.tasks.can.integration.DatasetPartitionInfo;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

public class CanDatasetTaskProcessor implements TaskProcessor {
    @Resource
    private CanSemanticAdapter canSemanticAdapter;
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private StarmapScheduler starmapScheduler;

    @Override
    public Set<String> supportTaskType() {
        // This processor is registered only for CanTaskType.TABLE tasks.
        return Collections.singleton(CanTaskType.TABLE);
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    public ExecutionResult execute(TaskExecutionContext taskExecutionContext) {
        Task task = taskExecutionContext.getTask();
        // A task whose data has no partition key skips all partition handling and succeeds at the
        // final return.
        if (task.getData().containsKey(TaskParamParser.PARTITION_KEY)) {
            String partitionKey = String.valueOf(task.getData().get(TaskParamParser.PARTITION_KEY));
            // Building the parser already gathers the partitions from every process parameter map
            // and writes the task guid into the maps that hold them.
            TaskParamParser taskParamParser = new TaskParamParser(taskExecutionContext);
            // Partitions supplied by the caller win: no lookup is made and no result is attached,
            // so after makes no update.
            if (CollectionUtils.isNotEmpty(taskParamParser.getPartitions())) {
                return ExecutionResult.success().build();
            }
            if (isScheduledProcess(taskExecutionContext)) {
                String datasetGuid = (String) task.getData().get("datasetGuid");
                // The dataset guid comes from the task data key "datasetGuid", not from the
                // parser's "guid" key.
                DatasetPartitionInfo datasetUpToDatePartitions = canSemanticAdapter.getDatasetUpToDatePartitions(task.getTenantId(), datasetGuid, partitionKey);
                if (Objects.nonNull(datasetUpToDatePartitions) && CollectionUtils.isNotEmpty(datasetUpToDatePartitions.getPartitions())) {
                    // The same list goes into every process parameter map, and the info is
                    // returned as the result so that after can forward it.
                    taskParamParser.appendPartitions(datasetUpToDatePartitions.getPartitions());
                    return ExecutionResult.success().result(datasetUpToDatePartitions).build();
                } else {
                    // With nothing to refresh, the process metadata is removed for the first
                    // process instance before the run stops.
                    BaseLogic processLogic = starmapScheduler.getTaskContextFactory().getLogic(taskExecutionContext.getProcessTaskType());
                    processLogic.removeProcessMeta(taskExecutionContext.getProcessInstanceIds().get(0));
                    return ExecutionResult.stopped().errorMsg("没有需要执行的分区数据").build();
                }
            } else if (taskParamParser.isForceRefresh()) {
                return ExecutionResult.success().build();
            } else {
                return ExecutionResult.stopped().errorMsg("没有需要执行的分区数据").build();
            }
        }
        return ExecutionResult.success().build();
    }

    /**
     * Only the first process instance id is checked; the result is true exactly when its trigger
     * type equals the CRON or INTERVAL value.
     */
    private boolean isScheduledProcess(TaskExecutionContext taskExecutionContext) {
        Long processInstanceId = taskExecutionContext.getProcessInstanceIds().get(0);
        TaskProcessInstance taskProcessInstance = taskProcessInstanceService.getById(processInstanceId);
        if (!Objects.equals(TaskScheduleType.CRON.getValue(), taskProcessInstance.getTriggerType()) &&
                !Objects.equals(TaskScheduleType.INTERVAL.getValue(), taskProcessInstance.getTriggerType())) {
            return false;
        }
        return true;
    }

    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        Object result = executionResult.getResult();
        // Only the scheduled lookup branch returns a DatasetPartitionInfo, so every other outcome
        // leaves the partition record untouched.
        if (result instanceof DatasetPartitionInfo) {
            DatasetPartitionInfo partitionInfo = (DatasetPartitionInfo) result;
            canSemanticAdapter.updateDatasetPartition(tec.getTask().getGuid(), partitionInfo);
        }
    }
}
