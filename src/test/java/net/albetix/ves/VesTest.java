/*
 * Exercises the Ves serializer through round trips: each test encodes with toBytes or toStream,
 * decodes with fromBytes or fromStream, and checks what comes back. The nested types are fixtures.
 * Node is a recursive VesSerializable, NoDefault is a serializable without a no-argument
 * constructor, and Point is readable only through PointAdapter. HeaderVes overrides the
 * writeObject/readObject hooks to put a four-byte marker in front of each object. JUnit creates a
 * fresh test instance per method, so each test starts with its own unconfigured Ves and adapters
 * registered in one test do not leak into another.
 */
package net.albetix.ves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VesTest {

    enum Color { RED, GREEN, BLUE }

    /**
     * Nodes form a chain through child, and writeSerializable recurses into it; a null child ends
     * the chain and comes back as null.
     */
    public static class Node implements VesSerializable {

        String name;
        Color color;
        Node child;

        /**
         * roundTrip of Node succeeds, so a private no-argument constructor is enough for reading.
         */
        private Node() {
        }

        Node(String name, Color color, Node child) {
            this.name = name;
            this.color = color;
            this.child = child;
        }

        public void write(VesOutputStream output) throws IOException {
            output.writeString(name);
            output.writeEnum(color);
            output.writeSerializable(child);
        }

        public void read(VesInputStream input) throws IOException {
            name = input.readString();
            color = input.readEnum(Color.class);
            child = input.readSerializable(Node.class);
        }

    }

    /**
     * The only constructor takes an int, and serializableClassesComeBackWithEveryField expects
     * roundTrip of this class to fail with VesException.
     */
    public static class NoDefault implements VesSerializable {

        public NoDefault(int value) {
        }

        public void write(VesOutputStream output) {
        }

        public void read(VesInputStream input) {
        }

    }

    /**
     * Point has final fields, no no-argument constructor and no VesSerializable, so only a
     * registered adapter can encode it.
     */
    static final class Point {

        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

    }

    static class PointAdapter implements VesTypeAdapter<Point> {

        public Point read(Ves ves, VesInputStream input) throws IOException {
            // The arguments are evaluated left to right, so the first int becomes x and the second
            // y, matching write.
            return new Point(input.readInt(), input.readInt());
        }

        public void write(Ves ves, VesOutputStream output, Point point) throws IOException {
            output.writeInt(point.x);
            output.writeInt(point.y);
        }

    }

    static class HeaderVes extends Ves {

        /**
         * Compared only as an int; subclassHooksAreUsed expects the first four bytes of each
         * encoding, read big-endian, to equal it.
         */
        static final int MAGIC = 0x56455331;

        @Override
        protected void writeObject(VesOutputStream output, Object object) throws IOException {
            output.writeInt(MAGIC);
            super.writeObject(output, object);
        }

        @Override
        protected <T> T readObject(VesInputStream input, Class<T> type) throws IOException {
            // The marker is consumed before delegating, so super sees the stream positioned at the
            // real encoding.
            if (input.readInt() != MAGIC) {
                throw new VesException("Missing header");
            }
            return super.readObject(input, type);
        }

    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Ves ves = new Ves();

    /**
     * value must be non-null, because its runtime class selects the decode type; for example, 42
     * decodes as Integer.class.
     */
    @SuppressWarnings("unchecked")
    private <T> T roundTrip(T value) {
        return ves.fromBytes(ves.toBytes(value), (Class<T>) value.getClass());
    }

    private void assertRoundTrip(Object value) {
        // Wrapping both values in one-element arrays lets Arrays.deepEquals compare primitive and
        // nested arrays by content, where assertEquals would compare arrays by identity.
        assertTrue(Arrays.deepEquals(new Object[] {value}, new Object[] {roundTrip(value)}));
    }

    @Test
    public void valuesComeBackFromBytes() {
        Object[] values = {42, -7L, 3.25d, 1.5f, true, (byte) -2, (short) 300, "Grüße, 日本", Color.BLUE};
        for (Object value : values) {
            assertEquals(value, roundTrip(value));
            // For every one of these types, null must encode and decode back to null.
            assertNull(ves.fromBytes(ves.toBytes(null), value.getClass()));
        }
    }

    @Test
    public void streamsCarryValuesAndReportIoFaults() throws IOException {
        File file = folder.newFile();
        try (OutputStream os = new FileOutputStream(file)) {
            ves.toStream(os, "first");
            ves.toStream(os, Color.GREEN);
        }
        try (InputStream is = new FileInputStream(file)) {
            assertEquals("first", ves.fromStream(is, String.class));
            assertEquals(Color.GREEN, ves.fromStream(is, Color.class));
        }

        // The encoding is cut to its first five bytes, so the read runs out of input and the
        // underlying IOException must surface as the cause.
        byte[] truncated = Arrays.copyOf(ves.toBytes(123456789L), 5);
        VesException read = assertThrows(VesException.class,
                () -> ves.fromStream(new ByteArrayInputStream(truncated), Long.class));
        assertTrue(read.getCause() instanceof IOException);

        IOException fault = new IOException("disk full");
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, and assertSame checks that the very same IOException instance
                // becomes the cause.
                throw fault;
            }
        };
        assertSame(fault, assertThrows(VesException.class, () -> ves.toStream(failing, 1)).getCause());
    }

    @Test
    public void arraysComeBackWithNulls() {
        assertRoundTrip(new boolean[] {true, false});
        assertRoundTrip(new byte[] {1, -1});
        assertRoundTrip(new short[] {1, -300});
        assertRoundTrip(new int[] {1, -70000});
        assertRoundTrip(new long[] {1, Long.MIN_VALUE});
        assertRoundTrip(new float[] {1.5f, -0.25f});
        assertRoundTrip(new double[] {1.5, Double.MAX_VALUE});
        assertRoundTrip(new String[] {"a", null, ""});
        assertRoundTrip(new Color[] {Color.RED, null, Color.BLUE});
        assertRoundTrip(new Integer[] {1, null, 3});
        // Covers an inner null and an empty inner array inside a nested array.
        assertRoundTrip(new int[][] {{1, 2}, null, {}});
        assertNull(ves.fromBytes(ves.toBytes(null), int[].class));

        // Node does not override equals, so fields are checked one by one instead of using
        // assertRoundTrip.
        Node[] nodes = roundTrip(new Node[] {new Node("a", Color.RED, null), null});
        assertEquals(2, nodes.length);
        assertEquals("a", nodes[0].name);
        assertNull(nodes[1]);
    }

    @Test
    public void serializableClassesComeBackWithEveryField() {
        Node node = roundTrip(new Node("parent", Color.GREEN, new Node("child", null, null)));
        assertEquals("parent", node.name);
        assertEquals(Color.GREEN, node.color);
        assertEquals("child", node.child.name);
        assertNull(node.child.color);
        assertNull(node.child.child);

        assertThrows(VesException.class, () -> roundTrip(new NoDefault(1)));
    }

    @Test
    public void typeAdaptersHandleForeignClasses() {
        // Before registration, both writing and reading a Point must fail.
        assertThrows(VesException.class, () -> ves.toBytes(new Point(1, 2)));
        assertThrows(VesException.class, () -> ves.fromBytes(new byte[] {0}, Point.class));

        ves.registerTypeAdapter(Point.class, new PointAdapter());
        // This second adapter would return null, yet the assertions below expect real coordinates,
        // so the first registration for a class stays in effect.
        ves.registerTypeAdapter(Point.class, new PointAdapter() {
            @Override
            public Point read(Ves ves, VesInputStream input) {
                return null;
            }
        });
        Point point = roundTrip(new Point(1, 2));
        assertEquals(1, point.x);
        assertEquals(2, point.y);
        assertNull(ves.fromBytes(ves.toBytes(null), Point.class));
        // Arrays of an adapted class work too, with null elements kept.
        Point[] points = roundTrip(new Point[] {new Point(3, 4), null});
        assertEquals(4, points[0].y);
        assertNull(points[1]);

        assertThrows(IllegalArgumentException.class, () -> ves.registerTypeAdapter(null, new PointAdapter()));
        assertThrows(IllegalArgumentException.class, () -> ves.registerTypeAdapter(Point.class, null));
    }

    @Test
    public void subclassHooksAreUsed() {
        Ves headed = new HeaderVes();
        byte[] bytes = headed.toBytes("x");
        // ByteBuffer reads big-endian by default.
        assertEquals(HeaderVes.MAGIC, ByteBuffer.wrap(bytes).getInt());
        assertEquals("x", headed.fromBytes(bytes, String.class));
    }

    @Test
    public void badInputIsRefused() {
        // A primitive target class is refused with a message naming it, so callers must ask for
        // the wrapper type.
        VesException primitive = assertThrows(VesException.class,
                () -> ves.fromBytes(new byte[] {0, 0, 0, 0, 1}, int.class));
        assertTrue(primitive.getMessage().contains("primitive"));
        // These hand-built byte sequences are not valid encodings for the requested types, and
        // each must raise VesException rather than return a value.
        assertThrows(VesException.class, () -> ves.fromBytes(new byte[] {0, 0, 0, 0, 3}, Color.class));
        assertThrows(VesException.class, () -> ves.fromBytes(new byte[] {0, -1, -1, -1, -1}, int[].class));
    }

}
