/*
 * A point body simulated in 16.16 fixed point over a height-map terrain. Each update samples the
 * level's ground height under the body and a short distance behind it, and turns the difference
 * into a unit slope vector. Far enough above the ground, only a constant vertical term is applied.
 * Otherwise the body is clamped to the surface and slope, drag and braking accelerations are added
 * to its velocity. Update changes position only by clamping it to the ground. The tuning constants
 * and the sprite are static, so all bodies share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Body {
    /**
     * Label font size in 16.16, quartered; a font size of 8 gives 8*65536>>2 = 131072, which is
     * 2.0.
     */
    public static final long unit = (long) (BaseCanvas.labelFontSize * 65536) >> 2;
    /**
     * Tuning constants are 16.16 values where 65536 means 1.0, so 19660 is about 0.3.
     */
    public static long gravity = 19660;
    public static long spring = 108134;
    public static long damping = 144179;
    public static long friction = 39976;
    public static long maxSpeed = 6553;
    public static long drag = 42598;
    public static long turnRate = 4063;
    public static long brake = 4587;
    public static long pivotScale = 262144;
    
    public Vector2 position;
    public Vector2 velocity;
    public Vector2 force;
    public Vector2 acceleration;
    public long lastX;
    private Vector2 tempVector;
    public boolean airborne;
    public static Image sprite;
    public int flag;
    public long groundY;
    public long slip;
    public Vector2 heading;
    public long slopeY;
    
    /**
     * Keeps the caller's Vector2 rather than the one built by the chained constructor, so changes
     * to either object move the body; it starts airborne.
     */
    public Body(Vector2 position, Vehicle owner) {
        this(position.x, position.y);
        airborne = true;
        this.position = position;
        if (sprite == null) {
            sprite = ResourcePack.getImage(82);
        }
    }

    public Body(long x, long y) {
        heading = new Vector2();
        if (sprite == null) {
            sprite = ResourcePack.getImage(82);
        }
        position = new Vector2(x, y);
        velocity = new Vector2();
        // Unit vector (1, 0) in 16.16.
        force = new Vector2(1 * 65536, 0 * 65536);
        lastX = 0;
        groundY = 0;
        acceleration = new Vector2();
        tempVector = new Vector2();
    }

    // 16.16 fixed-point multiplication
    public static final long mulFixed(long a, long b) {
        return (a * b) >> 16;
    }

	public final Vector2 update(ScrollingLevel level, long elasticity, long timeScale) {
		long length;
		
		groundY = level.mapHeightAt(position.x);
		// The two height samples are 2*unit apart in x; after normalizing, force and heading hold
		// the unit direction of the terrain there.
		force.set(2 * unit, groundY - level.mapHeightAt(position.x - 2 * unit));
		force.normalize();
		heading.set(force);
		// Counts as airborne only while position.y plus 4.0 (262144) plus slip is still below
		// groundY.
		if (position.y + 262144 + slip < groundY) {
			slip = 0;
			tempVector.set(0, mulFixed(damping, 39321));
			if (!airborne) {
				airborne = true;
			}
		} else {
			// Snaps the body back to groundY minus slip when it has sunk past that line.
			if (position.y + slip > groundY) {
				position.y = groundY - slip;
			}
			long nx = force.x;
			long ny = force.y;
			slopeY = ny;
			if (slip > 0) {
				// Slip shrinks by |slope y| times both time scales and is floored at zero.
				slip -= mulFixed(abs(slopeY), timeScale * Vehicle.timeScale);
				if (slip < 0) {
					slip = 0;
				}
			}
			tempVector.set(mulFixed(ny, damping), mulFixed(65536 - nx, damping));
			// Scales by the previous call's x velocity over pivotScale (4.0); lastX = 131072 (2.0)
			// gives (131072<<16)/262144 = 32768, or 0.5.
			tempVector.scale((lastX << 16) / pivotScale);
			if (velocity.x > 0) {
				Vector2 n = new Vector2(velocity);
				length = velocity.length();
				if (length > 0) {
					n.setLength(length);
				}
				force.zero();
				force.scale(force.dot(n));
				if (length > 0) {
					force.scale(length);
				}
				force.subtract(n);
				acceleration.add(force);
			}
			// Elasticity pushes along the slope, while drag opposes velocity in proportion to its
			// size.
			acceleration.x += mulFixed(elasticity, nx);
			acceleration.y += mulFixed(elasticity, ny);
			acceleration.x -= mulFixed(velocity.x, drag);
			acceleration.y -= mulFixed(velocity.y, drag);
			airborne = false;
			flag = level.flagAt(position.screenX());
		}

		// Braking grows with velocity times |velocity.x|, so it is quadratic in horizontal speed.
		acceleration.x -= mulFixed(mulFixed(velocity.x, abs(velocity.x)), brake);
		acceleration.y -= mulFixed(mulFixed(velocity.y, abs(velocity.x)), brake);
		// Both the ground or airborne term and the accumulated acceleration are scaled by
		// timeScale before being added to velocity.
		tempVector.scale(timeScale);
		acceleration.scale(timeScale);
		velocity.add(acceleration);
		velocity.add(tempVector);

		if (position.y > groundY) {
			position.y = groundY;
		}
		// Stored for the tempVector scaling on the next call.
		lastX = velocity.x;
		return null;
	}
    
    /**
     * Zero returns -0, which is 0.
     */
    public static final long abs(long value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }
    
    public final void draw(Graphics g, int dx, int dy) {
        // The sprite is centred on the position.
        g.drawImage(sprite, position.screenX() - dx, position.screenY() - dy, Graphics.VCENTER | Graphics.HCENTER);
    }
}
