/*
 * Lets a class encode itself; read must consume exactly what write produced.
 */
package net.albetix.ves;

import java.io.IOException;

public interface VesSerializable {

    void read(VesInputStream input) throws IOException;

    void write(VesOutputStream output) throws IOException;

}
