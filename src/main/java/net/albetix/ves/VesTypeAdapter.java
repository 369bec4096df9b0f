/*
 * Encodes values of a class the streams cannot handle, once registered with Ves.
 */
package net.albetix.ves;

import java.io.IOException;

public interface VesTypeAdapter<T> {

    public T read(Ves ves, VesInputStream input) throws IOException;

    public void write(Ves ves, VesOutputStream output, T object) throws IOException;

}
