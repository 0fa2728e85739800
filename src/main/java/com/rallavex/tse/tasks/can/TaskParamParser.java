/*
 * Reads and writes partition settings inside the per-process parameter maps of a
 * TaskExecutionContext. The constructor concatenates the "partitions" lists of all maps into one
 * list and writes the task guid under "guid" into each map that had partitions. appendPartitions
 * overwrites the partition list and guid in every map, and isForceRefresh reports whether any map
 * sets the flag. Writes go straight into the context's own maps, so code that later reads the
 * process parameters sees them.
 */
package com.rallavex.tse.tasks.can;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.tse.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TaskParamParser {
    public static final String IS_FORCE_REFRESH = "isForceRefresh";
    public static final String PARTITION_KEY = "partitionKey";
    public static final String PARTITIONS = "partitions";
    public static final String DATASET_GUID = "guid";
    private final TaskExecutionContext context;
    private List<String> partitions;

    public TaskParamParser(TaskExecutionContext taskExecutionContext) {
        this.context = taskExecutionContext;
        parsePartitionParam();
    }

    private void parsePartitionParam() {
        partitions = new ArrayList<>();
        final TaskExecutionParam params = context.getParams();
        Task task = context.getTask();
        // Lists concatenate in the map's iteration order and duplicates are kept: maps holding
        // [p1] and [p1, p2] give [p1, p1, p2].
        for (Map.Entry<String, Map<String, Object>> processParam : params.getProcessParams().entrySet()) {
            Map<String, Object> value = processParam.getValue();
            List<String> partitions = (List<String>) value.get(PARTITIONS);
            // A map whose list is missing or empty adds nothing and gets no guid written.
            if (CollectionUtils.isEmpty(partitions)) {
                continue;
            }
            this.partitions.addAll(partitions);
            if (CanTaskType.TABLE.equals(task.getType())) {
                processParam.getValue().put(DATASET_GUID, task.getGuid());
            } else {
                processParam.getValue().put(DATASET_GUID, task.getGuid());
            }
        }
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void appendPartitions(List<String> datasetUpToDatePartitions) {
        for (Map.Entry<String, Map<String, Object>> processEntry : context.getParams().getProcessParams().entrySet()) {
            // Every map is changed, including maps that had no partitions, and any earlier list is
            // replaced rather than merged.
            processEntry.getValue().put(DATASET_GUID, context.getTask().getGuid());
            processEntry.getValue().put(PARTITIONS, datasetUpToDatePartitions);
        }
    }

    public boolean isForceRefresh() {
        for (Map.Entry<String, Map<String, Object>> processEntry : context.getParams().getProcessParams().entrySet()) {
            Object isForceRefresh = processEntry.getValue().get(IS_FORCE_REFRESH);
            // Only a Boolean true matches, so a string "true" does not turn on force refresh.
            if (Objects.equals(isForceRefresh, true)) {
                return true;
            }

        }
        return false;
    }
}
