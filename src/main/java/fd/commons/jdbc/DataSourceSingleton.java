/*
 * Keeps one c3p0 pool per property ID, built on first request from DBInitProperty settings and
 * then reused. getConnection normalizes the ID, lets initDataSource build a missing pool, and
 * takes a connection from it; release destroys every stored pool.
 */
package fd.commons.jdbc;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSourceSingleton {
	private static final DataSourceSingleton m_instance = new DataSourceSingleton();
	/**
	 * Maps property ID to its ComboPooledDataSource; the synchronized map's own lock is also taken
	 * explicitly for check-then-put and for iteration.
	 */
	private Map cpdsPool;
	public static final String PROP_ID = "FD_CONN_POOL_ID13_FD";

	private DataSourceSingleton() {
		this.cpdsPool = Collections.synchronizedMap(new HashMap());
	}

	public static DataSourceSingleton getInstance() {
		return m_instance;
	}

	public synchronized void initDataSource(String propID) {
		synchronized (this.cpdsPool) {
			if (!this.cpdsPool.containsKey(propID)) {
				// Other IDs are appended to each key, so ID "db2" reads "conn_urldb2" and
				// "dbuserdb2", while PROP_ID reads the bare keys.
				String prop_prefix = propID;
				if (PROP_ID.equals(propID)) {
					prop_prefix = "";
				}
				int connectSwitch = DBInitProperty.getInt("connect_switch"
						+ prop_prefix, SQLExecutor.CONNECTSWITCH_JDBC);
				String connURL = null;
				String driverClass = null;
				String dbuser = null;
				String dbpasswd = null;

				// Only CONNECTSWITCH_C3P0 proceeds; the default when the key is unset is
				// CONNECTSWITCH_JDBC.
				if (connectSwitch != SQLExecutor.CONNECTSWITCH_C3P0) {
					throw new RuntimeException(
							"[connection pool create fatal]:(CPC-101) connectSwitch 必须设置为2！");
				}
				connURL = DBInitProperty.getString("conn_url" + prop_prefix, "");
				driverClass = DBInitProperty.getString("driver_class"
						+ prop_prefix, "");
				dbuser = DBInitProperty.getString("dbuser" + prop_prefix, "");
				dbpasswd = DBInitProperty.getString("dbpasswd" + prop_prefix,
						"");

				Connection conn = null;
				ComboPooledDataSource cpds = null;
				try {
					cpds = new ComboPooledDataSource();
					cpds.setDriverClass(driverClass);
					cpds.setJdbcUrl(connURL);
					cpds.setUser(dbuser);
					cpds.setPassword(dbpasswd);
					// c3p0 takes maxIdleTime and idleConnectionTestPeriod in seconds; defaults are
					// 18000 and 600, with 10 initial and minimum and 25 maximum connections.
					cpds.setMaxIdleTime(DBInitProperty.getInt("maxIdleTime"
							+ prop_prefix, 18000));
					int initialPoolSize = DBInitProperty.getInt(
							"initialPoolSize" + prop_prefix, 10);
					cpds.setInitialPoolSize(initialPoolSize);
					cpds.setMinPoolSize(DBInitProperty.getInt("minPoolSize"
							+ prop_prefix, 10));
					cpds.setMaxPoolSize(DBInitProperty.getInt("maxPoolSize"
							+ prop_prefix, 25));
					cpds.setIdleConnectionTestPeriod(DBInitProperty.getInt(
							"idleConnectionTestPeriod" + prop_prefix, 600));

					// Warm up the pool by opening and closing the initial connections
					for (int i = 0; i < initialPoolSize; i++) {
						conn = cpds.getConnection();
						conn.close();
					}
				} catch (Exception e) {
					// The pool is not kept, so its helper threads and connections are closed here.
					if (cpds != null)
						cpds.close();
					throw new RuntimeException(
							"[connection pool create fatal]:(CPC-102)"
									+ e.getMessage());
				} finally {
					// Close errors are swallowed so they cannot replace the CPC-102 exception
					// thrown from the catch.
					try {
						if (conn != null)
							conn.close();
					} catch (Exception e) {
					}
				}
				if (cpds == null) {
					throw new RuntimeException(
							"[connection pool create fatal]:(CPC-201) 初始化数据源对象失败！");
				}
				// The pool is stored only after warm-up succeeded, so a failing ID is built again
				// on the next call.
				this.cpdsPool.put(propID, cpds);
			}
		}
	}

	public Connection getConnection() {
		return getConnection(PROP_ID);
	}

	public Connection getConnection(String propID) {
		try {
			// Null, empty or blank IDs fall back to PROP_ID.
			if ((propID == null) || ("".equals(propID))
					|| (propID.trim().length() < 1)) {
				propID = PROP_ID;
			}
			// Runs on every call and is synchronized, so callers queue on the instance lock even
			// once the pool exists.
			initDataSource(propID);

			ComboPooledDataSource cpds = (ComboPooledDataSource) this.cpdsPool
					.get(propID);
			if (cpds == null) {
				throw new RuntimeException(
						"[connection pool create fatal]:(CPC-202) 各种判断之后，数据源对象仍然为空！");
			}
			return cpds.getConnection();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void release() {
		// Only SQL_SHOW_ALL prints each released ID; the default is SQL_SHOW_ONLYSELECT.
		int sql_debug = DBInitProperty.getInt("sql_debug", SQLExecutor.SQL_SHOW_ONLYSELECT);
		synchronized (this.cpdsPool) {
			Iterator it = this.cpdsPool.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				ComboPooledDataSource cpds = (ComboPooledDataSource) e.getValue();
				// Destroy errors are ignored so the remaining pools are still destroyed.
				try {
					if (cpds != null)
						DataSources.destroy(cpds);
				} catch (Exception ex) {
				}
				if (sql_debug == SQLExecutor.SQL_SHOW_ALL)
					System.out.println("--[CPC info]--> 已经释放数据源："
							+ e.getKey());
			}
		}
	}
}
