// Stand-in for the host database's set-up: runs the classpath scripts standin/setup.sql and (if present)
// standin/network.sql on a connection, then makes the user's schema (the owner prefix of table names) current.
// Idempotent. Also holds the Java bodies of the functions setup.sql declares.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import oracle.sql.STRUCT;

public final class Setup {
	private Setup() {
	}

	public static void run(Connection raw) throws SQLException {
		String user = raw.getMetaData().getUserName();
		try (Statement s = raw.createStatement()) {
			for (String file : new String[] {"standin/setup.sql", "standin/network.sql"}) {
				try (InputStream in = Setup.class.getClassLoader().getResourceAsStream(file)) {
					if (in == null)
						continue;
					String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
					for (String sql : text.split(";\\s*(\\n|$)"))
						if (!sql.isBlank())
							s.execute(sql);
				} catch (IOException e) {
					throw new SQLException(e);
				}
			}
			s.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
			s.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", PUBLIC");
		}
		raw.setSchema(user);
	}

	/** dbms_lob.getlength */
	public static Long getLength(byte[] blob) {
		return blob == null ? null : (long) blob.length;
	}

	/** geometry.SDO_POINT.X */
	public static Double pointX(STRUCT geom) {
		return geom == null ? null : geom.getPointX();
	}

	/** geometry.SDO_POINT.Y */
	public static Double pointY(STRUCT geom) {
		return geom == null ? null : geom.getPointY();
	}
}
