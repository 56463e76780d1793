/*
 * Stand-in for WebLogic's interface of the same name, which is not served by any registry:
 * only the member that fd.commons.jdbc.AppServerLobSupport calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public interface OracleThinBlob extends Blob {
	OutputStream getBinaryOutputStream() throws SQLException;
}
