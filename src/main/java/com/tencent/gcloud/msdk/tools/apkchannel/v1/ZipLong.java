package com.tencent.gcloud.msdk.tools.apkchannel.v1;

/**
 * Utility class that represents a four byte integer with conversion
 * rules for the little endian byte order of ZIP files.
 */
public final class ZipLong implements Cloneable {
    private long value;

    /**
     * Create instance from a number.
     * @param value the long to store as a ZipLong
     */
    public ZipLong(long value) {
        this.value = value;
    }

    /**
     * Create instance from bytes.
     * @param bytes the bytes to store as a ZipLong
     */
    public ZipLong (byte[] bytes) {
        this (bytes, 0);
    }

    /**
     * Create instance from the four bytes starting at offset.
     * @param bytes the bytes to store as a ZipLong
     * @param offset the offset to start
     */
    public ZipLong (byte[] bytes, int offset) {
        // The shift is done on an int, so a high byte of 0x80 or more sign-extends when widened to
        // long, and the mask clears that. {0x01,0x00,0x00,0x80} gives 0x80000001 (2147483649), not
        // a negative number.
        value = ((long) (bytes[offset + 3] << 24)) & 0xFF000000l;
        value += (long) (bytes[offset + 2] << 16 & 0xFF0000);
        value += (long) (bytes[offset + 1] << 8 & 0xFF00);
        value += (long) (bytes[offset] & 0xFF);
    }

    /**
     * Get value as four bytes in little endian byte order.
     * @return the value as a four byte array in little endian byte order
     */
    public byte[] getBytes() {
        // Only the low 32 bits of value are written, and any higher bits are dropped.
        byte[] result = new byte[4];
        result[0] =(byte) ((value & 0xFF));
        result[1] =(byte) ((value & 0xFF00) >> 8);
        result[2] =(byte) ((value & 0xFF0000) >> 16);
        result[3] =(byte) ((value & 0xFF000000l) >> 24);
        return result;
    }

    /**
     * Get value as Java long.
     * @return value as a Java long
     */
    public long getValue() {
        return value;
    }


    /**
     * Override to make two instances with same value equal.
     * @param o an object to compare
     * @return true if the objects are equal
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ZipLong)) {
            return false;
        }
        return value == ((ZipLong) o).getValue();
    }

    /**
     * Override to make two instances with same value equal.
     * @return the value stored in the ZipLong
     */
    public int hashCode() {
        // Truncates to int, so equal values still give equal hashes.
        return (int) value;
    }
}
