/*
 * Overrides the flush of log4j's JDBCAppender so that buffered events are written one by one, each
 * through its own PreparedStatement on a single connection, with SQL failures passed to
 * errorHandler rather than thrown.
 */
package fd.log.log4j;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class JDBCPoolAppender extends JDBCAppender {

	public void flushBuffer() {
		removes.ensureCapacity(buffer.size());
		Connection conn=null;
		PreparedStatement pstmt = null;
		try {

			conn = getConnection();
			 Iterator i = buffer.iterator();
			while(i.hasNext()) {
				LoggingEvent logEvent = (LoggingEvent) i.next();
				String sql = getLogStatement(logEvent);

				// The event is queued for removal before its statement runs, so an event whose
				// write fails is still dropped from the buffer instead of being retried on the
				// next flush.
				removes.add(logEvent);
				try {
	            pstmt = conn.prepareStatement(sql);
	            int nums = pstmt.executeUpdate();
	            if(nums != 1)
	            	errorHandler.error(
	                    "Failed to excute sql : "+sql);
				} catch(SQLException e) {
		            errorHandler.error("Failed to excute sql", e,
		                    ErrorCode.FLUSH_FAILURE);
				} finally {
					if (pstmt != null) {
						pstmt.close();
					}
				}
			}
        } catch(SQLException e) {
            errorHandler.error("Failed to excute sql", e,
                    ErrorCode.FLUSH_FAILURE);
        } finally {
        	try {
				if (pstmt != null) {
					pstmt.close();
				}
				pstmt = null;
			} catch (Exception e) {
			}
        	closeConnection(conn);
        }

		// If getConnection threw, no event was queued, so every event stays buffered for a later
		// flush.
		buffer.removeAll(removes);

		removes.clear();
	}

	protected void execute(String sql) throws SQLException {
		errorHandler.error("Failed to excute! unsupport this method!");
	}

}
