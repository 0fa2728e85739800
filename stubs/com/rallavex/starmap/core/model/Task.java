// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import java.util.Map;

import lombok.Data;

@Data
public class Task {
    private String tenantId;
    private String guid;
    private String type;
    private Map<String, Object> data;
}
