/*
 * Stand-in for the LOBs that WebLogic's Oracle driver hands out (OracleThinClob/OracleThinBlob).
 * Like a LOB locator, it knows the row and column that "select <column> from <table> where ...
 * for update" located: what is written to its writer or stream goes into that row when flushed
 * or closed, in the caller's transaction. length, getCharacterStream and getBinaryStream read
 * the value.
 */
package weblogic.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;

class StandInLob implements InvocationHandler {
    private final Connection conn;
    private final String update;
    private final Map params;
    private Object value;

    private StandInLob(Connection conn, String update, Map params, Object value) {
        this.conn = conn;
        this.update = update;
        this.params = params;
        this.value = value;
    }

    static Object locate(ResultSet rs, int column, boolean isClob, String sql, Map params) throws SQLException {
        String lower = sql.toLowerCase();
        int where = lower.indexOf(" where ");
        int forUpdate = lower.lastIndexOf(" for update");
        String update = null;
        if (where > 0) {
            update = "update " + rs.getMetaData().getTableName(column) + " set " + rs.getMetaData().getColumnName(column)
                    + "=? where " + sql.substring(where + 7, forUpdate > where ? forUpdate : sql.length());
        }
        Object value = isClob ? (Object) rs.getString(column) : rs.getBytes(column);
        // A SQL NULL column gives an empty LOB in this stub, whereas JDBC's ResultSet.getClob and
        // getBlob return null for NULL.
        if (value == null) {
            value = isClob ? (Object) "" : new byte[0];
        }
        return StandInContextFactory.proxy(isClob ? OracleThinClob.class : OracleThinBlob.class,
                new StandInLob(rs.getStatement().getConnection(), update, params, value));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if ("length".equals(name)) {
            return new Long(value instanceof String ? ((String) value).length() : ((byte[]) value).length);
        } else if ("getCharacterStream".equals(name) && args == null) {
            return new StringReader((String) value);
        } else if ("getBinaryStream".equals(name) && args == null) {
            return new ByteArrayInputStream((byte[]) value);
        } else if ("getCharacterOutputStream".equals(name)) {
            return new Writer() {
                private final StringBuffer buf = new StringBuffer();
                public void write(char[] c, int off, int len) {
                    buf.append(c, off, len);
                }
                public void flush() throws IOException {
                    save(buf.toString());
                }
                public void close() throws IOException {
                    flush();
                }
            };
        } else if ("getBinaryOutputStream".equals(name)) {
            return new OutputStream() {
                private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                public void write(int b) {
                    buf.write(b);
                }
                public void flush() throws IOException {
                    save(buf.toByteArray());
                }
                public void close() throws IOException {
                    flush();
                }
            };
        } else if ("toString".equals(name)) {
            return "StandInLob[" + update + "]";
        }
        // Any other method, including Clob and Blob members such as getSubString, setString or
        // free and even equals and hashCode, throws SQLFeatureNotSupportedException in this stub,
        // while a driver's LOB supports these and every object answers equals and hashCode.
        throw new SQLFeatureNotSupportedException(name);
    }

    /** Writes content into the located row and keeps it as the LOB's value. */
    private void save(Object content) throws IOException {
        if (update == null) {
            throw new IOException("LOB没有定位到数据行，查询必须带where条件！");
        }
        try {
            PreparedStatement ps = conn.prepareStatement(update);
            try {
                ps.setObject(1, content);
                for (int i = 1; i <= params.size(); i++) {
                    ps.setObject(i + 1, params.get(new Integer(i)));
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            value = content;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
