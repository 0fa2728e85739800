// Stand-in for the scheduler host.
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Set;

public interface TaskProcessor {
    Set<String> supportTaskType();

    void init(TaskExecutionContext taskExecutionContext);

    ExecutionResult execute(TaskExecutionContext taskExecutionContext);

    void after(TaskExecutionContext tec, ExecutionResult executionResult);

    default ExecutionResult checkComplete(TaskExecutionContext tec) {
        throw new UnsupportedOperationException("no asynchronous check");
    }

    default boolean parallel(TaskExecutionContext taskExecutionContext) {
        return true;
    }
}
