/*
 * Stand-in for WebLogic's JNDI tree and its Oracle data source, which cannot be had here. It is
 * chosen in jndi.properties (java.naming.factory.initial) and reads two settings from there:
 *   standin.jndi.name - the name the data source is bound under (SQLExecutor's pjdbcjndi)
 *   standin.jdbc.url  - the MariaDB URL its connections open
 * Its connections pass every call through to MariaDB, except that their result sets hand out,
 * from getClob/getBlob, LOBs implementing OracleThinClob/OracleThinBlob (see StandInLob).
 */
package weblogic.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

public class StandInContextFactory implements InitialContextFactory {

    public Context getInitialContext(final Hashtable env) {
        return (Context) proxy(Context.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                if ("close".equals(m.getName())) {
                    return null;
                }
                if (!"lookup".equals(m.getName())) {
                    throw new OperationNotSupportedException(m.getName());
                }
                if (!String.valueOf(args[0]).equals(env.get("standin.jndi.name"))) {
                    throw new NameNotFoundException(String.valueOf(args[0]));
                }
                return proxy(DataSource.class, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        if (!"getConnection".equals(m.getName())) {
                            throw new UnsupportedOperationException(m.getName());
                        }
                        Connection conn = DriverManager.getConnection((String) env.get("standin.jdbc.url"));
                        return proxy(Connection.class, new PassThrough(conn, null, new HashMap()));
                    }
                });
            }
        });
    }

    static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(StandInContextFactory.class.getClassLoader(), new Class[] { type }, handler);
    }

    /**
     * Passes each call to the driver's object; keeps what a prepared statement binds, so that its
     * result set can tell a LOB which row it came from.
     */
    static class PassThrough implements InvocationHandler {
        private final Object target;
        private final String sql;
        private final Map params;

        PassThrough(Object target, String sql, Map params) {
            this.target = target;
            this.sql = sql;
            this.params = params;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            Object result;
            try {
                result = m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            String name = m.getName();
            if (target instanceof Connection && "prepareStatement".equals(name)) {
                return proxy(PreparedStatement.class, new PassThrough(result, (String) args[0], new HashMap()));
            }
            if (target instanceof PreparedStatement) {
                if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
                    params.put(args[0], args[1]);
                } else if ("clearParameters".equals(name)) {
                    params.clear();
                } else if ("executeQuery".equals(name) && args == null) {
                    return proxy(ResultSet.class, new PassThrough(result, sql, new HashMap(params)));
                }
            }
            if (target instanceof ResultSet && ("getClob".equals(name) || "getBlob".equals(name))) {
                ResultSet rs = (ResultSet) target;
                int column = args[0] instanceof Integer ? ((Integer) args[0]).intValue() : rs.findColumn((String) args[0]);
                return StandInLob.locate(rs, column, "getClob".equals(name), sql, params);
            }
            return result;
        }
    }
}
