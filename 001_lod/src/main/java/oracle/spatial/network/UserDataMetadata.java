/*
 * The user-data columns of a network's node, link, path and subpath tables with their data types
 * (INTEGER, NUMBER, VARCHAR2, SDO_GEOMETRY, DATE, TIMESTAMP or OBJECT). Names are matched without
 * regard to case, as database column names are.
 */
package oracle.spatial.network;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UserDataMetadata
{
	// table type (NODE, LINK, PATH, SUBPATH) -> data name -> data type
	private final Map<String, Map<String, String>> types = new HashMap<String, Map<String, String>>();

	void add(String tableType, String name, String type)
	{
		types.computeIfAbsent(tableType, k -> new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)).put(name, type);
	}

	/** null when the table type has no user data */
	private String[] names(String tableType)
	{
		Map<String, String> m = types.get(tableType);
		return m == null ? null : m.keySet().toArray(new String[m.size()]);
	}

	private String type(String tableType, String name)
	{
		Map<String, String> m = types.get(tableType);
		return m == null ? null : m.get(name);
	}

	public String[] getNodeDataNames() { return names("NODE"); }

	public String[] getLinkDataNames() { return names("LINK"); }

	public String[] getPathDataNames() { return names("PATH"); }

	public String[] getSubPathDataNames() { return names("SUBPATH"); }

	public String getNodeDataType(String name) { return type("NODE", name); }

	public String getLinkDataType(String name) { return type("LINK", name); }

	public String getPathDataType(String name) { return type("PATH", name); }

	public String getSubPathDataType(String name) { return type("SUBPATH", name); }
}
