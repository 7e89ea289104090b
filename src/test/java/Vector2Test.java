/*
 * Checks with JUnit the 16.16 fixed-point arithmetic of Vector2: int arguments are whole pixels
 * shifted by ONE, long arguments are raw values, and each result is compared as a raw number.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 16.16 fixed-point rules of Vector2 that the car's physics rests on. */
public class Vector2Test {
    /**
     * One unit in 16.16 fixed point, that is 2^16.
     */
    private static final long ONE = 65536;

    @Test
    public void intsArePixelsLongsAreRaw() {
        Vector2 pixels = new Vector2(2, 3);
        assertEquals(2 * ONE, pixels.x);
        assertEquals(3, pixels.getY());
        Vector2 raw = new Vector2(2L, 3L);
        assertEquals(2, raw.x);
        pixels.translate(-5, 1);
        assertEquals(-3 * ONE, pixels.x);
        // translate takes pixels, so y goes from 3 to 3+1 = 4.
        assertEquals(4, pixels.screenY());
    }

    @Test
    public void multipliesAndDividesInFixedPoint() {
        Vector2 v = new Vector2(3 * ONE, -2 * ONE);
        // Scaling by half gives 1.5 and -1.
        v.scale(ONE / 2);
        assertEquals(3 * ONE / 2, v.x);
        assertEquals(-ONE, v.y);
        // Dividing by a quarter multiplies by four: 1.5 becomes 6 and -1 becomes -4.
        v.divide(ONE / 4);
        assertEquals(6 * ONE, v.x);
        assertEquals(-4 * ONE, v.y);
        // 36 + 16 = 52 units.
        assertEquals(6 * 6 * ONE + 16 * ONE, v.dot(v));
    }

    @Test
    public void lengthsAndRoots() {
        assertEquals(2 * ONE, Vector2.sqrt(4 * ONE));
        // sqrt(2) times 65536 is about 92681.9, truncated.
        assertEquals(92681, Vector2.sqrt(2 * ONE));
        assertEquals(0, Vector2.sqrt(-ONE));
        Vector2 v = new Vector2(3, 4);
        // A 3-4-5 triangle.
        assertEquals(5 * ONE, v.length());
        v.normalize();
        assertEquals(0.6 * ONE, v.x, 2);
        assertEquals(0.8 * ONE, v.y, 2);
        v.setLength(10 * ONE);
        assertEquals(6 * ONE, v.x, 20);
        Vector2 zero = new Vector2();
        zero.normalize();
        assertEquals(0, zero.x);
    }

    @Test
    public void differenceRunsFromFirstToSecond() {
        Vector2 a = new Vector2(1, 1);
        Vector2 b = new Vector2(4, -1);
        Vector2 d = new Vector2();
        // The difference is b minus a, giving (3, -2).
        d.setDifference(a, b);
        assertEquals(3 * ONE, d.x);
        assertEquals(-2 * ONE, d.y);
        assertEquals(d.x, new Vector2(a, b).x);
        d.add(a);
        assertEquals(b.x, d.x);
        d.subtract(b);
        d.copyFrom(d);
        assertEquals(0, d.x);
    }
}
