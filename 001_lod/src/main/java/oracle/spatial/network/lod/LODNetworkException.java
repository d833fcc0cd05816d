/*
 * The checked exception of the network library.
 */
package oracle.spatial.network.lod;

public class LODNetworkException extends Exception
{
	public LODNetworkException(String message)
	{
		super(message);
	}

	public LODNetworkException(Throwable cause)
	{
		super(cause);
	}
}
