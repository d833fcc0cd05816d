/*
 * Raised when the network data or metadata that a request names cannot be found.
 */
package oracle.spatial.network;

public class NetworkDataException extends Exception
{
	public NetworkDataException(String message)
	{
		super(message);
	}
}
