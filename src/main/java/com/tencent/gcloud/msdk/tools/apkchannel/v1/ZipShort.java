package com.tencent.gcloud.msdk.tools.apkchannel.v1;

/**
 * Utility class that represents a two byte integer with conversion
 * rules for the little endian byte order of ZIP files.
 */
public final class ZipShort implements Cloneable {
    private int value;

    /**
     * Create instance from a number.
     * @param value the int to store as a ZipShort
     */
    public ZipShort(int value) {
        this.value = value;
    }

    /**
     * Create instance from bytes.
     * @param bytes the bytes to store as a ZipShort
     */
    public ZipShort(byte[] bytes) {
        this(bytes, 0);
    }

    /**
     * Create instance from the two bytes starting at offset.
     * @param bytes the bytes to store as a ZipShort
     * @param offset the offset to start
     */
    public ZipShort (byte[] bytes, int offset) {
        // The mask drops the sign bits that a negative high byte brings into the shift.
        // {0x34,0x12} gives 0x1234 (4660), and the result always lies in 0..65535.
        value = (bytes[offset + 1] << 8) & 0xFF00;
        value += (bytes[offset] & 0xFF);
    }

    /**
     * Get value as two bytes in little endian byte order.
     * @return the value as a two byte array in little endian byte order
     */
    public byte[] getBytes() {
        // Only the low 16 bits of value are written, so a value built from a larger int does not
        // round-trip.
        byte[] result = new byte[2];
        result[0] =(byte) (value & 0xFF);
        result[1] =(byte) ((value & 0xFF00) >> 8);
        return result;
    }

    /**
     * Get value as Java int.
     * @return value as a Java int
     */
    public int getValue() {
        return value;
    }


    /**
     * Override to make two instances with same value equal.
     * @param o an object to compare
     * @return true if the objects are equal
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ZipShort)) {
            return false;
        }
        return value == ((ZipShort) o).getValue();
    }

    /**
     * Override to make two instances with same value equal.
     * @return the value stored in the ZipShort
     */
    public int hashCode() {
        // The value itself serves as the hash, which matches equals.
        return value;
    }
}
