/*
 * Parses one JSON answer into column and row arrays when built, then serves it through a cursor
 * that advances one row per next call. Typed getters by label all route through findColumn and
 * then getString(int), converting the text they get back, and every read records whether the value
 * was null for wasNull. The same object answers metadata calls from the column array. The
 * remaining ResultSet and ResultSetMetaData members throw SQLFeatureNotSupportedException, so
 * callers must keep to label reads, next, close and the column metadata shown here.
 */
package com.norvatro.shopmanagementtasco;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over the data service's JSON answer. Every value arrives
 * as text (or null); columns are found by label, case-insensitively. The set is its own
 * metadata (column count and names). An error answer, or none, throws.
 */
public class BoltOnDataServiceResultsSet implements ResultSet, ResultSetMetaData {
    /**
     * Column labels in answer order; element i here is column i + 1 to callers. Starting empty
     * lets an answer without columns or rows still give a usable set with no rows.
     */
    private String[] columns = new String[0];
    /**
     * Each row's values line up by position with columns.
     */
    private String[][] rows = new String[0][];
    /**
     * Cursor: -1 before the first next, then 0 for the first row; it reaches rows.length once the
     * rows run out, and close and isClosed both work from that point.
     */
    private int current = -1;
    /**
     * Set by every getString(int) call, including those made through the typed getters, and read
     * back by wasNull.
     */
    private boolean lastWasNull = false;

    /**
     * Gson fills these fields by reflection, so their names must match the JSON keys columns, rows
     * and error.
     */
    private static class Answer {
        String[] columns;
        String[][] rows;
        String error;
    }

    public BoltOnDataServiceResultsSet(String json) {
        // Gson may yield null here, which is treated as no answer below.
        Answer answer = new Gson().fromJson(json, Answer.class);
        // IllegalStateException is unchecked, so it passes up to BoltOnDataServiceHelper's
        // RuntimeException handlers, which show and rethrow it; an error key wins even when
        // columns and rows are also present.
        if (answer == null || answer.error != null) {
            throw new IllegalStateException(answer == null ? "The data service did not answer" : answer.error);
        } else if (answer.columns != null && answer.rows != null) {
            columns = answer.columns;
            rows = answer.rows;
        }
    }

    /**
     * A fresh exception per call; as a subclass of SQLException it is caught by any handler for
     * SQLException.
     */
    private static SQLException unsupported() {
        return new SQLFeatureNotSupportedException();
    }

    /**
     * Advances before testing, so with two rows the calls return true (0), true (1), then false
     * (2); further calls keep incrementing and keep returning false.
     */
    public boolean next() {
        current++;
        return current < rows.length;
    }

    /**
     * Scans in answer order ignoring case and returns a 1-based index; with duplicate labels the
     * first match wins, and a label that matches nothing, null included, throws SQLException.
     */
    public int findColumn(String label) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw new SQLException("No column " + label);
    }

    public String getString(int index) throws SQLException {
        // Guards both ends of the cursor: before the first next, and after the rows run out or
        // close is called.
        if (current < 0 || current >= rows.length) {
            throw new SQLException("No current row");
        }
        // Columns are 1-based, so index 1 reads element 0; an index outside the row throws
        // ArrayIndexOutOfBoundsException rather than SQLException.
        String value = rows[current][index - 1];
        // Recorded before returning, so wasNull after getInt or getBoolean tells a stored null
        // from a real 0 or false.
        lastWasNull = value == null;
        return value;
    }

    /**
     * Resolves the label on every call, so a loop over many rows repeats the scan for each value.
     */
    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    public int getInt(String label) throws SQLException {
        String value = getString(label);
        // Parsed as BigDecimal so decimal and exponent forms work: "12.75" gives 12 and "-3.9"
        // gives -3 (truncated toward zero), "1E3" gives 1000; null gives 0, non-numeric text
        // throws NumberFormatException, and values beyond int range keep only the low 32 bits, so
        // "3000000000" gives -1294967296.
        return value == null ? 0 : new BigDecimal(value.trim()).intValue();
    }

    public boolean getBoolean(String label) throws SQLException {
        String value = getString(label);
        // Only "1" or "true" in any case, after trimming, count as true; "0", "yes", "T", any
        // other text and null all give false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    public Date getDate(String label) throws SQLException {
        String value = getString(label);
        // Keeps the first ten characters, the yyyy-mm-dd part, so a value with a time part still
        // parses; text shorter than ten characters throws StringIndexOutOfBoundsException, and a
        // different layout makes Date.valueOf throw IllegalArgumentException.
        return value == null ? null : Date.valueOf(value.trim().substring(0, 10));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        String value = getString(label);
        if (value == null) {
            return null;
        }
        // Trimmed before the length test, so surrounding spaces don't decide which branch is
        // taken.
        value = value.trim();
        // Ten characters or fewer is taken as date-only and padded to midnight, so yyyy-mm-dd
        // becomes yyyy-mm-dd 00:00:00; longer text goes to Timestamp.valueOf as is, which needs a
        // space between date and time, so a T separator throws IllegalArgumentException.
        return Timestamp.valueOf(value.length() > 10 ? value : value + " 00:00:00");
    }

    public boolean wasNull() {
        // False until the first read; afterwards it describes only the latest read.
        return lastWasNull;
    }

    public ResultSetMetaData getMetaData() {
        // Returns this object, so metadata reads need no current row and work before the first
        // next.
        return this;
    }

    public int getColumnCount() {
        // 0 when the answer carried no columns.
        return columns.length;
    }

    public String getColumnName(int column) {
        // Same 1-based numbering as getString(int); 0 or a number past getColumnCount throws
        // ArrayIndexOutOfBoundsException.
        return columns[column - 1];
    }

    public String getColumnLabel(int column) {
        // Label and name are the same text here, as the answer carries one string per column.
        return columns[column - 1];
    }

    public void close() {
        // Moves the cursor past the last row instead of releasing anything: afterwards getString
        // throws, next returns false and isClosed is true, with no way back to earlier rows.
        current = rows.length;
    }

    public boolean isClosed() {
        // Also true once next has returned false, and for an empty set after its first next;
        // before any next on an empty set it is false.
        return current >= rows.length;
    }

    // members the app never calls
    public boolean absolute(int a0) throws SQLException { throw unsupported(); }
    /**
     * Repositioning is not offered; reading the rows again needs a new set.
     */
    public void afterLast() throws SQLException { throw unsupported(); }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    /**
     * clearWarnings and getWarnings both throw, so calling them needs a handler for SQLException.
     */
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    /**
     * first, last, absolute, relative and previous all throw; the cursor only steps ahead by one
     * through next.
     */
    public boolean first() throws SQLException { throw unsupported(); }
    public Array getArray(String a0) throws SQLException { throw unsupported(); }
    public Array getArray(int a0) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String a0) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(int a0) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String a0) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int a0) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(String a0) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(int a0) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a0) throws SQLException { throw unsupported(); }
    public Blob getBlob(int a0) throws SQLException { throw unsupported(); }
    /**
     * Index-based typed getters throw; only getString has a working index form, and the typed
     * readers work by label.
     */
    public boolean getBoolean(int a0) throws SQLException { throw unsupported(); }
    public byte getByte(String a0) throws SQLException { throw unsupported(); }
    public byte getByte(int a0) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String a0) throws SQLException { throw unsupported(); }
    public byte[] getBytes(int a0) throws SQLException { throw unsupported(); }
    public String getCatalogName(int a0) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public Clob getClob(String a0) throws SQLException { throw unsupported(); }
    public Clob getClob(int a0) throws SQLException { throw unsupported(); }
    public String getColumnClassName(int a0) throws SQLException { throw unsupported(); }
    public int getColumnDisplaySize(int a0) throws SQLException { throw unsupported(); }
    /**
     * The answer carries no type information, so the type metadata calls throw; read the text and
     * convert it instead.
     */
    public int getColumnType(int a0) throws SQLException { throw unsupported(); }
    public String getColumnTypeName(int a0) throws SQLException { throw unsupported(); }
    /**
     * getType and getConcurrency throw rather than report constants for this set.
     */
    public int getConcurrency() throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public Date getDate(String a0, Calendar a1) throws SQLException { throw unsupported(); }
    public Date getDate(int a0) throws SQLException { throw unsupported(); }
    public Date getDate(int a0, Calendar a1) throws SQLException { throw unsupported(); }
    public double getDouble(String a0) throws SQLException { throw unsupported(); }
    public double getDouble(int a0) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    /**
     * Fetch settings throw; all rows are already in memory after construction.
     */
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public float getFloat(String a0) throws SQLException { throw unsupported(); }
    public float getFloat(int a0) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    /**
     * getInt needs a label; getInt(1) throws here instead of reading the first column.
     */
    public int getInt(int a0) throws SQLException { throw unsupported(); }
    public long getLong(String a0) throws SQLException { throw unsupported(); }
    public long getLong(int a0) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public NClob getNClob(String a0) throws SQLException { throw unsupported(); }
    public NClob getNClob(int a0) throws SQLException { throw unsupported(); }
    public String getNString(String a0) throws SQLException { throw unsupported(); }
    public String getNString(int a0) throws SQLException { throw unsupported(); }
    /**
     * No object form: values come out as text through getString or through the int, boolean, date
     * and timestamp conversions above.
     */
    public Object getObject(String a0) throws SQLException { throw unsupported(); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public Object getObject(int a0) throws SQLException { throw unsupported(); }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public int getPrecision(int a0) throws SQLException { throw unsupported(); }
    public Ref getRef(String a0) throws SQLException { throw unsupported(); }
    public Ref getRef(int a0) throws SQLException { throw unsupported(); }
    /**
     * No row counter is exposed; count next calls to know the position.
     */
    public int getRow() throws SQLException { throw unsupported(); }
    public RowId getRowId(String a0) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a0) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
    public int getScale(int a0) throws SQLException { throw unsupported(); }
    public String getSchemaName(int a0) throws SQLException { throw unsupported(); }
    public short getShort(String a0) throws SQLException { throw unsupported(); }
    public short getShort(int a0) throws SQLException { throw unsupported(); }
    /**
     * There is no Statement behind this set.
     */
    public Statement getStatement() throws SQLException { throw unsupported(); }
    public String getTableName(int a0) throws SQLException { throw unsupported(); }
    public Time getTime(String a0) throws SQLException { throw unsupported(); }
    public Time getTime(String a0, Calendar a1) throws SQLException { throw unsupported(); }
    public Time getTime(int a0) throws SQLException { throw unsupported(); }
    public Time getTime(int a0, Calendar a1) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw unsupported(); }
    /**
     * getTimestamp likewise needs a label, and the Calendar forms throw as well, so no time zone
     * adjustment is applied.
     */
    public Timestamp getTimestamp(int a0) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw unsupported(); }
    public int getType() throws SQLException { throw unsupported(); }
    public URL getURL(String a0) throws SQLException { throw unsupported(); }
    public URL getURL(int a0) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String a0) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int a0) throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    /**
     * Not offered; isClosed turns true at the same point that next first returns false.
     */
    public boolean isAfterLast() throws SQLException { throw unsupported(); }
    public boolean isAutoIncrement(int a0) throws SQLException { throw unsupported(); }
    public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
    public boolean isCaseSensitive(int a0) throws SQLException { throw unsupported(); }
    public boolean isCurrency(int a0) throws SQLException { throw unsupported(); }
    public boolean isDefinitelyWritable(int a0) throws SQLException { throw unsupported(); }
    public boolean isFirst() throws SQLException { throw unsupported(); }
    public boolean isLast() throws SQLException { throw unsupported(); }
    /**
     * Nullability is not reported; read a value and check wasNull instead.
     */
    public int isNullable(int a0) throws SQLException { throw unsupported(); }
    public boolean isReadOnly(int a0) throws SQLException { throw unsupported(); }
    public boolean isSearchable(int a0) throws SQLException { throw unsupported(); }
    public boolean isSigned(int a0) throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> a0) throws SQLException { throw unsupported(); }
    public boolean isWritable(int a0) throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public boolean relative(int a0) throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public void setFetchDirection(int a0) throws SQLException { throw unsupported(); }
    public void setFetchSize(int a0) throws SQLException { throw unsupported(); }
    /**
     * unwrap and isWrapperFor both throw, so this set cannot be unwrapped to another type.
     */
    public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
    /**
     * Every update member throws; the set is read-only and holds no link back to the data.
     */
    public void updateArray(String a0, Array a1) throws SQLException { throw unsupported(); }
    public void updateArray(int a0, Array a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, Blob a1) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, Blob a1) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
    public void updateBoolean(int a0, boolean a1) throws SQLException { throw unsupported(); }
    public void updateByte(String a0, byte a1) throws SQLException { throw unsupported(); }
    public void updateByte(int a0, byte a1) throws SQLException { throw unsupported(); }
    public void updateBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
    public void updateBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, Clob a1) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, Clob a1) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateDate(String a0, Date a1) throws SQLException { throw unsupported(); }
    public void updateDate(int a0, Date a1) throws SQLException { throw unsupported(); }
    public void updateDouble(String a0, double a1) throws SQLException { throw unsupported(); }
    public void updateDouble(int a0, double a1) throws SQLException { throw unsupported(); }
    public void updateFloat(String a0, float a1) throws SQLException { throw unsupported(); }
    public void updateFloat(int a0, float a1) throws SQLException { throw unsupported(); }
    public void updateInt(String a0, int a1) throws SQLException { throw unsupported(); }
    public void updateInt(int a0, int a1) throws SQLException { throw unsupported(); }
    public void updateLong(String a0, long a1) throws SQLException { throw unsupported(); }
    public void updateLong(int a0, long a1) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, NClob a1) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, NClob a1) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void updateNString(int a0, String a1) throws SQLException { throw unsupported(); }
    public void updateNull(String a0) throws SQLException { throw unsupported(); }
    public void updateNull(int a0) throws SQLException { throw unsupported(); }
    public void updateObject(String a0, Object a1) throws SQLException { throw unsupported(); }
    public void updateObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
    public void updateObject(int a0, Object a1) throws SQLException { throw unsupported(); }
    public void updateObject(int a0, Object a1, int a2) throws SQLException { throw unsupported(); }
    public void updateRef(String a0, Ref a1) throws SQLException { throw unsupported(); }
    public void updateRef(int a0, Ref a1) throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void updateRowId(String a0, RowId a1) throws SQLException { throw unsupported(); }
    public void updateRowId(int a0, RowId a1) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw unsupported(); }
    public void updateShort(String a0, short a1) throws SQLException { throw unsupported(); }
    public void updateShort(int a0, short a1) throws SQLException { throw unsupported(); }
    public void updateString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void updateString(int a0, String a1) throws SQLException { throw unsupported(); }
    public void updateTime(String a0, Time a1) throws SQLException { throw unsupported(); }
    public void updateTime(int a0, Time a1) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw unsupported(); }
}
