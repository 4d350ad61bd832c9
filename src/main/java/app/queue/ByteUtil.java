/*
 * Maps unsigned values 0 to 255 to signed bytes and back, e.g. 200 to -56.
 */
package app.queue;

/**
 * Byte sign/unsign conversion.
 */
public final class ByteUtil {
    public static byte toSigned(int v) {
        return (byte) (v > 127 ? -(256 - v) : v);
    }

    public static int toUnsigned(int v) {
        return v < 0 ? v + 256 : v;
    }
}
