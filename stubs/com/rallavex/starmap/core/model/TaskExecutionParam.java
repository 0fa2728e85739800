// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import java.util.Map;

import lombok.Data;

@Data
public class TaskExecutionParam {
    private Map<String, Map<String, Object>> processParams;
}
