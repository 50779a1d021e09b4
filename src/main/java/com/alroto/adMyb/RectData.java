/*
 * Immutable rectangle whose negative width or height is raised to zero when built, which makes
 * isValid false. For example, RectData(10, 20, -5, 30) has width 0. Equality compares all four
 * fields.
 */
package com.alroto.adMyb;

public class RectData {

    public final int x;
    public final int y;

    public final int width;
    public final int height;

    public RectData(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RectData)) return false;
        RectData other = (RectData) o;
        return x == other.x &&
                y == other.y &&
                width == other.width &&
                height == other.height;
    }

    @Override
    public String toString() {
        return "RectData(" + x + "," + y + "," + width + "," + height + ")";
    }
}
