package com.rallavex.tse.tasks.can.integration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;

/**
 * Asynchronous materialized-view refreshes on the tenant's StarRocks.
 */
public class StarRocksAdapter {
    @Resource
    private StarRocksConnectionPoolFactory starRocksConnectionPoolFactory;

    /**
     * Submits the refresh of the view that the pre-refresh names and returns its query id.
     */
    public String refreshMaterializedView(String tenantId, String mvGuid, MVPreRefresh mvPreRefresh) throws SQLException {
        String sql = "REFRESH MATERIALIZED VIEW " + mvPreRefresh.getDatabase() + "." + mvPreRefresh.getView() + " WITH ASYNC MODE";
        try (Connection connection = starRocksConnectionPoolFactory.getDataSource(tenantId).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString("QUERY_ID");
        }
    }

    /**
     * The state and error message of a refresh run; the state is null while no run has the query id.
     */
    public MVRefreshResult getRefreshResult(String tenantId, String queryId) throws SQLException {
        try (Connection connection = starRocksConnectionPoolFactory.getDataSource(tenantId).getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT STATE, ERROR_MESSAGE FROM information_schema.task_runs WHERE QUERY_ID = ?")) {
            statement.setString(1, queryId);
            MVRefreshResult result = new MVRefreshResult();
            result.setQueryId(queryId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    result.setState(resultSet.getString("STATE"));
                    result.setErrorMessage(resultSet.getString("ERROR_MESSAGE"));
                }
            }
            return result;
        }
    }
}
