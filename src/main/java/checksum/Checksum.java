package checksum;

/**
 * Generic integer width checksum.
 */
public interface Checksum {
    /**
     * Initial value for this checksum.
     */
    int getInitialValue();

    /**
     * Update an existing checksum value with bytes from [data] at [offset].
     */
    int update(int checksum, byte[] data, int offset, int length);
}
