/*
 * Decodes a request datagram into a record and encodes the reply for it. A request is a long id
 * followed by two strings, first name then last name, each as an int byte count and that many
 * UTF-8 bytes. The reply is the id, then a lowercase username and a number derived from the names'
 * hash, each written as an int byte count and ISO-8859-1 bytes. fromBuffer reads from the buffer's
 * position up to its limit, so the caller must flip it first. It logs each field and returns null
 * when a field is short or a size is out of range.
 */
package fr.garraria.net.udp.exam2122.ex1;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

record Message(long id, String firstName, String lastName) {

    public Message {
        Objects.requireNonNull(firstName);
        Objects.requireNonNull(lastName);
    }

    public static Message fromBuffer(ByteBuffer buffer) {
        // Fewer than 8 bytes cannot hold the id, so the packet is rejected here instead of letting
        // getLong throw BufferUnderflowException.
        if (buffer.remaining() < Long.BYTES) {
            ServerAuth.logger.info("\tInvalid packet : not enough bytes");
            return null;
        }
        long id = buffer.getLong();
        ServerAuth.logger.info("\tId : " + id);
        String firstName = extractString(buffer, "firstName");
        if (firstName == null) {
            return null;
        }
        String lastName = extractString(buffer, "lastName");
        if (lastName == null) {
            return null;
        }
        return new Message(id, firstName, lastName);
    }

    private static String extractString(ByteBuffer buffer, String strKey) {
        if (buffer.remaining() < Integer.BYTES) {
            ServerAuth.logger.info("\tInvalid packet : not enough bytes");
            return null;
        }
        int size = buffer.getInt();
        ServerAuth.logger.info("\tSize for " + strKey + " : " + size);
        // A size past the remaining bytes is rejected, so the narrowed limit below stays within
        // the data; for example, a size of 5 with 3 bytes left returns null.
        if (size < 0 || size > buffer.remaining()) {
            ServerAuth.logger.info("Invalid packet : invalid size " + size + " for " + strKey);
            return null;
        }
        int limit = buffer.limit();
        // Narrowing the limit makes decode consume exactly size bytes and advance the position
        // past the string. Restoring the old limit afterwards lets the last name be read next.
        buffer.limit(buffer.position() + size);
        String str = StandardCharsets.UTF_8.decode(buffer).toString();
        buffer.limit(limit);
        ServerAuth.logger.info("\t" + strKey + " : " + str);
        return str;
    }

    private String username() {
        // The first initial and the last name, both lowercased: "Ada" and "Lovelace" give
        // "alovelace". An empty first name gives just the last name.
        return ((firstName.isEmpty()) ? "" : firstName.charAt(0) + "").toLowerCase() + lastName.toLowerCase();
    }

    private String defaultPassword() {
        // The remainder of hashCode % 1000 lies in -999..999 and squaring makes it non-negative. A
        // remainder of -12 gives "144", and the largest result, 998001, converts from double
        // without loss.
        return Long.toString((long) Math.pow(((firstName + "#" + lastName).hashCode() % 1000), 2));
    }

    public String output() {
        return "[ id : " + id + ", username : " + username() + ", password : " + defaultPassword() + " ]";
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putLong(id);
        var bUsername = StandardCharsets.ISO_8859_1.encode(username());
        var bPassword = StandardCharsets.ISO_8859_1.encode(defaultPassword());
        // Each string is prefixed by its encoded byte count. ISO-8859-1 uses one byte per mappable
        // character and replaces unmappable ones with the charset's replacement byte.
        buffer.putInt(bUsername.remaining()).put(bUsername);
        buffer.putInt(bPassword.remaining()).put(bPassword);
    }
}
