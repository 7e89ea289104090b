import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lightweight particle emitter for smoke / effects.
 *
 * Each particle is an int[5] (x, y, vx, vy, spawnTime) kept in a Vector.
 */
public final class ParticleEmitter {
    /** Particle lifetime in 10 ms ticks. */
    private int lifetime = 200;
    /**
     * Scales the per-update fall. With 256: 642252 * 256 >> 16 = 2508 added to vy each update.
     */
    public int             gravity   = 256;
    /** Random velocity range added to new particles. */
    public Vector2          spread   = null;
    /** Base velocity of new particles. */
    private Vector2      velocity = null;
    /** Random number generator. */
    private static Random random;

    /** Cull strategy when spawning. */
    private byte                spawnMode = 0;
    /** Particle limit used by the cull strategy. */
    private byte                maxParticles = 20;
    /** Emitter position. */
    private Vector2             spawnPoint = null;
    /** Particle storage as a Vector of int[5] (x, y, vx, vy, spawnTime). */
    private Vector              particles  = null;

    /** Particle sprite image. */
    private Image           particleImage;
    /** Optional sprite for the first particle. */
    private Image           headImage;
    public ParticleEmitter(final Image img, final Image head) {
        this(img);
        this.headImage = head;
    }

    /**
     * Constructor.
     */
    public ParticleEmitter(final Image particleImg) {
        this.particleImage = particleImg;

        this.spawnPoint = new Vector2(0, 0);
        this.velocity = new Vector2(-4, 0);
        this.spread = new Vector2(0, 2);
        this.particles = new Vector();

        // One Random shared by all emitters, seeded by the first one built.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
    }

    /**
     * Spawn a new particle at the current position.
     * Cull logic: mode 0 -> drop oldest when over maxParticles; mode 1 -> reject
     * when over maxParticles; mode 2 -> reject when the current tick exceeds maxParticles.
     */
    public final void spawn() {
        // The int cast truncates. Ages stay correct because update uses the same truncation,
        // except across a wrap.
        int now = (int)(System.currentTimeMillis() / 10L);

        if (spawnMode == 0) {
            // Mode 0  -- drop oldest once Vector length > maxParticles.
            if (particles.size() > maxParticles) {
                particles.removeElementAt(0);
            }
        } else if (spawnMode == 1) {
            // Mode 1  -- reject new spawn when above maxParticles.
            if (particles.size() > maxParticles) return;
        } else if (spawnMode == 2) {
            if (now > maxParticles) return;
        }
        int dx = 0;
        if (spread.x != 0)
            dx = (int)(random.nextLong() % spread.x);
        int dy = 0;
        if (spread.y != 0)
            dy = (int)(random.nextLong() % spread.y);

        particles.addElement(new int[]{
            (int) this.spawnPoint.x,
            (int) this.spawnPoint.y,
            (int) this.velocity.x + dx,     // spread.x jitter
            (int) this.velocity.y + dy,     // spread.y jitter
            now                            // spawn time in 10ms ticks
        });
    }

    /**
     * Update all particles: apply velocity, drag and gravity, and delete expired.
     * @return true if any particles alive
     */
    public final boolean update() {
        // Returns true even if every particle expires during this pass.
        if (particles.size() == 0) return false;

        int now = (int)(System.currentTimeMillis() / 10L);

        // Iterate backwards for safe removal
        for (int i = particles.size() - 1; i >= 0; i--) {
            int[] p = (int[]) particles.elementAt(i);

            // Age check -- remove if expired
            if (now - p[4] > lifetime) {
                particles.removeElementAt(i);
                continue;
            }

            // Apply velocity to position
            p[0] += p[2];  // x += vx
            p[1] += p[3];  // y += vy

            // The shift floors, so a positive vx of 10 or less never decays: 10 * 6553 >> 16 = 0.
            p[2] -= (p[2] * 6553) >> 16;   // vx *= 0.9
            p[3] += (642252 * gravity) >> 16; // gravity
        }

        return true;
    }

    /**
     * Render all particles at screen-relative positions.
     */
    public final void render(final Graphics g, final int cameraX, final int cameraY) {
        for (int i = particles.size() - 1; i >= 0; i--) {
            int[] p = (int[]) particles.elementAt(i);
            g.setColor(14535884);
            // Index 0 is the oldest particle because spawns append, so headImage follows the
            // oldest survivor.
            if (headImage != null && i == 0) {
                g.drawImage(headImage, (p[0] >> 16) - cameraX,
                    (p[1] >> 16) - cameraY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(particleImage, (p[0] >> 16) - cameraX,
                    (p[1] >> 16) - cameraY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    // ============================================================
    // Setters
    // ============================================================

    /** Set the base velocity of new particles. */
    public final void setVelocity(final Vector2 velocity) {
        this.velocity.copyFrom(velocity);
    }

    /** Set the emitter position. */
    public final void moveTo(final Vector2 pos) {
        spawnPoint.copyFrom(pos);
    }

    public final void setPosition(final int x, final int y) {
        spawnPoint.setPixels(x, y);
    }

    public final void setSpawnMode(final byte mode, final byte limit) {
        spawnMode = mode;
        maxParticles = limit;
    }
}
