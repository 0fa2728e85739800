// Stand-in for the maker's core module: process instances kept in memory.
package com.rallavex.tse.core.service;

import com.rallavex.starmap.core.model.TaskProcessInstance;

import java.util.HashMap;
import java.util.Map;

public class TaskProcessInstanceService {
    private final Map<Long, TaskProcessInstance> instances = new HashMap<>();

    public void save(TaskProcessInstance instance) {
        instances.put(instance.getId(), instance);
    }

    public TaskProcessInstance getById(Long id) {
        return instances.get(id);
    }
}
