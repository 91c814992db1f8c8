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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopDatabase {
    private static int generation = 0;
    /** SQL Server's CONVERT(DATE or DATETIME, text, style) outside quotes, which H2 refuses: made a call of CONVERT_DATE(TIME). */
    private static final Pattern CONVERT = Pattern.compile("\\bCONVERT\\s*\\(\\s*(DATE|DATETIME)\\s*,(?=(?:[^']*'[^']*')*[^']*$)",
            Pattern.CASE_INSENSITIVE);
    /** Style 101 text: mm/dd/yyyy, and a time of day (4:30PM, 4:30 PM, 16:30:15) or none. */
    private static final Pattern MDY = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})"
            + "(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AP]M)?)?", Pattern.CASE_INSENSITIVE);
    private Connection connection;

    /** A new, empty database with the app's schema, and the seed file when one is given. */
    public ShopDatabase(String seedFile, int dataServicePort) throws Exception {
        Class.forName("org.h2.Driver"); // this sandbox's driver: DriverManager hands out only those its caller's class loader sees
        connection = DriverManager.getConnection("jdbc:h2:mem:shop" + (++generation)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE"
                + ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;CREATE SCHEMA IF NOT EXISTS SM\\;SET SCHEMA dbo");
        String functions = ShopDatabase.class.getName(); // the SQL Server functions H2 lacks, below
        run("CREATE ALIAS FORMAT FOR \"" + functions + ".format\"; CREATE ALIAS CONVERT_DATE FOR \"" + functions + ".convertDate\"; "
                + "CREATE ALIAS CONVERT_DATETIME FOR \"" + functions + ".convertDatetime\"");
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
            try (PreparedStatement statement = connection.prepareStatement(CONVERT.matcher(sql).replaceAll("CONVERT_$1("))) {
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

    /** SQL Server's FORMAT(date, .NET custom format, 'en-US'), for the specifiers d dd M MM y yy yyyy h hh H HH m mm s ss t tt. */
    public static String format(LocalDateTime value, String format, String culture) {
        if (!"en-US".equalsIgnoreCase(culture)) {
            throw new IllegalArgumentException("culture not supported: " + culture);
        }
        if (value == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0, n; i < format.length(); i += n) {
            char c = format.charAt(i);
            n = 1;
            while (i + n < format.length() && format.charAt(i + n) == c) {
                n++;
            }
            if (c == 'd' && n <= 2) {
                text.append(String.format("%0" + n + "d", value.getDayOfMonth()));
            } else if (c == 'M' && n <= 2) {
                text.append(String.format("%0" + n + "d", value.getMonthValue()));
            } else if (c == 'y') {
                text.append(String.format("%0" + n + "d", n <= 2 ? value.getYear() % 100 : value.getYear()));
            } else if (c == 'h' && n <= 2) {
                text.append(String.format("%0" + n + "d", (value.getHour() + 11) % 12 + 1));
            } else if (c == 'H' && n <= 2) {
                text.append(String.format("%0" + n + "d", value.getHour()));
            } else if (c == 'm' && n <= 2) {
                text.append(String.format("%0" + n + "d", value.getMinute()));
            } else if (c == 's' && n <= 2) {
                text.append(String.format("%0" + n + "d", value.getSecond()));
            } else if (c == 't') {
                text.append((value.getHour() < 12 ? "AM" : "PM").substring(0, n == 1 ? 1 : 2));
            } else if (Character.isLetter(c)) {
                throw new IllegalArgumentException("format specifier not supported: " + format.substring(i, i + n));
            } else {
                text.append(format, i, i + n); // en-US separators are / and : themselves
            }
        }
        return text.toString();
    }

    /** SQL Server's CONVERT(DATETIME, text, 101). */
    public static LocalDateTime convertDatetime(String text, int style) {
        if (text == null) {
            return null;
        }
        Matcher mdy = MDY.matcher(text.trim());
        if (style != 101 || !mdy.matches()) {
            throw new IllegalArgumentException("Conversion failed when converting date and/or time from character string: " + text);
        }
        int hour = number(mdy, 4);
        if (mdy.group(7) != null) {
            hour = hour % 12 + (mdy.group(7).equalsIgnoreCase("PM") ? 12 : 0);
        }
        return LocalDateTime.of(number(mdy, 3), number(mdy, 1), number(mdy, 2), hour, number(mdy, 5), number(mdy, 6));
    }

    private static int number(Matcher match, int group) {
        return match.group(group) == null ? 0 : Integer.parseInt(match.group(group));
    }

    /** SQL Server's CONVERT(DATE, text, 101). */
    public static LocalDate convertDate(String text, int style) {
        return text == null ? null : convertDatetime(text, style).toLocalDate();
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
