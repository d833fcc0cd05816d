/*
 * Reads the node and edge IDs of a partition stream.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

class ReadLong {

    static long getID(DataInputStream dis) throws IOException {
        return dis.readLong();
    }
}
