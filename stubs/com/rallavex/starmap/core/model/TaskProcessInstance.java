// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class TaskProcessInstance {
    private Long id;
    private String triggerType;
}
