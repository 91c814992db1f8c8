/*
 * Stand-in for the shop's SQL Server database behind its data service: an in-memory H2 database
 * in SQL Server mode, made from the app's schema (src/main/sql/shop_schema.sql). A batch of
 * statements runs one statement at a time on one session; the answer is the last result.
 */
package standins;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopDatabase {
    private static int generation = 0;
    private Connection connection;

    /** A new, empty database with the app's schema, and the seed file when one is given. */
    public ShopDatabase(String seedFile, int dataServicePort) throws Exception {
        Class.forName("org.h2.Driver"); // this sandbox's driver: DriverManager hands out only those its caller's class loader sees
        connection = DriverManager.getConnection("jdbc:h2:mem:shop" + (++generation)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE"
                + ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;CREATE SCHEMA IF NOT EXISTS SM\\;SET SCHEMA dbo");
        run(new String(Files.readAllBytes(Paths.get("src/main/sql/shop_schema.sql")), StandardCharsets.UTF_8));
        if (seedFile != null) {
            String seed = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
            run(seed.replace("{PORT}", String.valueOf(dataServicePort)));
        }
    }

    public void close() throws Exception {
        connection.close();
    }

    /** Runs a batch; returns the last result as columns and rows of text (booleans as 1/0), or null. */
    public synchronized Map<String, Object> run(String batch, Object... params) throws Exception {
        Map<String, Object> answer = null;
        int used = 0;
        for (String sql : split(batch)) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int count = statement.getParameterMetaData().getParameterCount();
                for (int i = 1; i <= count; i++) {
                    statement.setObject(i, params[used++]);
                }
                if (statement.execute()) {
                    answer = table(statement.getResultSet());
                }
            }
        }
        return answer;
    }

    /** The JSON answer of the data service for one request. */
    public String answer(String requestJson) {
        Request request = new Gson().fromJson(requestJson, Request.class);
        Map<String, Object> answer;
        try {
            answer = run(request.sql, request.params == null ? new Object[0] : request.params);
            if (answer == null) {
                answer = table(null);
            }
        } catch (Exception ex) {
            answer = new LinkedHashMap<>();
            answer.put("error", String.valueOf(ex.getMessage()));
        }
        return new Gson().toJson(answer);
    }

    private static class Request {
        String database;
        String sql;
        Object[] params;
    }

    private static Map<String, Object> table(ResultSet results) throws Exception {
        List<String> columns = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        if (results != null) {
            ResultSetMetaData meta = results.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            while (results.next()) {
                String[] row = new String[columns.size()];
                for (int i = 1; i <= row.length; i++) {
                    Object value = results.getObject(i);
                    row[i - 1] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : results.getString(i);
                }
                rows.add(row);
            }
        }
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("columns", columns);
        table.put("rows", rows);
        return table;
    }

    /** Splits a batch on semicolons outside quotes and drops -- comment lines. */
    static List<String> split(String batch) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (String line : batch.split("\n", -1)) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : (line + "\n").toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    statements.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
        }
        statements.add(current.toString());
        statements.removeIf(s -> s.trim().isEmpty());
        return statements;
    }
}
