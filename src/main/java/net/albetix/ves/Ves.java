/*
 * Converts objects to bytes and back. The public methods wrap the caller's stream in a
 * VesOutputStream or VesInputStream bound to this instance. Those streams come back here to find
 * registered type adapters for classes they cannot encode themselves. Any IOException surfaces as
 * an unchecked VesException.
 */
package net.albetix.ves;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Ves {

    /**
     * Keyed by exact runtime class, so a subclass does not find its parent's adapter.
     */
    private final Map<Class<?>, VesTypeAdapter> adapters;

    public Ves() {
        adapters = new HashMap<>();
    }

    public final byte[] toBytes(Object object) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        toStream(output, object);
        return output.toByteArray();
    }

    public final void toStream(OutputStream os, Object object) {
        try {
            VesOutputStream output = new VesOutputStream(this, os);
            writeObject(output, object);
        } catch (IOException ioe) {
            throw new VesException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Overridable hook. The flush pushes the encoded bytes through to the caller's stream, which
     * is left open.
     */
    protected void writeObject(VesOutputStream output, Object object) throws IOException {
        output.writeObject(object);
        output.flush();
    }

    public final <T> T fromBytes(byte[] bytes, Class<T> type) {
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        return fromStream(input, type);
    }

    public final <T> T fromStream(InputStream is, Class<T> type) {
        try {
            VesInputStream input = new VesInputStream(this, is);
            return readObject(input, type);
        } catch (IOException ioe) {
            throw new VesException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Overridable hook. The type must match the one used when writing, because the stream carries
     * no type tags.
     */
    protected <T> T readObject(VesInputStream input, Class<T> type) throws IOException {
        return input.readObject(type);
    }

    public final <T> void registerTypeAdapter(Class<T> type, VesTypeAdapter<T> adapter) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot register type adapter with type as null!");
        }

        if (adapter == null) {
            throw new IllegalArgumentException("Cannot register type adapter as null!");
        }

        // The first adapter registered for a type wins, and later registrations for that type are
        // silently ignored.
        if (!adapters.containsKey(type)) {
            adapters.put(type, adapter);
        }
    }

    public final <T> VesTypeAdapter<T> getTypeAdapter(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("Cannot get type adapter with type as null!");
        }

        // Returns null when nothing is registered, and the streams turn that into an Unsupported
        // object type error.
        return adapters.get(type);
    }

}
