// Stand-in for the vendor driver's oracle.jdbc.OraclePreparedStatement: with setExecuteBatch(n) executeUpdate()
// queues rows until n are pending; sendBatch() sends the rest. Implemented by OracleConnection.Wrapper.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
	void setExecuteBatch(int batchSize) throws SQLException;

	int sendBatch() throws SQLException;
}
