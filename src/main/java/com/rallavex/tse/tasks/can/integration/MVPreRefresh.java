package com.rallavex.tse.tasks.can.integration;

import lombok.Data;

/**
 * What the semantic service says one refresh needs: the StarRocks database and view.
 */
@Data
public class MVPreRefresh {
    private String database;
    private String view;
}
