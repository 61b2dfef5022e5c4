package com.dorsara.libstream;

import android.util.Log;

public class NalUtils
{
    private static final String TAG = "SrtConnection";

    /**
     * True when no 00 00 03 sequence is found. Inputs shorter than 3 bytes always give true.
     */
    public static boolean h264_nal_equal_rbsp(byte[] nal, int offset, int size)
    {
        if (size < 3) {
            return true; // too small, no space for escape bytes
        }

        int lastIndex = offset + size - 3;
        for (int start = offset; start <= lastIndex; start++) {
            if (
                    (nal[start] == 0) &&
                            (nal[start+1] == 0) &&
                            (nal[start+2] == 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     NALU with rbsp_byte = zero_byte .... ==> rbsp with rbsp_byte = ....
     Size of rbsp <= Size of NALU

     @param nal - NALU image

     @return Formed rbsp

     */

    public static byte[] h264_nal_2_rbsp(byte[] nal)
    {
        int  origSize = nal.length;

        if (origSize < 3) {
            return nal; // too small, no space for escape bytes
        }

        int sizeRbspGap = 0;

        int lastIndex = origSize - 3; // between lastIndex and origSize no byte sequences of 0x000003

        // first - count 0x000003 bytes
        for (int i = 0; i <= lastIndex; i++) {
            if ((nal[i] == 0) && (nal[i + 1] == 0) && (nal[i + 2] == 3)) {
                // found 0x000003
                sizeRbspGap++;
                // Jumps to the 03, so that byte cannot start another match.
                i++;
            }
        }

        if (sizeRbspGap == 0) {
            return nal;
        }

        // The RBSP is one byte shorter for each escape found.
        int   sizeRbsp = nal.length - sizeRbspGap;
        byte[] rbsp = new byte[sizeRbsp];
        int posRbsp = 0;

        for (int i = 0; i < origSize; i++) {
            if ((i <= lastIndex) && (nal[i] == 0) && (nal[i + 1] == 0) && (nal[i + 2] == 3)) {
                // found 0x000003, keep the two zero bytes and drop the 0x03
                Log.d(TAG,String.format("Skip %d offset",i));
                rbsp[posRbsp++] = nal[i];
                rbsp[posRbsp++] = nal[i + 1];
                // Together with the loop step, this moves past the dropped 03.
                i += 2;
            } else {
                rbsp[posRbsp++] = nal[i];
            }
        }

        if (sizeRbspGap > 0) {
            StringBuilder builder = new StringBuilder("\nBefore nal_2_rbsp: ");
            for (byte b : nal) {
                builder.append(String.format("%02X ", b));
            }
            builder.append("\n After nal_2_rbsp: ");
            for (byte b : rbsp) {
                builder.append(String.format("%02X ", b)) ;
            }
            Log.d(TAG, builder.toString());
        }

        return rbsp;
    }

    /**
     * Escapes the first origSize bytes of in_buf. With 3 or fewer bytes, in_buf is returned
     * unchanged and untrimmed.
     */
    public static byte[] restore_rbsp(byte[] in_buf, int  origSize)
    {
        int  i;

        if (origSize <= 3) {
            return in_buf; // too small, no space for escape bytes
        }

        int sizeRbspGap = 0;

        int lastIndex = origSize - 3; // between lastIndex and origSize no byte sequences of 0x00000X, where X - [0..3]

        // first - count 0x00000X bytes
        for (i = 0; i <= lastIndex; i++) {
            // 00 00 followed by any byte from 00 to 03 needs a 03 inserted, so the payload cannot
            // be read as a start code or an escape.
            if ((in_buf[i] == 0) && (in_buf[i + 1] == 0) && ((in_buf[i + 2] & 0xFC) == 0)) {
                // found 0x00000X, where X - [0..3]
                sizeRbspGap++;
                i++;
            }
        }

        if ((sizeRbspGap == 0) && (origSize == in_buf.length)) {
            // nothing to escape and nothing to trim
            return in_buf;
        }

        int   sizeRbsp = origSize + sizeRbspGap;
        byte[] rbsp = new byte[sizeRbsp];

        if (sizeRbspGap == 0) {
            // No escapes are needed, only trimming to origSize.
            System.arraycopy(in_buf, 0, rbsp, 0, rbsp.length);
            return rbsp;
        }

        int posRbsp = 0;
        int posNal = 0;

        for (i = 0; i <= lastIndex; i++) {
            if ((in_buf[i] == 0) && (in_buf[i + 1] == 0) && ((in_buf[i + 2] & 0xFC) == 0)) {
                i++;
            }
        }

        for (i = 0; i < origSize; i++) {
            if ((i <= lastIndex) && (in_buf[i] == 0) && (in_buf[i + 1] == 0) && ((in_buf[i + 2] & 0xFC) == 0)) {
                // found 0x00000X, where X - [0..3]
                rbsp[posRbsp++] = in_buf[posNal++];
                rbsp[posRbsp++] = in_buf[posNal++];
                // Example: 00 00 01 becomes 00 00 03 01.
                rbsp[posRbsp++] = 3; // insert emulation prevention byte 0x03
                i++;
            } else {
                rbsp[posRbsp++] = in_buf[posNal++];
            }
        }

        return rbsp;
    }
}
