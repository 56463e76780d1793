/*
 * Bridges Oracle and WebLogic LOB objects: the first two methods return a writer or output stream
 * for filling a CLOB or BLOB, and the getters read an OracleThinBlob or OracleThinClob fully into
 * memory. Any other object type is rejected with an exception naming its class.
 */
package fd.commons.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;

public class AppServerLobSupport {
	/**
	 * A null argument matches neither branch and fails with NullPointerException while the message
	 * is built.
	 */
	public static Writer getWriterOnClob(Object objClob) throws SQLException {
		Writer outStream = null;
		if (objClob instanceof CLOB) {
			outStream = ((CLOB) objClob).getCharacterOutputStream();
		} else if (objClob instanceof OracleThinClob) {
			outStream = ((OracleThinClob) objClob).getCharacterOutputStream();
		} else {
			throw new RuntimeException("不支持的CLOB数据类型！Clob="
					+ objClob.getClass().getName());
		}
		return outStream;
	}

	/**
	 * Same rule as getWriterOnClob, for oracle.sql.BLOB and OracleThinBlob.
	 */
	public static OutputStream getOutputStreamOnBlob(Object objBlob)
			throws SQLException {
		OutputStream outStream = null;
		if (objBlob instanceof BLOB) {
			outStream = ((BLOB) objBlob).getBinaryOutputStream();
		} else if (objBlob instanceof OracleThinBlob) {
			outStream = ((OracleThinBlob) objBlob).getBinaryOutputStream();
		} else {
			throw new RuntimeException("不支持的BLOB数据类型！Blob="
					+ objBlob.getClass().getName());
		}
		return outStream;
	}

	/**
	 * row and columnName only label the error messages.
	 */
	public static byte[] getBlobOnResult(Object obj, int row, String columnName) {
		if (obj instanceof OracleThinBlob) {
			Blob blob = (Blob) obj;

			InputStream inStream = null;
			try {
				inStream = blob.getBinaryStream();
				System.out.println("[debug] blob len1=" + inStream.available()
						+ ", len2=" + blob.length());
				// The buffer is sized from blob.length() cast to int and filled by as many reads as
				// the stream needs.
				byte[] data = new byte[(int) blob.length()];
				int off = 0, n;
				// read may return less than asked, so the loop advances off; if the stream ends
				// early the rest of the array stays zero.
				while (off < data.length && (n = inStream.read(data, off, data.length - off)) > 0)
					off += n;
				return data;
			} catch (IOException e) {
				throw new RuntimeException("Get data wrong [row=" + row
						+ ", column=" + columnName + "]. " + e.getMessage(), e);
			} catch (SQLException e) {
				throw new RuntimeException("Get data wrong [row=" + row
						+ ", column=" + columnName + "]. " + e.getMessage(), e);
			} finally {
				// Close errors are ignored so they cannot replace the returned data or the wrapped
				// exception.
				try {
					if (inStream != null)
						inStream.close();
				} catch (Exception e) {
				}
			}
		}
		// Anything but an OracleThinBlob, including an oracle.sql.BLOB, ends here.
		throw new IllegalArgumentException("unsupported datatype : "
				+ obj.getClass().getName());
	}

	public static String getClobOnResult(Object obj, int row, String columnName) {
		if (obj instanceof OracleThinClob) {
			Clob clob = (Clob) obj;

			Reader inStream = null;
			try {
				inStream = clob.getCharacterStream();
				// Clob.length counts characters, so the array holds the whole value; a short
				// stream leaves trailing NUL characters in the result.
				char[] c = new char[(int) clob.length()];
				int off = 0, n;
				while (off < c.length && (n = inStream.read(c, off, c.length - off)) > 0)
					off += n;
				return new String(c);
			} catch (IOException e) {
				throw new RuntimeException("Get data wrong [row=" + row
						+ ", column=" + columnName + "]. " + e.getMessage(), e);
			} catch (SQLException e) {
				throw new RuntimeException("Get data wrong [row=" + row
						+ ", column=" + columnName + "]. " + e.getMessage(), e);
			} finally {
				try {
					if (inStream != null)
						inStream.close();
				} catch (Exception e) {
				}
			}
		}
		throw new IllegalArgumentException("unsupported datatype : "
				+ obj.getClass().getName());
	}
}
