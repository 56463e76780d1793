/*
 * Stand-in for WebLogic's interface of the same name, which is not served by any registry:
 * only the member that fd.commons.jdbc.AppServerLobSupport calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public interface OracleThinClob extends Clob {
	Writer getCharacterOutputStream() throws SQLException;
}
