/*
 * Thrown when a node asked for is not in the network.
 */
package oracle.spatial.network.lod;

public class NodeNotFoundException extends LODNetworkException
{
	public NodeNotFoundException(String message)
	{
		super(message);
	}
}
