/**
 * Moves a cursor point that trails an anchor point, with a speed pulled toward a base value by a
 * damped spring, all in 16.16 fixed-point longs. The constructor places the cursor baseSpeed above
 * the anchor. Each updateScroll call works out the current speed from the anchor-to-cursor gap
 * left by the previous call. It then updates the carried momentum, eases the speed back toward its
 * limits, and repositions the cursor from the anchor along the given direction.
 */
public final class ScrollPhysics {
    public Vector2 anchor;
    public Vector2 cursor;

    private long minSpeed;
    private long maxSpeed;
    private long baseSpeed;
    private long speed;
    /**
     * friction sets how strongly the gap to baseSpeed feeds momentum, and spring sets how much
     * momentum survives each update; momentum and cursor are the state carried between updates.
     */
    private long friction;
    private long spring;
    private long momentum;

    public ScrollPhysics(Vector2 origin, int unused) {
        this.minSpeed = 131072L;
        this.maxSpeed = 917504L;
        this.baseSpeed = 393216L;
        this.speed = this.baseSpeed;
        this.friction = 104857L;
        this.spring = 58982L;
        this.momentum = 0L;
        this.anchor = new Vector2(origin);
        this.cursor = new Vector2(this.anchor.x, origin.y - this.baseSpeed);
    }

    // 16.16 fixed-point multiplication
    public static final long mulFixed(long left, long right) {
        // The product of two 16.16 values is shifted back by 16: 131072 (2.0) times 98304 (1.5)
        // gives 196608 (3.0).
        return left * right >> 16;
    }

    // 16.16 fixed-point division
    public static final long divFixed(long dividend, long divisor) {
        // Shifting the dividend first keeps the 16 fraction bits: 196608 (3.0) over 131072 (2.0)
        // gives 98304 (1.5). A zero divisor throws ArithmeticException.
        return (dividend << 16) / divisor;
    }

    public final void updateScroll(long delta, Vector2 direction) {
        // The squared x gap is divided by 500 times delta, so delta must be nonzero; the squared y
        // gap counts in full.
        long distanceSquared = mulFixed(this.anchor.y - this.cursor.y, this.anchor.y - this.cursor.y) + divFixed(mulFixed(this.anchor.x - this.cursor.x, this.anchor.x - this.cursor.x), 500L * delta);
        this.speed = Vector2.sqrt(distanceSquared);
        if (this.speed > 1310720L) {
            this.speed = 1310720L;
        }

        // Momentum decays by spring and is pushed by the gap between baseSpeed and the measured
        // speed times friction, so a speed below baseSpeed builds positive momentum.
        this.momentum = mulFixed(this.momentum, this.spring) + mulFixed(this.baseSpeed - this.speed, this.friction);
        this.speed += mulFixed(this.momentum, delta << 1);
        // Out-of-range speeds move halfway back toward the limit instead of being clamped, since
        // the shift applies to the whole difference: a speed of 0 against minSpeed 131072 becomes
        // 65536.
        if (this.speed < this.minSpeed) {
            this.speed += this.minSpeed - this.speed >> 1;
        }

        if (this.speed > this.maxSpeed) {
            this.speed += this.maxSpeed - this.speed >> 1;
        }

        // The cursor sits on the side of the anchor opposite to direction, offset by each
        // direction component times speed.
        this.cursor.y = this.anchor.y - mulFixed(direction.y, this.speed);
        this.cursor.x = this.anchor.x - mulFixed(direction.x, this.speed);
    }
}
