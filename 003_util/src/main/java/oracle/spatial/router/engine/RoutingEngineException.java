/*
 * Unchecked error of the routing engine; its message carries an REE code. Kept in the util module
 * because RouterVersion throws it and the engine module depends on util.
 */
package oracle.spatial.router.engine;

public class RoutingEngineException extends RuntimeException {

    public RoutingEngineException(String message) {
        super(message);
    }
}
