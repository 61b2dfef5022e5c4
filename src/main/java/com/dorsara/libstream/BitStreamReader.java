package com.dorsara.libstream;

/**
 * Reads an RBSP bit by bit, most significant bit first. read_u8, read_uv, read_1_bit and skip
 * consume raw bits through readBits and never call one another, so BitStreamWriter's overrides
 * copy each bit once. read_ue and read_se go through the virtual read_1_bit, so a writer copies
 * Exp-Golomb fields as it reads them.
 */
public class BitStreamReader {

    /**
     * BIT_MASKS[n] keeps the low 8-n bits of a byte; REVERTED_BIT_MASKS[n] keeps the high n bits.
     */
    static final int[] BIT_MASKS = {0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01, 0x00};
    static final int[] REVERTED_BIT_MASKS = {0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};

    public static class H264BitStreamReaderException extends Exception {
    }

    private final byte[] data_;
    private final int size_;
    private int byte_offset_ = 0;
    private int bit_offset_ = 0;

    BitStreamReader(byte[] data, int sizeBytes) {
        data_ = data;
        size_ = (data == null) ? 0 : Math.min(sizeBytes, data.length);
    }

    /**
     * @return true if at least num_bits are left to read
     */
    boolean validate_buffer(int num_bits) {
        return num_bits >= 0 && (size_ - byte_offset_) * 8L - bit_offset_ >= num_bits;
    }

    private int readBits(int num_bits) throws H264BitStreamReaderException {
        if (num_bits > 32 || !validate_buffer(num_bits)) throw new H264BitStreamReaderException();
        int value = 0;
        while (num_bits > 0) {
            int avail = 8 - bit_offset_;
            int n = Math.min(avail, num_bits);
            int bits = ((data_[byte_offset_] & BIT_MASKS[bit_offset_]) >> (avail - n));
            value = (value << n) | bits;
            bit_offset_ += n;
            if (bit_offset_ == 8) {
                bit_offset_ = 0;
                byte_offset_++;
            }
            num_bits -= n;
        }
        return value;
    }

    int read_u8() throws H264BitStreamReaderException {
        return readBits(8);
    }

    int read_uv(int num_bits) throws H264BitStreamReaderException {
        return readBits(num_bits);
    }

    int read_1_bit() throws H264BitStreamReaderException {
        return readBits(1);
    }

    void skip(int num_bits) throws H264BitStreamReaderException {
        if (!validate_buffer(num_bits)) throw new H264BitStreamReaderException();
        int pos = bit_offset_ + num_bits;
        byte_offset_ += pos / 8;
        bit_offset_ = pos % 8;
    }

    /**
     * Unsigned Exp-Golomb code ue(v).
     */
    int read_ue() throws H264BitStreamReaderException {
        int leading_zeros = 0;
        while (read_1_bit() == 0) {
            if (++leading_zeros > 31) throw new H264BitStreamReaderException();
        }
        long value = 0;
        for (int i = 0; i < leading_zeros; i++) {
            value = (value << 1) | read_1_bit();
        }
        return (int) ((1L << leading_zeros) - 1 + value);
    }

    /**
     * Signed Exp-Golomb code se(v): 1, 2, 3, 4 map to 1, -1, 2, -2.
     */
    int read_se() throws H264BitStreamReaderException {
        long k = read_ue() & 0xFFFFFFFFL;
        return (int) (((k & 1) != 0) ? (k + 1) / 2 : -(k / 2));
    }
}
