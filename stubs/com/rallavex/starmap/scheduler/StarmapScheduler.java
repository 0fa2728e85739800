// Stand-in for the scheduler host.
package com.rallavex.starmap.scheduler;

import com.rallavex.starmap.scheduler.task.logic.BaseLogic;

import lombok.Getter;

@Getter
public class StarmapScheduler {
    private final TaskContextFactory taskContextFactory = new TaskContextFactory();

    public static class TaskContextFactory {
        private final BaseLogic logic = new BaseLogic();

        public BaseLogic getLogic(String processTaskType) {
            return logic;
        }
    }
}
