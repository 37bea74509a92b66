/*
 * Wraps a byte array with an encoding for its text form, plus a mutable terminator and retry
 * count. Every slicing or joining method builds a new Payload through copyWith, which carries over
 * the encoding, terminator and retry count, so only the bytes differ. Equality and hash look at
 * the bytes alone, so payloads with different encodings or terminators are equal when their bytes
 * match. getBytes and getData hand out the backing array itself, while toByteArray returns a copy.
 */
package app.mellanor.record;

import java.util.Arrays;

import definition.Command;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;
import sdk.common.core.base.util.encoding.Encoding;

/**
 * A protocol message as bytes. The default encoding (ISO-8859-1) keeps every byte as it is, so raw
 * bytes such as the ACK 0x06 survive the text conversions.
 */
public final class Payload {
    public static final Companion Companion = new Companion();

    private final byte[] bytes;
    private final Encoding encoding;
    /**
     * Not part of equals or hashCode; it is set by the setter or the byte-and-terminator
     * constructor and carried into every derived payload.
     */
    private Byte terminator;
    private Integer retryCount;

    public Payload(byte[] bytes, Encoding encoding) {
        this.bytes = bytes;
        // Every constructor ends here, so a null encoding is always replaced by the default and
        // the field is never null.
        this.encoding = encoding == null ? Companion.getDefaultEncoding() : encoding;
    }

    public Payload(byte[] bytes, Encoding encoding, int mask, DefaultConstructorMarker marker) {
        // Default-argument entry: when bit 2 of mask is set, the given encoding is dropped and the
        // default is used.
        this(bytes, (mask & 2) != 0 ? null : encoding);
    }

    public Payload(byte[] bytes) {
        this(bytes, (Encoding) null);
    }

    public Payload(byte[] bytes, Byte terminator) {
        // The terminator is only stored in the field, not added to the bytes; withTerminator does
        // the opposite.
        this(bytes, (Encoding) null);
        this.terminator = terminator;
    }

    public Payload(String text, Encoding encoding) {
        // The text is encoded with the default when encoding is null, and the null is passed on,
        // where the two-argument constructor makes the same substitution.
        this(Encoding.Companion.stringToBytes(text, encoding == null ? Companion.getDefaultEncoding() : encoding), encoding);
    }

    public Payload(String text) {
        this(text, (Encoding) null);
    }

    public Payload(byte b) {
        this(new byte[]{b});
    }

    public int getSize() {
        return bytes.length;
    }

    public int getLength() {
        return bytes.length;
    }

    public int length() {
        return bytes.length;
    }

    /**
     * The backing array itself, so writing to it changes this payload and its hash.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getData() {
        return bytes;
    }

    public byte[] toByteArray() {
        // A copy, so changes to the result leave this payload untouched.
        return bytes.clone();
    }

    public String getText() {
        // Decodes with this payload's own encoding; toString and startsWith use it too.
        return decode(encoding);
    }

    public String decode(Encoding decoder) {
        return Encoding.Companion.bytesToString(bytes, decoder);
    }

    public Byte getTerminator() {
        return terminator;
    }

    public void setTerminator(Byte terminator) {
        this.terminator = terminator;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public byte get(int index) {
        return bytes[index];
    }

    public byte firstByte() {
        // Throws ArrayIndexOutOfBoundsException on an empty payload.
        return bytes[0];
    }

    public int indexOf(byte b) {
        // Linear scan for the first match, so indexOf(0x06) on {0x41, 0x06} gives 1.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == b) return i;
        }
        return -1;
    }

    public boolean startsWith(String prefix) {
        // Compares the decoded text, not the raw bytes.
        return getText().startsWith(prefix);
    }

    /** The bytes from range.first to range.last, both included; an empty range gives an empty payload. */
    public Payload slice(IntRange range) {
        int from = range.getFirst();
        // last is inclusive, so 2..4 gives to = 5 and copies indices 2, 3 and 4; a to past the
        // array end is padded with zero bytes by Arrays.copyOfRange.
        int to = range.getLast() + 1;
        if (to <= from) return copyWith(new byte[0]);
        return copyWith(Arrays.copyOfRange(bytes, from, to));
    }

    public Payload subPayload(IntRange range) {
        return slice(range);
    }

    public Payload plus(Payload other) {
        return append(other.bytes);
    }

    public Payload append(Payload other) {
        return append(other.bytes);
    }

    public Payload append(byte[] other) {
        // Grows a copy to the combined length and puts other after the original, so 3 + 2 bytes
        // gives 5 with other starting at index 3.
        byte[] joined = Arrays.copyOf(bytes, bytes.length + other.length);
        System.arraycopy(other, 0, joined, bytes.length, other.length);
        return copyWith(joined);
    }

    public Payload appendByte(byte b) {
        return append(new byte[]{b});
    }

    public Payload applyFrom(Payload other) {
        return append(other.bytes);
    }

    /** Appends the command's payload. */
    public Payload applyFrom(Command<?> command) {
        return append(command.getPayload().bytes);
    }

    public Payload withTerminator(byte terminator) {
        // Appends the byte to the data; the terminator field keeps whatever value it had.
        return appendByte(terminator);
    }

    private Payload copyWith(byte[] data) {
        // Keeps the metadata with each derived payload; data is used as given, not copied again.
        Payload copy = new Payload(data, encoding);
        copy.terminator = terminator;
        copy.retryCount = retryCount;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Payload && Arrays.equals(bytes, ((Payload) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return getText();
    }

    public static Payload empty() {
        return Companion.empty();
    }

    public static Encoding defaultDecoder() {
        return Companion.defaultDecoder();
    }

    public static final class Companion {
        private Companion() {
        }

        public Payload empty() {
            // A new empty array on each call.
            return new Payload(new byte[0]);
        }

        public Payload create() {
            return empty();
        }

        /** One space. */
        public Payload blank() {
            return new Payload(" ");
        }

        public Encoding getDefaultEncoding() {
            return Encoding.ISO_8859_1;
        }

        public Encoding defaultDecoder() {
            return getDefaultEncoding();
        }
    }
}
