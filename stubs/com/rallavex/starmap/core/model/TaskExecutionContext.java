// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import java.util.List;

import lombok.Data;

@Data
public class TaskExecutionContext {
    private Task task;
    private TaskExecutionParam params;
    private List<Long> processInstanceIds;
    private String processTaskType;
    private TaskInstance taskInstance;
}
