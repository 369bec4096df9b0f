/*
 * Decodes values in the layout VesOutputStream writes, driven entirely by the type the caller asks
 * for, because the bytes carry no type tags. Each nullable value starts with a one-byte flag,
 * where true means null and nothing follows. Arrays then carry a four-byte length and their
 * elements, each encoded as its element type requires. readObject dispatches on the requested
 * class to the specialised readers and recurses for nested object arrays. As a last resort it uses
 * the adapter registered on the shared Ves instance.
 */
package net.albetix.ves;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class VesInputStream extends DataInputStream {

    /**
     * Owning serializer, consulted only for type adapters and handed to them on read.
     */
    private final Ves ves;

    /**
     * Package-private, so code outside this package cannot construct one directly.
     */
    VesInputStream(Ves ves, InputStream in) {
        super(in);
        this.ves = ves;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            // Ordinals index the constants in declaration order, so ordinal 2 reads as the third
            // constant. Reordering or inserting constants changes what previously written data
            // decodes to.
            T[] values = type.getEnumConstants();
            int ordinal = readInt();
            if (ordinal < 0 || ordinal >= values.length) {
                throw new VesException("Invalid ordinal " + ordinal + " for enum type: " + type);
            }
            return values[ordinal];
        }
    }

    public String readString() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            // readUTF expects the two-byte length prefix that writeUTF wrote.
            return readUTF();
        }
    }

    public <T extends VesSerializable> T readSerializable(Class<T> type) throws IOException {
        try {
            if (readBoolean()) {
                return null;
            } else {
                // Requires a no-argument constructor, which may be private. The new instance's own
                // read method then consumes its fields in the order its write produced them.
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                T object = constructor.newInstance();
                object.read(this);
                return object;
            }
        } catch (InstantiationException ie) {
            throw new VesException(ie.getMessage(), ie);
        } catch (IllegalAccessException iae) {
            throw new VesException(iae.getMessage(), iae);
        } catch (NoSuchMethodException nsme) {
            throw new VesException(nsme.getMessage(), nsme);
        } catch (InvocationTargetException ite) {
            throw new VesException(ite.getMessage(), ite);
        }
    }

    public <T> T readObject(Class<T> type) throws IOException {
        // Primitive classes cannot be returned as T, so callers pass the boxed class instead;
        // Integer.class reads a flag, then four bytes.
        if (type.isPrimitive()) {
            throw new VesException("Reading primitive type as object is not supported!");
        }

        // Non-null only for array classes, for example int for int[] and String for String[].
        Class<?> component_type = type.getComponentType();
        if (component_type != null) {
            // Branch order matches VesOutputStream.writeObject, so a value is decoded by the same
            // branch that encoded it.
            if (Boolean.TYPE == component_type) {
                return (T) readBooleanArray();
            } else if (Byte.TYPE == component_type) {
                return (T) readByteArray();
            } else if (Short.TYPE == component_type) {
                return (T) readShortArray();
            } else if (Integer.TYPE == component_type) {
                return (T) readIntArray();
            } else if (Long.TYPE == component_type) {
                return (T) readLongArray();
            } else if (Float.TYPE == component_type) {
                return (T) readFloatArray();
            } else if (Double.TYPE == component_type) {
                return (T) readDoubleArray();
            } else if (Enum.class.isAssignableFrom(component_type)) {
                return (T) readEnumArray(component_type.asSubclass(Enum.class));
            } else if (String.class == component_type) {
                return (T) readStringArray();
            } else if (VesSerializable.class.isAssignableFrom(component_type)) {
                return (T) readSerializableArray(component_type.asSubclass(VesSerializable.class));
            } else {
                // Other element types, including nested arrays, are read by recursing through
                // readObject for each element.
                return (T) readObjectArray(component_type);
            }
        } else if (Boolean.class == type) {
            // Boxed values read the null flag first and only then the value. For Integer 5 that is
            // one flag byte, then four bytes.
            return readBoolean() ? null : (T) (Object) readBoolean();
        } else if (Byte.class == type) {
            return readBoolean() ? null : (T) (Object) readByte();
        } else if (Short.class == type) {
            return readBoolean() ? null : (T) (Object) readShort();
        } else if (Integer.class == type) {
            return readBoolean() ? null : (T) (Object) readInt();
        } else if (Long.class == type) {
            return readBoolean() ? null : (T) (Object) readLong();
        } else if (Float.class == type) {
            return readBoolean() ? null : (T) (Object) readFloat();
        } else if (Double.class == type) {
            return readBoolean() ? null : (T) (Object) readDouble();
        } else if (Enum.class.isAssignableFrom(type)) {
            return (T) readEnum(type.asSubclass(Enum.class));
        } else if (String.class == type) {
            return (T) readString();
        } else if (VesSerializable.class.isAssignableFrom(type)) {
            return (T) readSerializable(type.asSubclass(VesSerializable.class));
        } else {
            // Only an adapter for the exact class is found, and an unregistered type fails before
            // any byte is consumed.
            VesTypeAdapter adapter = ves.getTypeAdapter(type);
            if (adapter == null) {
                throw new VesException("Unsupported object type: " + type);
            } else {
                // The flag is consumed here because the writer emits it outside the adapter, so
                // the adapter's read sees only what its write produced.
                if (readBoolean()) {
                    return null;
                } else {
                    return (T) adapter.read(ves, this);
                }
            }
        }
    }

    /**
     * Shared by every array reader. A negative length means corrupt or mismatched input, while
     * zero gives an empty array.
     */
    private int readLength() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new VesException("Invalid array length: " + length);
        }
        return length;
    }

    /**
     * Primitive elements have no individual flags, so a two-entry boolean array reads as flag,
     * length 2, then two bytes.
     */
    public boolean[] readBooleanArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            boolean[] array = new boolean[length];
            for (int i = 0; i < length; i++) {
                array[i] = readBoolean();
            }
            return array;
        }
    }

    public byte[] readByteArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            byte[] array = new byte[length];
            for (int i = 0; i < length; i++) {
                array[i] = readByte();
            }
            return array;
        }
    }

    public short[] readShortArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            short[] array = new short[length];
            for (int i = 0; i < length; i++) {
                array[i] = readShort();
            }
            return array;
        }
    }

    public int[] readIntArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            int[] array = new int[length];
            for (int i = 0; i < length; i++) {
                array[i] = readInt();
            }
            return array;
        }
    }

    public long[] readLongArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            long[] array = new long[length];
            for (int i = 0; i < length; i++) {
                array[i] = readLong();
            }
            return array;
        }
    }

    public float[] readFloatArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            float[] array = new float[length];
            for (int i = 0; i < length; i++) {
                array[i] = readFloat();
            }
            return array;
        }
    }

    public double[] readDoubleArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            double[] array = new double[length];
            for (int i = 0; i < length; i++) {
                array[i] = readDouble();
            }
            return array;
        }
    }

    /**
     * Each element carries its own null flag, so entries may be null. Array.newInstance yields an
     * array of the exact enum class.
     */
    public <T extends Enum<T>> T[] readEnumArray(Class<T> type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            T[] array = (T[]) Array.newInstance(type, length);
            for (int i = 0; i < length; i++) {
                array[i] = readEnum(type);
            }
            return array;
        }
    }

    /**
     * Each element goes through readString, so null entries survive a round trip.
     */
    public String[] readStringArray() throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            String[] array = new String[length];
            for (int i = 0; i < length; i++) {
                array[i] = readString();
            }
            return array;
        }
    }

    /**
     * Elements are built one by one with readSerializable and may be null. The array's runtime
     * type is component_type[].
     */
    public <T extends VesSerializable> T[] readSerializableArray(Class<T> component_type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            T[] array = (T[]) Array.newInstance(component_type, length);
            for (int i = 0; i < length; i++) {
                array[i] = readSerializable(component_type);
            }
            return array;
        }
    }

    /**
     * Each element is decoded as component_type, whereas the writer encodes each element by its
     * runtime class. For example, an Object[] holding Integers is written as a flag plus an int
     * per element, but reads back only if an adapter is registered for Object.
     */
    public <T> T[] readObjectArray(Class<T> component_type) throws IOException {
        if (readBoolean()) {
            return null;
        } else {
            int length = readLength();
            T[] array = (T[]) Array.newInstance(component_type, length);
            for (int i = 0; i < length; i++) {
                array[i] = readObject(component_type);
            }
            return array;
        }
    }

}
