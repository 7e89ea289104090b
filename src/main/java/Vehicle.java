import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player vehicle with 2-wheel physics and an animated body sprite.
 *
 * <p>The vehicle is composed of a rear wheel and a front wheel kept
 * apart by a rigid wheelbase.  The body frame is picked from the tilt
 * between the two axle trackers.  Positions and tuning values are
 * 16.16 fixed point.</p>
 */
public final class Vehicle {

    // --- Resources ---
    public static byte[]   bodyData      = null;
    public static byte[][] palettes = null;
    /** Number of body frames in the body sprite sheet. */
    private static int        frameCount      = BaseCanvas.bodyFrameCount;
    private Image      bodyImage      = null;
    private        Image      spinImage       = null;
    private        short[]    spinFrames    = null;
    /** Body frame records -- 6 shorts per frame. */
    private        short[]    bodyFrames     = null;

    // --- Display ---
    /** Current body frame index. */
    public int  frameIndex  = BaseCanvas.bodyFrameCount  >> 1;
    /** Sprite pixel width at current frame (from offsets table). */
    public int          spriteWidth   = 0;
    /** Sprite pixel height at current frame (from offsets table). */
    public int          spriteHeight  = 0;

    /** Top-left world position of the body sprite in 16.16. */
    public Vector2 camera        = null;

    // --- Physics ---
    private long           elapsed;
    // --- Wheels ---
    public boolean       braking;
    public Body             rearWheel;
    public Body             frontWheel;
    /** Tracker for the rear wheel's position. */
    public ScrollPhysics               rearAxle;
    /** Tracker for the front wheel's position. */
    public ScrollPhysics               frontAxle;
    public int                phase;

    /** Rest distance between the wheels. */
    public static long wheelBase = 1966080L;
    public static long halfRange = wheelBase / 2L;
    /**
     * Divides before multiplying: 1966080 / 3 * 2 = 1310720.
     */
    private long slipLimit = wheelBase / 3L * 2L;
    public static long tractionLimit = 104857L;
    public static long gripLimit = 229376L;
    public static long brakeForce = 131072L;
    public static long idleTorque = 209714L;
    /**
     * Computed once at class load from the default 104857, giving 52428; later changes to
     * tractionLimit do not update it.
     */
    public static long torqueBoost = tractionLimit >> 1;
    /** Passed to each axle tracker. */
    public static int scrollSteps = 6;
    /** Physics rate multiplier applied to the time step. */
    public static long timeScale = 50L;
    public static long maxThrust = 131072L;
    public static long thrustBonus = 65536L;

    // --- Internal state ---
    private long coastSlip;
    private long slipTarget = gripLimit;
    private long driveTarget = idleTorque;
    private long sideSlip;
    private        long    speed;
    private long lastSpeed;
    private long steer;
    private long boostTarget;
    private      Vector2   velocity;
    private      Vector2   momentum;
    private      Vector2   takeoff;
    private      Vector2   correction;
    public  long           dragForce;
    public boolean airborne;

    /**
     * Constructor -- loads resources and allocates the work vectors.
     */
    public Vehicle(int rectH) {
        velocity = new Vector2();
        momentum = new Vector2();
        takeoff = new Vector2();
        correction = new Vector2();

        // Load sprite data (cached in static fields)
        if (bodyData == null) {
            bodyData = ResourcePack.getResource(75);
        }

        if (palettes == null) {
            palettes = new byte[3][];
            for (int i = 0; i < 3; i++) {
                palettes[i] = ResourcePack.getResource(77 + i);
            }
        }

        // Load sprite images
        bodyImage = ResourcePack.getImage(75);
        spinImage = ResourcePack.getImage(62);

        // Load offset tables for rendering
        if (spinFrames == null) {
            spinFrames = ResourcePack.getShortArray(63);
        }
        bodyFrames = ResourcePack.getShortArray(76);

        // These are provisional; simulateStep and placeAt replace them with the per-frame sizes
        // from bodyFrames.
        if (bodyImage != null) {
            spriteWidth = bodyImage.getWidth() / frameCount;
            spriteHeight = bodyImage.getHeight();
        }

        resetLayout(40);
    }

    /**
     * Swaps vehicle sprites to a different palette by ID.
     */
    public final void reloadSprites(final int spriteId) {
        // Dropping the old image before the GC request lets it be reclaimed before the new one is
        // loaded, which keeps peak memory lower.
        bodyImage = null;
        System.gc(); // Request GC to free old image
        // Id 0 restores the unpaletted images; any other id loads a palette variant.
        if (spriteId != 0)
        {
            bodyImage = ResourcePack.getImageWithPalette(75, spriteId);
            spinImage = ResourcePack.getImageWithPalette(62, spriteId);
        }
        else
        {
            ResourcePack.loadImages(new int[] { 75 }, false);
            bodyImage = ResourcePack.getImage(75);
            spinImage = ResourcePack.createImage(62);
        }
    }

    /**
     * Resets the vehicle for level start.
     *
     * @param startX x position of the front wheel; the rear wheel is placed 30 further
     */
    public final void resetLayout(final int startX) {
        this.camera = new Vector2(0, 0);
        this.rearWheel = new Body(
            new Vector2(startX + 30, 3 * BaseCanvas.labelFontSize), this);
        this.frontWheel = new Body(
            new Vector2(startX, 3 * BaseCanvas.labelFontSize), this);
        this.rearAxle = new ScrollPhysics(
            this.rearWheel.position, scrollSteps);
        this.frontAxle = new ScrollPhysics(
            this.frontWheel.position, scrollSteps);


        // Each "false" restores an absolute default (traction, drag, damping, slip, drive and
        // boost targets). This undoes any stacked "true" calls.
        setBraking(false);
        setGear(4, false);
        setGear(1, false);
        setGear(2, false);
        setGear(3, false);


        this.phase = 0;
        GameScreen.spinning = false;

        if (GameScreen.gameMode == 5) {
            resetTuning();
        }

        this.coastSlip = 0;
        this.steer = 0;
    }


    public final void setBraking(final boolean braking) {
        this.braking = braking;
        if (braking) {
            // Stacks: each true call adds another 21845 and subtracts Body.maxSpeed from drag
            // again. Only false returns to the defaults.
            tractionLimit += 21845L;
            Body.drag -= Body.maxSpeed;
            slipTarget = gripLimit + brakeForce;
        } else {
            tractionLimit = 104857L;
            Body.drag = 42598L;
            slipTarget = gripLimit;
        }
    }
    public final void setTraction(final boolean traction) {
        if (traction) {
            tractionLimit += 21845L;
        } else {
            tractionLimit = 104857L;
        }
    }

    public final void setDamping(final boolean damping) {
        if (damping) {
            // Stacks like traction: repeated true calls keep subtracting gravity.
            Body.damping -= Body.gravity;
        } else {
            Body.damping = 144179L;
        }
    }

    public final void setIdleMode(final boolean idleMode) {
        if (idleMode) {
            driveTarget = idleTorque + torqueBoost;
        } else {
            driveTarget = idleTorque;
        }
    }

    public final void setGear(final int g, final boolean state)
    {
      // 1 = idle torque, 2 = thrust boost, 3 = traction, 4 = damping; other values do nothing.
      switch (g) {
      case 1:
			setIdleMode(state);
      	break;
          case 2:
        	if (state)
        		boostTarget = maxThrust + thrustBonus;
			else
				boostTarget = maxThrust;
          	break;
          case 3:
        	 setTraction(state);
      	break;
          case 4:
        	setDamping(state);
      	break;
      	}
    	}

    /**
     * Restores the default damping and brake values of {@link Body}.
     */
    public final void resetTuning() {
        Body.damping    = Body.spring;
        Body.friction = Body.friction;
        Body.brake    = Body.turnRate;
    }

    public final void updateCoasting(final long dt) {
        // Restarts the decay that clampSlip applies to coastSlip.
        elapsed = 0;
        // 16384 is 0.25 in 16.16. Below it, coastSlip eases halfway toward -tractionLimit per unit
        // dt and is clamped there. Above it, sideSlip eases a quarter of the way toward
        // driveTarget.
        if (speed < 16384L) {
            coastSlip += scaleFixed((-tractionLimit - coastSlip) >> 1, dt);
            if (coastSlip < -tractionLimit) {
                coastSlip = -tractionLimit;
            }
            sideSlip = 0;
        } else {
            sideSlip += scaleFixed((driveTarget - sideSlip) >> 2, dt);
            coastSlip = 0;
        }
    }

    public final void updateBraking(final long dt) {
        elapsed = 0;
        // Leaves slip untouched while the front wheel is already slipping and move-right is
        // released.
        if (frontWheel.slip != 0 && GameScreen.moveRightReleased)
            return;
        sideSlip = 0;
        // The easing rate is slipTarget * dt, so braking (larger slipTarget) closes the gap
        // faster. The result is capped at tractionLimit.
        coastSlip += scaleFixed((tractionLimit - coastSlip) >> 2, scaleFixed(slipTarget, dt));
        if (coastSlip > tractionLimit) {
            coastSlip = tractionLimit;
        }
    }
    
    public final void applySteer(final long dt, final int d) {
        if (d == 0) {
            steer = 0;
        } else if (d < 0) {
            // Reversing direction drops the opposite steer at once instead of unwinding it.
            if (steer > 0) {
                steer = 0;
            }
            steer += scaleFixed((-boostTarget - steer) >> 1, dt);
        } else {
            if (steer < 0) {
                steer = 0;
            }
            steer += scaleFixed((boostTarget - steer) >> 1, dt);
        }
    }

    /**
     * @return the current speed value
     */
    public final int getSpeed()
    {
        return (int) speed;
    }

    /** Moves {@code val} towards zero by {@code elapsed}, without crossing zero. */
    private      long clampSlip(final long val)
    {
        // Example: val = 5, elapsed = 8 gives 0, not -3.
        long result = 0;
        if (val > 0) {
            result = val - elapsed;
            if (result < 0) result = 0;
        } else if (val < 0) {
            result = val + elapsed;
            if (result > 0) result = 0;
        }
        return result;
    }
    /** Multiplies two 16.16 fixed-point values. */
    public static final long scaleFixed(final long a, final long b)
    {
    	// Example: 131072 (2.0) * 98304 (1.5) >> 16 = 196608 (3.0). The raw product must fit in a
    	// long.
    	return (a * b) >> 16;
    }
    /**
     * Vehicle physics update for one time step.
     *
     * @param level  the level whose terrain this vehicle is driving on
     * @param dt     time step in 16.16
     * @return landing impact at the end of a jump, or Long.MAX_VALUE if none
     */
    public final long simulateStep(final ScrollingLevel level,
                                      final long dt) {
        long impact = Long.MAX_VALUE;
        // Plain multiply, not scaleFixed: step is dt times 50, still in 16.16.
        long step = dt * timeScale;
        long coast;
        // coast is reused below as scratch for slip ratios.
        long slip = (coast = clampSlip(coastSlip)) - scaleFixed(
            (sideSlip), speed);
        // elapsed keeps growing until updateCoasting or updateBraking resets it, so coastSlip
        // decays faster over time.
        elapsed += scaleFixed((idleTorque >> 2), dt);

        // A slip can only start while both wheels are on the ground and neither is already
        // slipping.
        if (rearWheel.slip == 0 && frontWheel.slip == 0
                && !rearWheel.airborne && !frontWheel.airborne) {
            if (steer < 0) {
                // Equivalent to rearWheel.slopeY > -23170.
                if (46340L + rearWheel.slopeY > 23170L) {
                    rearWheel.slip += scaleFixed(32768L, step);
                    frontWheel.slip = 0;
                    GameScreen.instance.setPendingScore(0, frontWheel.position.x);
                }
            } else if (steer > 0) {
                frontWheel.slip += scaleFixed(32768L, step);
                rearWheel.slip = 0;
                GameScreen.instance.setPendingScore(1, frontWheel.position.x);
            }
        }
        if (steer != 0) {
            if (rearWheel.slip != 0) {
                // Ratio of slip to slipLimit in 16.16. Growth is (1 - ratio) / 2 per step, so it
                // slows near the limit. Example: slip at half the limit gives 32768, adding
                // scaleFixed(16384, step).
                coast = (rearWheel.slip << 16) / slipLimit;
                if (rearWheel.slip < slipLimit) {
                    if (steer < 0) {
                        rearWheel.slip += scaleFixed((65536L - coast) >> 1, step);
                    } else {
                        rearWheel.slip -= scaleFixed((65536L - coast) >> 1, step);
                        if (rearWheel.slip < 0)
                            rearWheel.slip = 0;
                    }
                }
            }
            if (frontWheel.slip != 0) {
                if (frontWheel.slopeY <= 0) {
                    coast = (frontWheel.slip << 16) / slipLimit;
                    if (frontWheel.slip < slipLimit) {
                        if (steer > 0) {
                            frontWheel.slip += scaleFixed((65536L - coast) >> 1, step);
                        } else {
                            frontWheel.slip -= scaleFixed((65536L - coast) >> 1, step);
                            if (frontWheel.slip < 0)
                                frontWheel.slip = 0;
                        }
                    }
                } else {
                    frontWheel.slip = 0;
                }
            }
        }
        if (rearWheel.slip != 0) {
            // Decay is 0.5 * step with actionB held, 0.25 * step with no steer, and never below
            // zero.
            if (GameScreen.actionB) {
                rearWheel.slip -= scaleFixed(32768L, step);
                if (rearWheel.slip < 0)
                    rearWheel.slip = 0;
            } else if (steer == 0) {
                rearWheel.slip -= scaleFixed(16384L, step);
                if (rearWheel.slip < 0)
                    rearWheel.slip = 0;
            }
        }
        if (frontWheel.slip != 0) {
            if (steer != 0 && speed > 0)
                updateCoasting(dt);
            else {
                frontWheel.slip -= scaleFixed(8192L, step);
                if (frontWheel.slip < 0)
                    frontWheel.slip = 0;
            }
            // Front slip cannot survive below speed 0.25.
            if (speed < 16384L){
                frontWheel.slip = 0;
            }
        }
        // Both wheels get the same slip before either position is integrated.
        rearWheel.update(level, slip, dt);
        frontWheel.update(level, slip, dt);
        Vector2 vel = new Vector2(rearWheel.velocity);
        vel.scale(step);
        rearWheel.position.add(vel);
        vel.set(frontWheel.velocity.x, frontWheel.velocity.y);
        vel.scale(step);
        frontWheel.position.add(vel);
        // Each wheel's y is capped at its own groundY value.
        if (rearWheel.position.y > rearWheel.groundY)
            rearWheel.position.y = rearWheel.groundY;
        if (frontWheel.position.y > frontWheel.groundY)
            frontWheel.position.y = frontWheel.groundY;
        if (frontWheel.position.x < 0) {
            frontWheel.position.x = 0;
            // The rear wheel is placed a wheelbase to the right when the front hits x = 0.
            rearWheel.position.x = wheelBase;
        }
        if (frontWheel.airborne && rearWheel.airborne) {
            // Latches the front position at the first step both wheels are in the air.
            if (!airborne) {
                takeoff.set(frontWheel.position.x, frontWheel.position.y);
                airborne = true;
            }
            if (steer != 0 && airborne) {
                // Steer tilts the body by moving the wheels vertically in opposite directions by
                // equal amounts.
                rearWheel.position.y += scaleFixed(steer, step);
                frontWheel.position.y -= scaleFixed(steer, step);
            }
        } else {
            if (airborne) {
                // Distance travelled since take-off, in half-labelFontSize units (x) and
                // labelFontSize units (y). labelFontSize must be at least 2 or the x divisor is
                // zero.
                int distanceX = (int) (((frontWheel.position.x - takeoff.x)
                        / (BaseCanvas.labelFontSize / 2)) >> 16);
                int distanceY = (int) (((frontWheel.position.y - takeoff.y)
                        / BaseCanvas.labelFontSize) >> 16);
                // Only a run longer than 2 units in either axis sets phase and reports an impact,
                // as |momentum.x + slopeY|; otherwise phase becomes 0.
                if (distanceX > 2 || distanceY > 2) {
                    long slope;
                    if (!rearWheel.airborne) {
                        slope = rearWheel.slopeY;
                        rearWheel.force.clear();
                    } else {
                        slope = frontWheel.slopeY;
                        frontWheel.force.clear();
                    }
                    long landing = momentum.x + slope;
                    if (landing > 0) {
                        impact = landing;
                    } else {
                        impact = -landing;
                    }
                } else {
                    distanceX = 0;
                }
                this.phase = distanceX;
            }
            airborne = false;
            // Touching the ground always cancels steer.
            steer = 0;
        }
        // The front wheel must stay more than halfRange left of the rear. If it is not, it is
        // pushed to halfRange + 0.25 left of the rear.
        if (frontWheel.position.x >= rearWheel.position.x - halfRange) {
            frontWheel.position.x = rearWheel.position.x
                - (halfRange + 16384L);
            steer = 0;
            // When the front sits higher (smaller y), steer is taken from the vertical velocity
            // difference.
            if (frontWheel.position.y < rearWheel.position.y)
                steer = -(rearWheel.velocity.y - frontWheel.velocity.y);
            if (airborne) {
                if (frontWheel.position.y > rearWheel.position.y) {
                    GameScreen.instance.updateScoreBonus(false);
                } else {
                    GameScreen.instance.updateScoreBonus(true);
                }
            }
        }
        this.lastSpeed = speed;
        velocity.setDifference(
            frontWheel.position, rearWheel.position);
        // Never zero: the clamp above keeps the wheels more than halfRange apart in x.
        long length = velocity.length();
        velocity.divide(length);
        if (airborne) {
            correction.copyFrom(this.velocity);
            correction.scale(frontWheel.lastX >> 2);
            correction.scale(dt);
            rearWheel.velocity.add(this.correction);
            frontWheel.velocity.add(this.correction);
        }
        // Perpendicular to the axle direction; both trackers scroll along it.
        momentum.set(-(this.velocity.y), this.velocity.x);
        // Keep the wheels at the wheelbase distance
        this.velocity.scale(length - wheelBase);
        this.frontWheel.position.add(this.velocity);
        this.velocity.scale(dt);
        this.frontWheel.acceleration.add(this.velocity);
        speed = frontWheel.lastX;
        rearAxle.anchor = this.rearWheel.position;
        frontAxle.anchor = this.frontWheel.position;
        rearAxle.updateScroll(dt, momentum);
        frontAxle.updateScroll(dt, momentum);
        this.velocity.setDifference(this.frontAxle.cursor,
            this.rearAxle.cursor);
        // Divides by the integer wheelbase (30), turning the cursor offset into a per-unit tilt.
        // Example: a y difference of 983040 (15.0) gives 32768 (0.5).
        this.velocity.x /= (wheelBase >> 16);
        this.velocity.y /=  (wheelBase >> 16);
        long offset = this.velocity.y;
        // Pulls the tilt toward zero by one frame step, so small tilts map to the middle frame.
        // Example: 9 frames gives 65536 / 9 = 7281.
        if (offset < 0) {
            offset += (65536/ frameCount);
        } else {
            offset -= (65536 / frameCount);
        }

        // Map the tilt onto a body frame around the middle frame
        this.frameIndex = (int) (offset * ((frameCount - 1) >> 1) >> 16)
            + ((frameCount - 1) >> 1);
        this.camera.x = frontAxle.cursor.x;
        this.camera.y = frontAxle.cursor.y;
        // Restricted to 1 .. frameCount - 2, so the outermost frames are never chosen from tilt.
        if (this.frameIndex <= 0) {
        	this.frameIndex = 1;
        } else if (this.frameIndex >= frameCount - 1) {
        	this.frameIndex = frameCount - 2;
        }
        // Record layout: [0,1] frame origin in the sheet, [2,3] size, [4,5] anchor. bodyFrames
        // needs frameCount * 6 entries.
        this.camera.x -= bodyFrames[(this.frameIndex * 6) + 4] << 16;
        this.camera.y -= bodyFrames[(this.frameIndex * 6) + 5] << 16;
        this.spriteWidth = bodyFrames[(this.frameIndex * 6) + 2];
        this.spriteHeight = bodyFrames[(this.frameIndex * 6) + 3];

        velocity.setDifference(this.frontAxle.cursor, this.rearAxle.cursor);
        velocity.normalize();
        // Dot product of the front wheel heading with the unit axle direction.
        dragForce = this.frontWheel.heading.dot(this.velocity);
        return impact;
    }

    // =================================================================
    //  Render
    // =================================================================

    /**
     * Places the body sprite centred on (x, y) and the wheels at the given
     * offsets from it.
     */
    public final void placeAt(final int x, final int y, final int rearX, final int rearY, final int frontX, final int frontY) {
        spriteWidth = bodyFrames[(this.frameIndex * 6) + 2];
        spriteHeight = bodyFrames[(this.frameIndex * 6) + 3];
        // Pixels become 16.16 by << 16; the sprite is centred on (x, y).
        this.camera.x = (((x - (this.spriteWidth / 2))) << 16);
        this.camera.y = ((y - (this.spriteHeight / 2)) << 16);
        rearWheel.position.setPixels(x + rearX, y + rearY);
        frontWheel.position.setPixels(x + frontX, y + frontY);
    }
    /**
     * Draws the vehicle body + wheels.
     */
    public final void draw(final Graphics g, final int cameraX, final int cameraY) {
        drawBody(g, cameraX, cameraY);
        drawWheels(g, cameraX, cameraY);
    }

    /**
     * Draws both wheels.
     */
    private void drawWheels(final Graphics g, final int cameraX, final int cameraY) {
        rearWheel.draw(g, cameraX, cameraY);
        frontWheel.draw(g, cameraX, cameraY);
    }

    /**
     * Draws the current body frame from the body sprite sheet (res 75),
     * clipped to the frame's rectangle.
     */
    private void drawBody(final Graphics g, final int cameraX, final int cameraY) {
        // The caller's clip is saved here and restored after drawing.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int frameX = bodyFrames[(this.frameIndex * 6)];
        int frameY = bodyFrames[(this.frameIndex * 6) + 1];
        int screenY = this.camera.pixelY() - cameraY;
        int clamped = spriteHeight;
        // Sprite entirely below the clip: nothing drawn.
        if (screenY > oldClipY + oldClipH) {
        	return;
        }

        if ((screenY + spriteHeight) > (oldClipY + oldClipH)) {
            clamped = oldClipH - screenY;
        }

        if ((screenY + spriteHeight) < oldClipY) {
            return;
        }
        if (screenY < oldClipY) {
        screenY = oldClipY;
        }
        g.setClip(this.camera.pixelX() - cameraX, screenY, spriteWidth, clamped);
        // The whole sheet is drawn shifted by the frame origin; the clip set above lets only that
        // frame show.
        g.drawImage(bodyImage, (this.camera.pixelX() - cameraX) - frameX, (this.camera.pixelY() - cameraY) - frameY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    	}


    /**
     * Draws one frame of the overlay sprite (res 62) between the axles.
     */
    public final void drawSpin(final Graphics g, final int cameraX, final int cameraY,
                                   final int index) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int frameX = spinFrames[(index * 6)];
        int frameY = spinFrames[(index * 6) + 1];
        // Drawn at the midpoint between the two axle trackers.
        int spriteX = (rearAxle.cursor.pixelX() + frontAxle.cursor.pixelX()) / 2;
        int spriteY = (rearAxle.cursor.pixelY() + frontAxle.cursor.pixelY()) / 2;
        int aX = spinFrames[(index * 6) + 4];
        int aY = spinFrames[(index * 6) + 5];
        int w = spinFrames[(index * 6) + 2];
        int h = spinFrames[(index * 6) + 3];
        int clamped = h;
        int oy = spriteY - cameraY - aY;
        if (oy > oldClipY + oldClipH) {
            return;
        }
        if ((oy + h) > (oldClipY + oldClipH)) {
            clamped = oldClipH - oy;
        }
        if ((oy + h) < oldClipY) {
            return;
        }
        if (oy < oldClipY) {
            oy = oldClipY;
        }

        g.setClip(spriteX - cameraX - aX, oy, w, clamped);
        g.drawImage(spinImage,
            (spriteX - cameraX - aX) - frameX,
            (spriteY - cameraY - aY) - frameY,
            Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
