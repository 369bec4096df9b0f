/*
 * Demonstrates a Ves round trip through a file. A UUID type adapter is registered on one Ves
 * instance, and an Account is filled in. The Account and a random UUID are then written one after
 * the other to a temporary file, read back from a single stream in the same order, and printed.
 * Account encodes itself field by field through VesSerializable, while UUID, a JDK class, is
 * handled by the registered adapter.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import net.albetix.ves.Ves;
import net.albetix.ves.VesInputStream;
import net.albetix.ves.VesOutputStream;
import net.albetix.ves.VesSerializable;
import net.albetix.ves.VesTypeAdapter;

// Writes a VesSerializable and a UUID (through a type adapter) to a file, then reads both back.
public class Example {

    public enum Role { ADMIN, USER }

    /**
     * Fields are written and read in the same fixed order (name, role, scores), so read must
     * mirror write or values land in the wrong fields.
     */
    public static class Account implements VesSerializable {

        String name;
        Role role;
        int[] scores;

        /**
         * The tests show that a VesSerializable class lacking a no-argument constructor cannot be
         * read back, so this one is kept.
         */
        public Account() {
        }

        public void write(VesOutputStream output) throws IOException {
            output.writeString(name);
            output.writeEnum(role);
            output.writeArray(scores);
        }

        public void read(VesInputStream input) throws IOException {
            name = input.readString();
            role = input.readEnum(Role.class);
            scores = input.readIntArray();
        }

    }

    public static void main(String[] args) throws IOException {
        Ves ves = new Ves();
        // The adapter must be registered before any UUID is written or read, because the tests
        // show Ves refuses an unregistered foreign class with VesException.
        ves.registerTypeAdapter(UUID.class, new VesTypeAdapter<UUID>() {
            public UUID read(Ves ves, VesInputStream input) throws IOException {
                // Java evaluates arguments left to right, so the first long read becomes the most
                // significant bits, which matches the write order below.
                return new UUID(input.readLong(), input.readLong());
            }

            public void write(Ves ves, VesOutputStream output, UUID uuid) throws IOException {
                output.writeLong(uuid.getMostSignificantBits());
                output.writeLong(uuid.getLeastSignificantBits());
            }
        });

        Account account = new Account();
        account.name = "Ada";
        account.role = Role.ADMIN;
        account.scores = new int[] {3, 1, 4};
        UUID id = UUID.randomUUID();

        File file = File.createTempFile("ves-example", ".bin");
        file.deleteOnExit();
        // Both values go into one stream, so the reads further down must request Account first and
        // UUID second.
        try (OutputStream os = new FileOutputStream(file)) {
            ves.toStream(os, account);
            ves.toStream(os, id);
        }

        try (InputStream is = new FileInputStream(file)) {
            Account read = ves.fromStream(is, Account.class);
            UUID readId = ves.fromStream(is, UUID.class);
            System.out.println("account: " + read.name + ", " + read.role + ", " + Arrays.toString(read.scores));
            System.out.println("uuid: " + readId + " (same as written: " + id.equals(readId) + ")");
        }
    }

}
