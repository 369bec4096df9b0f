/*
 * Encodes values for VesInputStream, choosing each encoding from the runtime class of the value. A
 * one-byte flag precedes each nullable value, with true meaning null. Arrays follow the flag with
 * a four-byte length and then their elements. Boxed numbers, enums, strings, VesSerializable
 * objects and adapter-handled objects each add their own payload. writeObject dispatches to these
 * helpers and recurses for nested object arrays. For classes it does not recognise, it uses the
 * adapter registered on the shared Ves instance.
 */
package net.albetix.ves;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VesOutputStream extends DataOutputStream {

    /**
     * Used only to look up type adapters and to pass to them.
     */
    private final Ves ves;

    VesOutputStream(Ves ves, OutputStream out) {
        super(out);
        this.ves = ves;
    }

    /**
     * Writes the flag, then the ordinal as four bytes, so the third constant becomes 0, then 2.
     * Names are not stored, so only the constant order ties the data to the enum.
     */
    public void writeEnum(Enum e) throws IOException {
        if (e == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(e.ordinal());
        }
    }

    public void writeString(String str) throws IOException {
        if (str == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            // writeUTF stores a two-byte length, then modified UTF-8. It throws
            // UTFDataFormatException when the encoding exceeds 65535 bytes.
            writeUTF(str);
        }
    }

    public void writeSerializable(VesSerializable serializable) throws IOException {
        if (serializable == null) {
            writeBoolean(true);
        } else {
            // The flag is written here, so implementations write only their fields, in the order
            // their read expects.
            writeBoolean(false);
            serializable.write(this);
        }
    }

    public void writeObject(Object object) throws IOException {
        // Null is handled before type dispatch, so a null of any declared type becomes the single
        // byte the reader's flag check expects.
        if (object == null) {
            writeBoolean(true);
        } else {
            Class<?> type = object.getClass();
            // Arrays are dispatched by component class. The Enum[] and VesSerializable[] casts
            // accept arrays of any subtype because Java arrays are covariant.
            Class<?> component_type = type.getComponentType();
            if (component_type != null) {
                if (Boolean.TYPE == component_type) {
                    writeArray((boolean[]) object);
                } else if (Byte.TYPE == component_type) {
                    writeArray((byte[]) object);
                } else if (Short.TYPE == component_type) {
                    writeArray((short[]) object);
                } else if (Integer.TYPE == component_type) {
                    writeArray((int[]) object);
                } else if (Long.TYPE == component_type) {
                    writeArray((long[]) object);
                } else if (Float.TYPE == component_type) {
                    writeArray((float[]) object);
                } else if (Double.TYPE == component_type) {
                    writeArray((double[]) object);
                } else if (Enum.class.isAssignableFrom(component_type)) {
                    writeArray((Enum[]) object);
                } else if (String.class == component_type) {
                    writeArray((String[]) object);
                } else if (VesSerializable.class.isAssignableFrom(component_type)) {
                    writeArray((VesSerializable[]) object);
                } else {
                    // Remaining arrays, including arrays of arrays, boxed-value arrays and
                    // adapter-typed arrays, write each element through writeObject.
                    writeArray((Object[]) object);
                }
            } else if (object instanceof Boolean) {
                // Boxed values carry a false flag, then the primitive, so Long 7 becomes one byte,
                // then eight bytes.
                writeBoolean(false);
                writeBoolean((Boolean) object);
            } else if (object instanceof Byte) {
                writeBoolean(false);
                writeByte((Byte) object);
            } else if (object instanceof Short) {
                writeBoolean(false);
                writeShort((Short) object);
            } else if (object instanceof Integer) {
                writeBoolean(false);
                writeInt((Integer) object);
            } else if (object instanceof Long) {
                writeBoolean(false);
                writeLong((Long) object);
            } else if (object instanceof Float) {
                writeBoolean(false);
                writeFloat((Float) object);
            } else if (object instanceof Double) {
                writeBoolean(false);
                writeDouble((Double) object);
            } else if (object instanceof Enum) {
                writeEnum((Enum) object);
            } else if (object instanceof String) {
                writeString((String) object);
            } else if (object instanceof VesSerializable) {
                writeSerializable((VesSerializable) object);
            } else {
                // Lookup is by exact runtime class, so a subclass of a registered type fails here
                // unless it has its own adapter.
                VesTypeAdapter adapter = ves.getTypeAdapter(type);
                if (adapter == null) {
                    throw new VesException("Unsupported object type: " + type);
                } else {
                    writeBoolean(false);
                    adapter.write(ves, this, object);
                }
            }
        }
    }

    /**
     * Each boolean element takes one byte, so an array of n entries costs 5 + n bytes including
     * flag and length.
     */
    public void writeArray(boolean[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (boolean bool : array) {
                writeBoolean(bool);
            }
        }
    }

    public void writeArray(byte[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (byte b : array) {
                writeByte(b);
            }
        }
    }

    public void writeArray(short[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (short s : array) {
                writeShort(s);
            }
        }
    }

    /**
     * Elements have no per-element flags, so an int array holding 7 and 9 is written as flag 0,
     * length 2, then two four-byte ints: 13 bytes in all.
     */
    public void writeArray(int[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (int integer : array) {
                writeInt(integer);
            }
        }
    }

    public void writeArray(long[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (long l : array) {
                writeLong(l);
            }
        }
    }

    public void writeArray(float[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (float f : array) {
                writeFloat(f);
            }
        }
    }

    public void writeArray(double[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (double d : array) {
                writeDouble(d);
            }
        }
    }

    /**
     * Each entry goes through writeEnum, so null entries are kept with their own flag.
     */
    public void writeArray(Enum[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (Enum e : array) {
                writeEnum(e);
            }
        }
    }

    public void writeArray(String[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (String str : array) {
                writeString(str);
            }
        }
    }

    public void writeArray(VesSerializable[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (VesSerializable serializable : array) {
                writeSerializable(serializable);
            }
        }
    }

    /**
     * Each element is encoded by its own runtime class, which may differ from the type the reader
     * later asks for.
     */
    public void writeArray(Object[] array) throws IOException {
        if (array == null) {
            writeBoolean(true);
        } else {
            writeBoolean(false);
            writeInt(array.length);
            for (Object object : array) {
                writeObject(object);
            }
        }
    }

}
