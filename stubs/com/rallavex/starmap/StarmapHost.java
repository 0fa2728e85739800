// Stand-in for the scheduler host's start: Spring Boot with the host's beans and the module's
// auto-configuration runs one task run from a JSON file. Start: StarmapHost <file> [--tasks.can.*=...]
package com.rallavex.starmap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstanceResult;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.core.service.TaskProcessInstanceService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import({StarmapScheduler.class, TaskProcessInstanceService.class})
public class StarmapHost {
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(StarmapHost.class, args)) {
            TaskExecutionContext tec = read(context, new File(context.getBean(ApplicationArguments.class).getNonOptionArgs().get(0)));
            if (!run(context, tec).isEmpty()) {
                System.out.println("process params: " + MAPPER.writeValueAsString(tec.getParams().getProcessParams()));
                System.out.println("process meta removed: "
                        + context.getBean(StarmapScheduler.class).getTaskContextFactory().getLogic(tec.getProcessTaskType()).getRemovedProcessMeta());
            }
        }
    }

    /**
     * Reads a task run, whose processInstances (id and triggerType) the host keeps.
     */
    public static TaskExecutionContext read(ConfigurableApplicationContext context, File file) throws Exception {
        JsonNode run = MAPPER.readTree(file);
        TaskExecutionContext tec = MAPPER.treeToValue(run, TaskExecutionContext.class);
        tec.setProcessInstanceIds(new ArrayList<>());
        for (JsonNode node : run.path("processInstances")) {
            TaskProcessInstance instance = MAPPER.treeToValue(node, TaskProcessInstance.class);
            context.getBean(TaskProcessInstanceService.class).save(instance);
            tec.getProcessInstanceIds().add(instance.getId());
        }
        return tec;
    }

    /**
     * Runs the task as the scheduler does and returns each result; none when no processor handles
     * the task's type.
     */
    public static List<ExecutionResult> run(ConfigurableApplicationContext context, TaskExecutionContext tec) throws Exception {
        TaskProcessor processor = processorFor(context, tec.getTask().getType()).orElse(null);
        List<ExecutionResult> results = new ArrayList<>();
        if (processor == null) {
            System.out.println("no processor handles task type " + tec.getTask().getType());
            return results;
        }
        processor.init(tec);
        for (ExecutionResult result = processor.execute(tec); ; result = processor.checkComplete(tec)) {
            System.out.println("result: " + result.getStatus() + ", error: " + result.getErrorMsg() + ", " + MAPPER.writeValueAsString(result.getResult()));
            results.add(result);
            tec.getTaskInstance().setResult(new TaskInstanceResult(result.getResult()));
            if (!"HANG_UP".equals(result.getStatus()) || !result.isCallback()) {
                processor.after(tec, result);
                return results;
            }
            Thread.sleep(result.getCallbackSeconds() * 1000);
        }
    }

    public static Optional<TaskProcessor> processorFor(ConfigurableApplicationContext context, String type) {
        return context.getBeansOfType(TaskProcessor.class).values().stream().filter(processor -> processor.supportTaskType().contains(type)).findFirst();
    }
}
