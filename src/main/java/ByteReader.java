/**
 * Reads big-endian values from a byte array, as the font file is written.
 */
class ByteReader {
    byte[] data;
    int pos;

    ByteReader(byte[] data) {
        this.data = data;
    }

    int readByte() {
        return data[pos++] & 0xFF;
    }

    int readShort() {
        // The left readByte runs first, so the first byte is the high one: 0x12, 0x34 give 0x1234.
        return readByte() << 8 | readByte();
    }
}
