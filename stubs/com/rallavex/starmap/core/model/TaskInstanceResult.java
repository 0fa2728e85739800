// Stand-in for the scheduler host.
package com.rallavex.starmap.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A run's last result, kept as JSON and read back into the class asked for.
 */
public class TaskInstanceResult {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String data;

    public TaskInstanceResult(Object result) throws JsonProcessingException {
        this.data = MAPPER.writeValueAsString(result);
    }

    public <T> T getDataObject(Class<T> type) {
        try {
            return MAPPER.readValue(data, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
