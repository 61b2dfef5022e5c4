package com.dorsara.libstream;

import android.util.Log;

/**
 * Bit stream writer/reader: data read from the input buffer is copied into an output buffer,
 * and bits can also be written into the output buffer directly.
 **/
@SuppressWarnings("WeakerAccess")
public class BitStreamWriter extends BitStreamReader {
    private static final String TAG = "BitStreamWriter";

    /**
     * The output position is kept as a byte index plus a bit index 0..7 within that byte. Bits
     * fill each byte from the most significant end, as write_1_bit shows.
     */
    int out_buffer_byte_offset_ = 0;
    int out_buffer_bit_offset_ = 0;

    int out_buffer_size_;
    byte[] out_buffer_;

    /**
     * Byte index of the placeholder written by reserveSize; it stays -1 until that call.
     */
    int size_pos_ = -1;

    /**
     * Constructor
     * @param data buffer that holds data to be read
     * @param out_buffer buffer for data to be written
     */
    BitStreamWriter(byte[] data, byte[] out_buffer) {
        super(data, data == null ? 0 : data.length);
        this.out_buffer_ = out_buffer;
        out_buffer_size_ = out_buffer.length;
    }

    /**
     * Position in bits in the output buffer
     * @return current bit position
     */
    public int currentOutPos() {
        // Example: byte 3, bit 5 gives 29.
        return out_buffer_byte_offset_ * 8 + out_buffer_bit_offset_;
    }

    /**
     * Helper function to montain current position in output buffer
     * @param n_bits shift position by specified number of bits
     */
    void inc_dst_offset(int n_bits) {
        // Keeps the bit offset in 0..7 by carrying into the byte index. Example: byte 2, bit 5,
        // plus 13 bits gives byte 3, bit 10, which carries to byte 4, bit 2 (21 + 13 = 34 bits).
        out_buffer_byte_offset_ += n_bits / 8;
        out_buffer_bit_offset_ += n_bits % 8;
        out_buffer_byte_offset_ += out_buffer_bit_offset_ / 8;
        out_buffer_bit_offset_ = (out_buffer_bit_offset_ % 8);
    }

    /**
     * Helper function to montain current position in output buffer
     * @param n_bits number of requested for writing bits
     * @return true if there is enough space for specified number of bits
     */
    boolean validate_out_buffer(int n_bits) {
        // Zero or negative counts are refused, so write_uv(0, ...) throws.
        if(n_bits<=0) return false;
        // byte_end is the index of the byte that holds the position right after the write.
        int byte_end = out_buffer_byte_offset_ + n_bits / 8;
        int bit_end = out_buffer_bit_offset_ + n_bits % 8;
        byte_end += bit_end / 8;
        // A write that starts mid-byte is refused when it would end exactly on the buffer end. In
        // that case write_u8 would also touch the byte after the current one.
        return ((byte_end <= out_buffer_size_) &&
                !((byte_end == out_buffer_size_) && (out_buffer_bit_offset_ != 0)));
    }

    /**
     * Reads single byte from input buffer and writes it into an output one
     * @return byte read from input buffer
     * @throws H264BitStreamReaderException if either input or output buffer doesn't have
     * enough capacity
     */
    @Override
    @SuppressWarnings("UnusedReturnValue")
    int read_u8() throws H264BitStreamReaderException {
        // The byte comes from the input first and is then copied to the output at the output's own
        // position, which may have a different alignment.
        int n = super.read_u8();
        write_u8(n);
        return n;
    }

    /**
     * Writes single byte into an output buffer
     * @param data byte
     * @throws H264BitStreamReaderException
     */
    protected void write_u8(int data) throws H264BitStreamReaderException {
        // data must be in 0..255. Any higher bits would be ORed over the bits already kept in the
        // current byte.
        if (!validate_out_buffer(8)) throw new H264BitStreamReaderException();
        int b = out_buffer_[out_buffer_byte_offset_];
        // Example at bit offset 3 with data 0xAB (10101011): the current byte keeps its top 3 bits
        // and takes 10101 below them. The next byte starts with 011 and keeps its other 5 bits.
        if (out_buffer_bit_offset_ != 0) { /* unaligned byte: write first in remaining bits of prev byte - out_buffer_bit_offset_ -, then 8-out_buffer_bit_offset_ of next byte */
            /* get bits from prev byte */
            int prev_b_bits = b & REVERTED_BIT_MASKS[out_buffer_bit_offset_];
            int cur_b = data >> (out_buffer_bit_offset_);
            cur_b = cur_b | prev_b_bits;
            int next_b_bits = data << (8 - out_buffer_bit_offset_);
            next_b_bits = next_b_bits & REVERTED_BIT_MASKS[out_buffer_bit_offset_];
            /* get bits from next byte - out_buffer_bit_offset_ long - before we overwrite it */
            int next_b = (out_buffer_[out_buffer_byte_offset_+1] & BIT_MASKS[out_buffer_bit_offset_])
                    | next_b_bits;
            // Eight bits advance exactly one byte, so the bit offset is left unchanged.
            out_buffer_[out_buffer_byte_offset_++] = (byte)cur_b;
            out_buffer_[out_buffer_byte_offset_] = (byte)next_b;
        } else { /* byte aligned: write wholly */
            out_buffer_[out_buffer_byte_offset_++] = (byte)data;
        }
    }

    /**
     * Sikps over specified number of bits in input and output buffers
     * @param num_bits
     * @throws H264BitStreamReaderException
     */
    @Override
    void skip(int num_bits) throws H264BitStreamReaderException {
        // Both buffers are checked up front, so nothing is read or copied when either one is
        // short.
        if(!(super.validate_buffer(num_bits) && validate_out_buffer(num_bits)))
            throw new H264BitStreamReaderException();
        while (num_bits > 0) {
            // Whole bytes are copied first and the last 1..7 bits go through read_uv. Example: 13
            // bits copies one byte, then 5 bits.
            if (num_bits >= 8) read_u8(); else read_uv(num_bits);
            num_bits -= 8;
        }
    }

    /**
     * Skips over specified number of bits in input buffer only.
     * Use {@link #skip(int)} instead, if you want to write data first
     * into an output buffer.
     * @param num_bits
     * @throws H264BitStreamReaderException
     */
    void skip_reader(int num_bits) throws H264BitStreamReaderException {
        // Only the input moves. The output position stays put, so the skipped bits are not copied.
        super.skip(num_bits);
    }

    /**
     * Reads and writes specified number of bits
     * @param num_bits
     * @return input / output value
     * @throws H264BitStreamReaderException
     */
    @Override
    @SuppressWarnings("UnusedReturnValue")
    int read_uv(int num_bits) throws H264BitStreamReaderException {
        int n = super.read_uv(num_bits);
        write_uv(num_bits, n);
        return n;
    }

    /**
     * Writes specified number of bits and shifts
     * @param num_bits
     * @throws H264BitStreamReaderException
     */
    protected void write_uv(int num_bits, int data) throws H264BitStreamReaderException {
        // num_bits is expected in 1..8, and data must fit in num_bits bits. Extra high bits would
        // overwrite neighbouring bits in the unaligned paths.
        if(!validate_out_buffer(num_bits)) throw new H264BitStreamReaderException();

        int last_byte = out_buffer_[out_buffer_byte_offset_] & 0xFF;
        if (out_buffer_bit_offset_ != 0) {
            /* unaligned byte: use high bits of data (last_byte) and low bits to be written */
            if((out_buffer_bit_offset_ + num_bits) > 8) {
                /* write first (8-out_buffer_bit_offset_) bits of data into last byte, next readNbits bits in next byte */
                int readNbits = num_bits - (8-out_buffer_bit_offset_);
                int new_b2 = (data << (8-readNbits)) & REVERTED_BIT_MASKS[readNbits];
                int prev_b = last_byte & REVERTED_BIT_MASKS[out_buffer_bit_offset_];
                int new_b1 = data >> readNbits;
                new_b1 = new_b1 | prev_b;
                new_b2 = (new_b2 | (out_buffer_[out_buffer_byte_offset_ + 1] & BIT_MASKS[readNbits]));

                out_buffer_[out_buffer_byte_offset_] = (byte)new_b1;
                out_buffer_[out_buffer_byte_offset_+1] = (byte)new_b2;
            } else {
                // The field does not cross a byte, so bits outside it are kept. Example: at bit
                // offset 2, 3 bits are shifted left by 3 and land at positions 2..4 counted from
                // the top.
                int mask = REVERTED_BIT_MASKS[out_buffer_bit_offset_] | BIT_MASKS[out_buffer_bit_offset_ + num_bits];
                data = data << (8 - out_buffer_bit_offset_ - num_bits);
                data = data | (last_byte & mask);

                out_buffer_[out_buffer_byte_offset_] = (byte)data;
            }
        } else {
            /* byte aligned: use num_bits high bits of data to overwrite last_byte */
            last_byte = (last_byte & BIT_MASKS[num_bits]) |
                        (data << (8-num_bits));
            out_buffer_[out_buffer_byte_offset_] = (byte)last_byte;
        }

        inc_dst_offset(num_bits);
    }

    /**
     * Writes single bit at current position
     * @param data bit to be written
     * @throws H264BitStreamReaderException
     */
    void write_1_bit(int data) throws H264BitStreamReaderException {
        if(!validate_out_buffer(1)) throw new H264BitStreamReaderException();
        if (data!=0) { /* if one - set bit at current position */
            // Only this one bit changes and the rest of the byte is preserved, so a buffer can be
            // patched in place.
            out_buffer_[out_buffer_byte_offset_] |= 1 << (7- out_buffer_bit_offset_);
        } else { /* otherwise - bitwise-and with inverse value */
            out_buffer_[out_buffer_byte_offset_] &= ~(1 << (7- out_buffer_bit_offset_));
        }
        inc_dst_offset(1);
    }

    /**
     * Writes a range of bits
     * @param data bits to be written
     * @param num_bits number of most significant bits to write
     * @throws H264BitStreamReaderException
     */
    void write_n_bits(long data, int num_bits) throws H264BitStreamReaderException {
        while(num_bits > 0) {
            if(num_bits>=8) {
                // data is consumed from bit num_bits-1 downward, one byte at a time. Example: 12
                // bits writes bits 11..4 as a byte, then the last 4 through write_uv. A count of
                // zero or less writes nothing.
                write_u8((int)(data >> (num_bits - 8)) & 0xFF);
            } else {
                write_uv(num_bits, (int)(data & BIT_MASKS[8-num_bits]));
            }
            num_bits -= 8;
        }
    }

    /**
     * Reads single bit from input buffer and writes it into an output one
     * @return read bit
     * @throws H264BitStreamReaderException
     */
    @Override
    int read_1_bit() throws H264BitStreamReaderException {
        int n = super.read_1_bit();
        write_1_bit(n);
        return n;
    }
    /**
     * Reads single bit from input buffer and writes the specified bit in its place
     * @return read bit
     * @throws H264BitStreamReaderException
     */
    int update_1_bit(int new_bit) throws H264BitStreamReaderException {
        // Consumes one input bit but writes new_bit in its place, which changes a single flag
        // while copying.
        int n = super.read_1_bit();
        write_1_bit(new_bit);
        return n;
    }

    void reserveSize() throws H264BitStreamReaderException {
        // Only the byte index is recorded, so this is meant to be called on a byte boundary.
        // updateSize later overwrites the whole byte at that index.
        size_pos_ = out_buffer_byte_offset_;
        write_n_bits(0,8);
    }

    void updateSize() throws H264BitStreamReaderException {
        if(size_pos_<0) {
            Log.e(TAG, "Don't know where to put size; reserveSize was not called");
            throw new H264BitStreamReaderException();
        }
        // Counts the bytes after the placeholder, including a partial last byte. Example:
        // placeholder at 10 and position byte 14, bit 3 gives 14 - 11 = 3, plus 1 = 4.
        int size = out_buffer_byte_offset_ - (size_pos_+1);
        if(out_buffer_bit_offset_ !=0) ++size;

        // The size must fit in one byte, and 0xFF itself is refused, so the limit is 254 bytes.
        if(size >= 0xFF) {
            Log.e(TAG, String.format("Bitset is too large (%d bytes), should implement multi-byte size support", size) );
            throw new H264BitStreamReaderException();
        }
        // size_pos_ is not reset, so a later call rewrites the same byte.
        out_buffer_[size_pos_] = (byte)size;
    }

    /**
     * Writes 1 and fills the rest of the last byte with zeroes
     * @throws H264BitStreamReaderException
     */
    void write_trailing_bits() throws H264BitStreamReaderException {
        // The 1 is written even when already aligned, which gives a whole 0x80 byte. Example: at
        // bit offset 5 the 1 goes to bit 5 and two zero bits follow.
        write_1_bit(1);
        if(out_buffer_bit_offset_ >0) {
            write_n_bits(0, 8-out_buffer_bit_offset_);
        }
    }

    /**
     * Writes 1 and the rest of the last byte with zeroes if not aligned
     * @throws H264BitStreamReaderException
     */
    void alignByte() throws H264BitStreamReaderException {
        // Unlike write_trailing_bits, an aligned position writes nothing at all.
        if(out_buffer_bit_offset_ ==0) return;

        write_1_bit(1);
        // When the 1 lands in bit 7 it completes the byte, so no padding follows.
        if(out_buffer_bit_offset_ !=0) {
            write_n_bits(0, 8-out_buffer_bit_offset_);
        }
    }
}
