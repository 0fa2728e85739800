// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class TaskInstance {
    private Long id;
    private TaskInstanceResult result;
}
