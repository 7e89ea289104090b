/**
 * Two-dimensional vector in 16.16 fixed point, where 65536 is 1.0. The int constructor and the
 * pixel methods take and give whole pixels; everything else works on the raw 16.16 values.
 */
public final class Vector2 {
    public long x;
    public long y;

    public Vector2() {
    }

    public Vector2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /** Whole pixels, e.g. (2, 3) holds 131072, 196608. */
    public Vector2(int x, int y) {
        setPixels(x, y);
    }

    public Vector2(Vector2 v) {
        this(v.x, v.y);
    }

    /** The vector from a to b. */
    public Vector2(Vector2 a, Vector2 b) {
        setDifference(a, b);
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Vector2 v) {
        set(v.x, v.y);
    }

    public final void copyFrom(Vector2 v) {
        set(v.x, v.y);
    }

    public final void setPixels(int x, int y) {
        set((long) x << 16, (long) y << 16);
    }

    public final void translate(int dx, int dy) {
        x += (long) dx << 16;
        y += (long) dy << 16;
    }

    public final void add(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    public final void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
    }

    /** The vector from a to b, b - a: the wheel spring of Vehicle pulls the wheels together with it. */
    public final void setDifference(Vector2 a, Vector2 b) {
        set(b.x - a.x, b.y - a.y);
    }

    public final void scale(long factor) {
        x = x * factor >> 16;
        y = y * factor >> 16;
    }

    public final void divide(long divisor) {
        x = (x << 16) / divisor;
        y = (y << 16) / divisor;
    }

    public final long dot(Vector2 v) {
        return x * v.x + y * v.y >> 16;
    }

    public final long length() {
        return sqrt(dot(this));
    }

    public final void setLength(long length) {
        normalize();
        scale(length);
    }

    /** A zero vector stays zero. */
    public final void normalize() {
        long length = length();
        if (length != 0) {
            divide(length);
        }
    }

    public final void zero() {
        set(0, 0);
    }

    public final void clear() {
        set(0, 0);
    }

    public final int getX() {
        return (int) (x >> 16);
    }

    public final int getY() {
        return (int) (y >> 16);
    }

    public final int pixelX() {
        return getX();
    }

    public final int pixelY() {
        return getY();
    }

    public final int screenX() {
        return getX();
    }

    public final int screenY() {
        return getY();
    }

    /** Square root in 16.16: sqrt(4.0) is 2.0. Zero for values of zero or less. */
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long n = value << 16;
        long root = (long) Math.sqrt((double) n);
        while (root * root > n) {
            root--;
        }
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }
}
