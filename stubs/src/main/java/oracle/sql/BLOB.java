// Stand-in for the vendor's oracle.sql.BLOB: holds the bytes read from a result set, so it outlives it. One read
// by a SELECT ... FOR UPDATE also knows its row (table, column, _ROWID_) and writes the bytes of a
// setBinaryStream stream back to that row with an UPDATE on the same connection when the stream is closed.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob {
	private byte[] bytes;
	private final Connection conn;
	private final String table, column;
	private final Object rowId;

	public BLOB(byte[] bytes, Connection conn, String table, String column, Object rowId) {
		this.bytes = bytes;
		this.conn = conn;
		this.table = table;
		this.column = column;
		this.rowId = rowId;
	}

	public long length() {
		return bytes.length;
	}

	public byte[] getBytes(long pos, int length) {
		return Arrays.copyOfRange(bytes, (int) pos - 1, (int) pos - 1 + length);
	}

	public int getBytes(long pos, int length, byte[] buf) {
		System.arraycopy(bytes, (int) pos - 1, buf, 0, length);
		return length;
	}

	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(bytes);
	}

	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(bytes, (int) pos - 1, (int) length);
	}

	public void truncate(long len) {
		bytes = Arrays.copyOf(bytes, (int) len);
	}

	/** Position 0 is taken as the start, as the code passes it. */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		if (conn == null)
			throw new SQLException("BLOB not selected FOR UPDATE");
		int start = (int) Math.max(pos, 1) - 1;
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				byte[] b = Arrays.copyOf(bytes, Math.max(bytes.length, start + count));
				System.arraycopy(buf, 0, b, start, count);
				bytes = b;
				try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET " + column + " = ? WHERE _ROWID_ = ?")) {
					ps.setBytes(1, bytes);
					ps.setObject(2, rowId);
					ps.executeUpdate();
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	public int setBytes(long pos, byte[] b) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int setBytes(long pos, byte[] b, int offset, int len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Blob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void free() {
	}
}
