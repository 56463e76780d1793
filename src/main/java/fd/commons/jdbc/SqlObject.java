/*
 * Collects SQL text and positional parameters. fixSQL passes the collected text through
 * SqlConvert.
 */
package fd.commons.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL文本及其参数，执行前经SqlConvert转换成当前数据库的写法
 */
public class SqlObject {
	protected String sqlString = "";
	protected List params = new ArrayList();

	public void addSql(String sql) {
		// Pieces are joined with no separator, so each piece must carry its own spacing.
		sqlString = sqlString + sql;
	}

	public void addParam(Object param) {
		params.add(param);
	}

	public void clearParams() {
		params.clear();
	}

	protected String fixSQL() {
		return SqlConvert.convert(sqlString);
	}
}
