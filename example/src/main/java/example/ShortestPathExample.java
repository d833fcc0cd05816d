/*
 * Example: reads the sample network BI_TEST from a running stand-in server and prints a shortest
 * path and the nearest neighbours of a node.
 */
package example;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.PointOnNet;

public class ShortestPathExample {

	public static void main(String[] args) throws Exception {
		// Needs a server already listening on port 11010 with a database named spatial that holds
		// the BI_TEST network.
		Connection conn = LODNetworkManager.getConnection(
				"jdbc:oracle:thin:@localhost:11010:spatial", "mdnetwork", "<password>");
		NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn, "BI_TEST", "BI_TEST");
		NetworkIO io = LODNetworkManager.getNetworkIO(conn, "BI_TEST", "BI_TEST", metadata);
		NetworkAnalyst analyst = LODNetworkManager.getNetworkAnalyst(io);

		// Runs from node 1 to node 16; the returned sub-path carries its cost and node list.
		LogicalSubPath path = analyst.shortestPathDijkstra(new PointOnNet(1), new PointOnNet(16), null);
		print("Shortest path from node 1 to node 16", path);
		// Finds the three nearest nodes to node 6, each returned as a sub-path that is printed
		// below.
		for (LogicalSubPath neighbor : analyst.nearestNeighbors(new PointOnNet(6), 3, null, null))
			print("Neighbour of node 6", neighbor);
		conn.close();
	}

	private static void print(String title, LogicalSubPath subPath) {
		// The last node ID is where the sub-path ends: 16 for the shortest path, and the neighbour
		// itself for each neighbour.
		long[] nodes = subPath.getReferencePath().getNodeIds();
		System.out.println(title + ": node " + nodes[nodes.length - 1] + ", cost " + subPath.getCost()
				+ ", nodes " + java.util.Arrays.toString(nodes));
	}
}
