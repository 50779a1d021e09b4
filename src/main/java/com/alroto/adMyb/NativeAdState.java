/*
 * Decodes per-holder ad records from a little-endian byte array. parseArray splits the array into
 * records of equal size, and the constructor reads one record from the shared buffer. Each record
 * holds a long holder id, an int flag and an int adUnitSeed. When the flag is nonzero, four rect
 * ints and an int templateId follow; otherwise rect stays null and templateId -1.
 */
package com.alroto.adMyb;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class NativeAdState {
    public long holderId = 0;                       // id của holder
    public boolean state = false;                   // khác 0 = có rect và templateId
    public int adUnitSeed = 0;                      // Index của adUnitId trong danh sách
    public RectData rect = null;

    /**
     * Template ID (-1 = không có).
     */
    public int templateId = -1;

    /**
     * Every exit leaves the buffer at startPos + totalBytes, or at its end if fewer bytes remain,
     * so the next record starts in the right place. A record with the flag set reads 36 bytes and
     * one without reads 16, and any bytes beyond those are skipped.
     */
    public NativeAdState(ByteBuffer data, int totalBytes) {
        int startPos = data.position();

        if (data.remaining() < totalBytes) {
            Log.e("NativeAdState", "Not enough data in buffer, using default values");
            ((Buffer) data).position(startPos + Math.min(data.remaining(), totalBytes));
            return;
        }

        try {
            this.holderId = data.getLong();                         // 8 bytes
            this.state = data.getInt() != 0;                        // 4 bytes
            this.adUnitSeed = data.getInt();                        // 4 bytes

            if (this.state) {
                int x = data.getInt();                              // 4 bytes
                int y = data.getInt();                              // 4 bytes
                int width = data.getInt();                          // 4 bytes
                int height = data.getInt();                         // 4 bytes
                this.rect = new RectData(x, y, width, height);
                
                this.templateId = data.getInt();                    // 4 bytes
            } else {
                this.rect = null;
                this.templateId = -1;
            }

            ((Buffer) data).position(startPos + totalBytes);
        } catch (Exception e) {
            Log.e("NativeAdState", "Error parsing buffer: " + e.getMessage());
            try {
                ((Buffer) data).position(startPos + totalBytes);
            } catch (Exception ignored) {
            }
        }
    }

    public static List<NativeAdState> parseArray(byte[] byteArray, int sizePerState) {
        if (byteArray == null || byteArray.length == 0 || sizePerState <= 0) {
            return new ArrayList<>();
        }

        // An array that is not a whole number of records gives an empty list rather than a partial
        // one. For example, 72 bytes with size 36 give 2 records, while 70 bytes give none.
        if (byteArray.length % sizePerState != 0) {
            return new ArrayList<>();
        }

        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int count = byteArray.length / sizePerState;
        List<NativeAdState> result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            try {
                result.add(new NativeAdState(buffer, sizePerState));
            } catch (Exception e) {
                break;
            }
        }

        return result;
    }
}
