/*
 * The static entry point that opens Oracle connections, hands out network readers, and loads
 * pluggable translator and user-data classes by name. Three static maps hold shared state: one
 * adaptor per Connection, one CachedNetworkIO per cache name, and one NetworkMetadata per cache
 * name. Only adaptors of closed connections are removed, and the methods that use the maps are
 * synchronized, so threads share them safely. A typical flow is getConnection, then
 * getNetworkMetadata or a getNetworkIO variant, then getNetworkAnalyst on the returned IO. Class
 * names for blob translators and user data IO come from ConfigManager and are resolved by
 * reflection, which yields null and a logged error on any failure.
 */
package oracle.spatial.network.lod;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.util.Logger;

public class LODNetworkManager {

	private static final Logger logger = Logger
			.getLogger(LODNetworkManager.class.getName());

	/**
	 * Map equality of the Connection key decides when an adaptor is reused. getNetworkAdaptor is
	 * the only method that fills this map, and it drops the adaptors of closed connections.
	 */
	private static HashMap<Connection, LODNetworkAdaptor> adaptors = new HashMap<Connection, LODNetworkAdaptor>();
	/**
	 * getCachedNetworkIO and getCachedNetworkIOWM share this map under the same cache name. A WM
	 * request replaces a plain entry, while a plain request returns whatever is stored, including
	 * a WM instance.
	 */
	private static HashMap<String, CachedNetworkIO> networkIOs = new HashMap<String, CachedNetworkIO>();
	/**
	 * This cache is filled only by getNetworkMetadata when a cacheName is given. The getNetworkIO
	 * variants pass their metadata straight to the IO object and do not consult it.
	 */
	private static HashMap<String, NetworkMetadata> metadatas = new HashMap<String, NetworkMetadata>();

	private LODNetworkManager() {
		// disallow instantiation
	}

	/**
	 * Auto-commit is switched off, so changes made through this connection need an explicit commit
	 * to persist.
	 */
	public static OracleConnection getConnection(String url, String user,
			String password) throws SQLException {
		OracleConnection conn = null;
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(url);
		ds.setUser(user);
		ds.setPassword(password);
		conn = (OracleConnection) ds.getConnection();
		conn.setAutoCommit(false);
		return conn;
	}

	// for internal use
	private static synchronized LODNetworkAdaptor getNetworkAdaptor(Connection conn) {
		for (Iterator<Connection> it = adaptors.keySet().iterator(); it.hasNext();) {
			try {
				Connection next = it.next();
				if (next == null || next.isClosed())
					it.remove();
			} catch (SQLException e) {
				it.remove();
			}
		}
		LODNetworkAdaptor adaptor = adaptors.get(conn);
		if (adaptor == null) {
			adaptor = new LODNetworkAdaptorSDO(conn);
			adaptors.put(conn, adaptor);
		}
		return adaptor;
	}

	// for user use
	public static NetworkAnalyst getNetworkAnalyst(NetworkIO io)
			throws LODNetworkException {
		return new NetworkAnalyst(io);
	}

	// for internal use
	protected static synchronized NetworkMetadata getNetworkMetadata(
			LODNetworkAdaptor adaptor, String networkName, String cacheName)
			throws LODNetworkException {
		NetworkMetadata metadata = null;
		// With a null cacheName the cache is bypassed, and the metadata is read again and not
		// stored.
		if (cacheName != null) {
			metadata = metadatas.get(cacheName);
		}
		if (metadata == null) {
			metadata = adaptor.readMetadata(networkName);
			// The key is the cache name, not the network name. A second call with network "B"
			// under cache name "X", after network "A" was cached as "X", returns A's metadata.
			if (cacheName != null) {
				metadatas.put(cacheName, metadata);
			}
		}
		return metadata;
	}

	// for user use
	public static NetworkMetadata getNetworkMetadata(Connection conn,
			String networkName, String cacheName) throws LODNetworkException {
		LODNetworkAdaptor adaptor = getNetworkAdaptor(conn);
		return getNetworkMetadata(adaptor, networkName, cacheName);
	}

	// for user use
	public static NetworkIO getNetworkIO(Connection conn, String networkName,
			String cacheName, NetworkMetadata metadata)
			throws LODNetworkException {
		if (conn == null) {
			throw new LODNetworkException("Connection cannot be null");
		}
		if (networkName == null) {
			throw new LODNetworkException("Network name cannot be null");
		}
		// When no cache name is given, the network name serves as the cache name.
		if (cacheName == null) {
			cacheName = networkName;
		}
		LODNetworkAdaptor adaptor = getNetworkAdaptor(conn);
		// A new NetworkIOImpl is built on every call. Only the per-connection adaptor is shared
		// between them.
		return new NetworkIOImpl(adaptor, networkName, cacheName, metadata);
	}

	// for user use
	public static synchronized CachedNetworkIO getCachedNetworkIO(Connection conn,
			String networkName, String cacheName, NetworkMetadata metadata)
			throws LODNetworkException {
		CachedNetworkIO networkIO = null;
		if (conn == null) {
			throw new LODNetworkException("Connection cannot be null");
		}
		if (networkName == null) {
			throw new LODNetworkException("Network name cannot be null");
		}
		if (cacheName == null) {
			cacheName = networkName;
		}
		// A fresh adaptor is made on every call instead of taking the cached one from
		// getNetworkAdaptor. It replaces the adaptor inside an IO that is already cached.
		LODNetworkAdaptor adaptor = new LODNetworkAdaptorSDO(conn);
		networkIO = networkIOs.get(cacheName);
		if (networkIO != null) {
			networkIO.setNetworkAdaptor(adaptor);
			// A null metadata leaves the cached IO's metadata unchanged, so the caller can reuse
			// the IO without supplying metadata again.
			if (metadata != null) {
				networkIO.setNetworkMetadata(metadata);
			}
		} else {
			networkIO = new CachedNetworkIOImpl(adaptor, networkName, cacheName,
					metadata);
			networkIOs.put(cacheName, networkIO);
		}
		return networkIO;
	}

	// for user use
	public static synchronized CachedNetworkIOWM getCachedNetworkIOWM(Connection conn,
			String networkName, String cacheName, NetworkMetadata metadata)
			throws LODNetworkException {
		CachedNetworkIO networkIO = null;
		if (conn == null) {
			throw new LODNetworkException("Connection cannot be null");
		}
		if (networkName == null) {
			throw new LODNetworkException("Network name cannot be null");
		}
		if (cacheName == null) {
			cacheName = networkName;
		}
		LODNetworkAdaptor adaptor = new LODNetworkAdaptorSDO(conn);
		networkIO = networkIOs.get(cacheName);
		// A cached entry of the plain kind fails this check and is overwritten by a new WM
		// instance under the same cache name.
		if (networkIO != null && networkIO instanceof CachedNetworkIOWM) {
			networkIO.setNetworkAdaptor(adaptor);
			if (metadata != null) {
				networkIO.setNetworkMetadata(metadata);
			}
		} else {
			networkIO = new CachedNetworkIOWMImpl(adaptor, networkName,
					cacheName, metadata);
			networkIOs.put(cacheName, networkIO);
		}
		return (CachedNetworkIOWM) networkIO;
	}

	// for user use
	public static PartitionBlobTranslator getPartitionBlobTranslator(
			String networkName) {
		return getPartitionBlobTranslatorByClassName(getConfigManager()
				.getConfig(networkName).getPartitionBlobTranslator());
	}

	// for user use
	public static PartitionBlobTranslator getPartitionBlobTranslatorByClassName(
			String className) {
		try {
			Class<?> cls = Class.forName(className);
			// Looks up a public static no-argument method named getPartitionBlobTranslator and
			// calls it with a null receiver. A missing class or method, or a result that is not a
			// PartitionBlobTranslator, is caught, logged, and turned into a null return.
			Method m = cls.getMethod("getPartitionBlobTranslator",
					(Class<?>[]) null);
			return (PartitionBlobTranslator) m.invoke(null, (Object[]) null);
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

	// for user use
	public static LODUserDataIO getUserDataIO(String networkName) {
		return getUserDataIOByClassName(getConfigManager()
				.getConfig(networkName).getUserDataIO());
	}

	// for user use
	public static LODUserDataIO getUserDataIOByClassName(String className) {
		try {
			Class<?> cls = Class.forName(className);
			// Needs an accessible no-argument constructor. Any failure, including a class that
			// does not implement LODUserDataIO, is logged and returns null.
			return (LODUserDataIO) cls.newInstance();
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

	// for user use
	public static ConfigManager getConfigManager() {
		return ConfigManager.getConfigManager();
	}

	public static Object readNetworkConstraint(Connection conn, String uri) 
			throws SQLException, NetworkDataException, ClassNotFoundException,
			InstantiationException, IllegalAccessException  {
		return NetworkManager.readNetworkConstraintObject(conn, uri);
	}
	
}
