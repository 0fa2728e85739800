// Stand-in for the semantic service: answers CanSemanticAdapter from a JSON data file, kept in memory.
// Start: SemanticService <port> <data file>
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class SemanticService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final JsonNode tenants;
    private final HttpServer server;
    /**
     * The pre- and post-requests received, as printed.
     */
    private final List<String> requests = new ArrayList<>();

    public SemanticService(int port, File dataFile) throws IOException {
        tenants = MAPPER.readTree(dataFile).path("tenants");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SemanticService(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("semantic service stand-in on port " + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        JsonNode answer = path[1].equals("tasks") ? updatePartitions(path[2], body) : answer(path, exchange.getRequestURI().getRawQuery(), body);
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * PUT /tasks/{guid}/partitions: takes the partitions named off the dataset's pending ones.
     */
    private JsonNode updatePartitions(String taskGuid, JsonNode info) {
        JsonNode dataset = tenants.path(info.path("tenantId").asText()).path("datasets").path(info.path("datasetGuid").asText());
        if (dataset.isMissingNode()) {
            return null;
        }
        List<?> pending = MAPPER.convertValue(dataset.path("pending"), List.class);
        pending.removeAll(MAPPER.convertValue(info.path("partitions"), List.class));
        ((ObjectNode) dataset).set("pending", MAPPER.valueToTree(pending));
        System.out.println("task " + taskGuid + " processed " + info.path("partitions") + "; pending " + pending);
        return dataset;
    }

    /**
     * GET /tenants/{tenant}/datasource, GET /tenants/{tenant}/datasets/{guid}/partitions?partitionKey=,
     * POST /tenants/{tenant}/tasks/{guid}/instances/{id}/pre and .../post.
     */
    private JsonNode answer(String[] path, String query, JsonNode body) {
        JsonNode tenant = tenants.path(path[2]);
        if (path[3].equals("datasource")) {
            return tenant.get("starRocks");
        }
        JsonNode entry = tenant.path(path[3].equals("datasets") ? "datasets" : "mvTasks").path(path[4]);
        if (entry.isMissingNode()) {
            return null;
        }
        if (path[3].equals("datasets")) {
            boolean sameKey = query.equals("partitionKey=" + entry.path("partitionKey").asText());
            return MAPPER.createObjectNode().put("tenantId", path[2]).put("datasetGuid", path[4])
                    .set("partitions", sameKey ? entry.path("pending") : MAPPER.createArrayNode());
        }
        String request = path[7] + " tenant=" + path[2] + " task=" + path[4] + " instance=" + path[6];
        if (path[7].equals("post")) {
            request += " state=" + body.path("state").asText() + " queryId=" + body.path("refreshResult").path("queryId").asText()
                    + " error=" + body.path("errorMsg").asText();
        }
        requests.add(request);
        System.out.println(request);
        return path[7].equals("pre") ? entry : MAPPER.createObjectNode();
    }
}
