package fd.commons.jdbc;

import java.sql.PreparedStatement;
import java.util.List;

/**
 * A holder for one SQL text, its prepared statement and its parameter list. It has no pooling or
 * closing logic of its own.
 */
public final class SQLStmtPool {
    private String sql;

    private PreparedStatement prepStatement = null;

    private List params = null;

    /**
     * @return Returns the params.
     */
    public List getParams() {
        return params;
    }

    /**
     * @param params
     *            The params to set.
     */
    public void setParams(List params) {
        // Stores the given list itself, so later changes by the caller are visible through
        // getParams.
        this.params = params;
    }

    /**
     * @return Returns the prepStatement.
     */
    public PreparedStatement getPrepStatement() {
        return prepStatement;
    }

    /**
     * @param prepStatement
     *            The prepStatement to set.
     */
    public void setPrepStatement(PreparedStatement prepStatement) {
        this.prepStatement = prepStatement;
    }

    /**
     * @return Returns the sql.
     */
    public String getSql() {
        return sql;
    }

    /**
     * @param sql
     *            The sql to set.
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

}
