/*
 * Checks two parsers: NativeAdState reading fixed-size little-endian records from a byte array,
 * and the anchor parser of RelativeRectLayout.LayoutParams that turns ratio text into pixels
 * against a base, a width and a height.
 */
package com.alroto.adMyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void nativeAdStateParsesRecordsAndRejectsOddBuffers() {
        ByteBuffer buffer = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        // The first 40-byte record is a long holder id and then state 1, seed 2, rect 10, 20, 30,
        // 40 and template 3; the eighth int, -1, lands in the four spare bytes and must be
        // ignored.
        buffer.putLong(5L).putInt(1).putInt(2).putInt(10).putInt(20).putInt(30).putInt(40).putInt(3).putInt(-1);
        // The second record writes only id 6, state 0 and seed 1, leaving zeros after them. Its
        // rect is still expected null and its template -1, so a record with state 0 keeps those
        // defaults instead of reading the zeros.
        buffer.putLong(6L).putInt(0).putInt(1);
        List<NativeAdState> states = NativeAdState.parseArray(buffer.array(), 40);
        assertEquals(2, states.size());
        NativeAdState shown = states.get(0);
        assertEquals(5L, shown.holderId);
        assertTrue(shown.state);
        assertEquals(2, shown.adUnitSeed);
        assertEquals(new RectData(10, 20, 30, 40), shown.rect);
        assertEquals(3, shown.templateId);
        // The 4 trailing bytes of a 40-byte record are skipped, so the second record is aligned.
        NativeAdState released = states.get(1);
        assertEquals(6L, released.holderId);
        assertFalse(released.state);
        assertNull(released.rect);
        assertEquals(-1, released.templateId);

        // An 81-byte array, which is not a multiple of 40, a zero record size and a null array
        // each give an empty list rather than a partial parse or an exception.
        assertTrue(NativeAdState.parseArray(new byte[81], 40).isEmpty());
        assertTrue(NativeAdState.parseArray(new byte[40], 0).isEmpty());
        assertTrue(NativeAdState.parseArray(null, 40).isEmpty());

        // A record shorter than its size keeps the defaults and consumes what is left.
        ByteBuffer shortBuffer = ByteBuffer.wrap(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 1, 0}).order(ByteOrder.LITTLE_ENDIAN);
        // The first 8 bytes hold 1, yet holderId is expected to stay 0, so a record shorter than
        // its size is not read field by field; it is only consumed.
        NativeAdState partial = new NativeAdState(shortBuffer, 36);
        assertEquals(0L, partial.holderId);
        assertFalse(partial.state);
        assertEquals(0, shortBuffer.remaining());
    }

    @Test
    public void parseAnchorHandlesEachSuffix() {
        // With no suffix the ratio scales the given base, 0.1 × 1080 = 108; "W" takes the width,
        // 0.5 × 1080 = 540, with case and spaces ignored; "h" takes the height, 0.25 × 1920 = 480.
        assertEquals(108f, RelativeRectLayout.LayoutParams.parseAnchor("0.1", 1080, 1080, 1920, 0f), 0.01f);
        assertEquals(540f, RelativeRectLayout.LayoutParams.parseAnchor(" 0.5W ", 1920, 1080, 1920, 0f), 0.01f);
        assertEquals(480f, RelativeRectLayout.LayoutParams.parseAnchor("0.25h", 1080, 1080, 1920, 0f), 0.01f);
        // "hw" scales height minus width, 0.5 × (1920 − 1080) = 420, and "wh" scales the reverse
        // difference, giving −420.
        assertEquals(420f, RelativeRectLayout.LayoutParams.parseAnchor("0.5hw", 1080, 1080, 1920, 0f), 0.01f);
        assertEquals(-420f, RelativeRectLayout.LayoutParams.parseAnchor("0.5wh", 1080, 1080, 1920, 0f), 0.01f);
        // Empty or unparsable anchors use the fallback ratio of the base.
        assertEquals(1080f, RelativeRectLayout.LayoutParams.parseAnchor("", 1080, 1080, 1920, 1f), 0.01f);
        assertEquals(0f, RelativeRectLayout.LayoutParams.parseAnchor("abc", 1080, 1080, 1920, 0f), 0.01f);
    }
}
