// Stand-in for the scheduler host.
package com.rallavex.starmap.scheduler.task.logic;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class BaseLogic {
    private final List<Long> removedProcessMeta = new ArrayList<>();

    public void removeProcessMeta(Long processInstanceId) {
        removedProcessMeta.add(processInstanceId);
    }
}
