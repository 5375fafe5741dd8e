/*
 * A nine-phase state machine that update advances once per call and draw renders. init picks the
 * hanging form or the ground form. In the ground form the enemy cycles through patrol (1), stand
 * (2), chase (3) and throw (4). In the hanging form it cycles between line travel (5) and line
 * pause (6). Knockback (7) leads to a recovery pause (8) or, at zero hit points, the defeated
 * phase (9). Each update handles a pending hit first, then the phase step, then a knockback if the
 * body is blocked, and finally sizes the hitbox for the phase. time serves as both a phase clock
 * and an animation clock, and timer carries shot timing across phases.
 */
package unnamed;

/**
 * Enemy that either patrols left and right on the ground, chasing the player when close, or hangs on a line and
 * moves up and down. Both forms throw smoke projectiles at intervals. A hit knocks it back; at zero hit points it
 * falls over and stays down.
 */
public final class PatrolEnemy extends BaseMover {
    /**
     * Patrol reach from originX; setPatrol puts targetX at originX plus range times facing.
     */
    private long range = 0L;
    private long shotInterval = 0L;
    private long travel = 0L;
    private long floatShotInterval = 0L;
    /**
     * Shot clock shared across phases: it grows in chase and in line travel, and is reset after a
     * volley or a line pause. Phase 8 reads it to decide whether to throw straight away.
     */
    private long timer = 0L;
    private int phase = 0;
    private long targetX = 0L;
    private long standTimer = 0L;
    private long standTime = 0L;
    private boolean turnAfter = false;
    private boolean faceOrigin = false;
    private boolean backingOff = false;
    private long throwTimer = 0L;
    private long throwDelay = 0L;
    private int shotCount = 0;
    private int shotLimit = 0;
    /**
     * Height of the line's top end, found once in init and used only by draw.
     */
    private long anchorY = 0L;
    private long linePauseTimer = 0L;
    private boolean throwAtEnd = false;
    private boolean bounce = false;
    private long pauseLimit = 0L;
    /**
     * The previous update's player attack state, kept to detect when an attack starts or ends.
     */
    private boolean wasAttacking = false;

    public PatrolEnemy(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    /**
     * health is the hit points. A non-zero travel selects the hanging form; zero intervals
     * disable throwing.
     */
    protected final void init(int health, long range, long shotInterval, long travel, long floatShotInterval) {
        setLayerPosition(2, originX, originY);
        setBox(-1468006L, 1468006L, 0L, 1572864L);
        setFlags(true, false, true, true);
        contactDamage = 10;
        this.health = health;
        maxHealth = health;
        this.range = range;
        this.shotInterval = shotInterval;
        this.travel = travel;
        this.floatShotInterval = floatShotInterval;
        if (travel != 0L) {
            // Hanging form: scan upward for the tile the line is anchored to.
            super.verticalDir = this.world.random.nextInt() < 0 ? -1 : 1;
            anchorY = posY;
            int f = 0;
            // The scan stops at the first position with flag bit 1 or 2 set, or at worldHeight. f
            // keeps the last flags read so the half-step check below can use them.
            while (anchorY < this.world.worldHeight && (f = this.world.getFlags(posX, anchorY) & 3) == 0) {
                anchorY += 2097152L;
            }

            // Snaps down to a multiple of 2097152; for example, 7097152 becomes 6291456. A hit
            // with bit 2 then adds half a step.
            anchorY -= anchorY % 2097152L;
            if ((f & 2) != 0) {
                anchorY += 1048576L;
            }

            phase = 5;
            return;
        }

        facing = this.world.random.nextInt() < 0 ? -1 : 1;
        setPatrol(true);
    }

    /**
     * freshRoute re-centres the route on the current spot. Otherwise the old origin is kept, so
     * turning back sends the enemy to the opposite end of the same route.
     */
    private final void setPatrol(boolean freshRoute) {
        if (freshRoute) {
            originX = posX;
            originY = posY;
            time = 0L;
        }

        phase = 1;
        // For example, with originX 10000000, range 4194304 and facing -1, targetX is 5805696.
        targetX = originX + range * facing;
    }

    /**
     * Stand for a random time, then turn or face back toward the patrol origin.
     */
    private final void setStand(boolean turn, boolean faceOrigin) {
        phase = 2;
        standTimer = 0L;
        // Masking the sign bit keeps the remainder non-negative, so standTime falls between 29491
        // and 55704.
        standTime = 29491L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 26214L;
        this.turnAfter = turn;
        this.faceOrigin = faceOrigin;
    }

    private final void setThrow(boolean now) {
        time = 0L;
        phase = 4;
        throwTimer = 0L;
        // A zero delay makes the first smoke appear on the first update in phase 4.
        throwDelay = now ? 0L : 22937L;
        shotCount = 0;
        // From one to three smokes per volley.
        shotLimit = (this.world.random.nextInt() & 0x7fffffff) % 3 + 1;
    }

    /**
     * Short pause on the line, optionally throwing a projectile at its end.
     */
    private final void setLinePause(boolean throwAtEnd) {
        phase = 6;
        linePauseTimer = 0L;
        this.throwAtEnd = throwAtEnd;
    }

    /**
     * Knocked back into the air.
     */
    private final void setKnockback(long direction, boolean bounce) {
        // Horizontal speed is 6291456 in the knockback direction, with a fixed upward speed.
        super.velX = direction * 3L * 2097152L;
        super.velY = 10485760L;
        if (health <= 0) {
            // A defeated enemy stops being collidable before it falls.
            collidable = false;
        }

        time = 0L;
        phase = 7;
        this.bounce = bounce;
    }

    protected final void update(long dt) {
        // Every hit, fatal or not, ends in setKnockback with one bounce, which also takes a hanging
        // enemy off its line.
        if (wasHit) {
            facing = -super.hitSide;
            if ((health -= this.hitDamage) > 0) {
                this.world.setTrackedEnemy(this);
            } else {
                scheduleDeath();
                this.world.onKilled(this, true);
            }

            setKnockback(super.hitSide, true);
        }

        MotionController ply = this.world.player;
        boolean attacking;
        // attackStarts and attackEnds mark the updates where the player's attack starts or stops.
        int attackStarts = (attacking = ply.isAttacking()) && !wasAttacking ? 1 : 0;
        int attackEnds = !attacking && wasAttacking ? 1 : 0;
        wasAttacking = attacking;
        switch (phase) {
            case 1: {
                // Walk toward the patrol target without overshooting it; chase the player when close.
                time += dt;
                super.velX = 4194304L * facing;
                // The step is clamped so that it lands exactly on targetX. For example, at 4194304
                // with dt 4096 the step is 262144; if the target is 50000 away, the step becomes
                // 50000, posX equals targetX, and the enemy stands.
                long delta = super.velX * dt >> 16;
                if (delta < 0L && posX + delta < targetX) {
                    delta = targetX - posX;
                }

                if (delta > 0L && posX + delta > targetX) {
                    delta = targetX - posX;
                }

                // A non-zero moveX result means the move was stopped, and the enemy then stands
                // and turns just as at the route end.
                if (moveX(delta) != 0 || posX == targetX) {
                    setStand(true, false);
                    break;
                }

                if (ply.isActive() && isNearTarget(8388608L, -4194304L, 6291456L)) {
                    this.phase = 3;
                    this.backingOff = false;
                }
                break;
            }
            case 2:
                if ((standTimer += dt) >= standTime) {
                    if (this.turnAfter) {
                        facing = -facing;
                    }

                    if (faceOrigin) {
                        // faceOrigin overrides the turn and faces the patrol origin.
                        facing = posX < originX ? 1 : -1;
                    }

                    setPatrol(false);
                }
                break;
            case 3: {
                // Chase: run faster, sometimes backing off while the player is attacking.
                long fastDt = dt * 6L / 4L;
                time += fastDt;
                // backingOff reverses the run, backing away from the player.
                super.velX = (backingOff ? -1 : 1) * facing * 4194304L;
                if (moveX(super.velX * fastDt >> 16) != 0) {
                    setStand(true, false);
                } else if (ply.isActive() && isNearTarget(8388608L, -4194304L, 6291456L)) {
                    // timer only advances while the player stays near, so a chase that loses the
                    // player keeps the partial count.
                    if (shotInterval > 0L && (timer += dt) >= shotInterval) {
                        setThrow(false);
                    }
                } else {
                    setStand(false, true);
                }

                // 40 percent chance to start backing off when an attack begins.
                if (!backingOff && attackStarts != 0 && (this.world.random.nextInt() & 0x7fffffff) % 100 < 40) {
                    backingOff = true;
                }

                // When the attack ends, there is a 30 percent chance to resume the chase;
                // otherwise the enemy stands without turning.
                if (backingOff && attackEnds != 0) {
                    if ((this.world.random.nextInt() & 0x7fffffff) % 100 < 30) {
                        backingOff = false;
                        break;
                    }

                    setStand(false, false);
                }
                break;
            }
            case 4:
                // Throw a few projectiles at random intervals.
                if ((throwTimer += dt) >= throwDelay) {
                    // Smoke starts at the middle height of the hitbox.
                    Smoke smoke = new Smoke(this.world, sheet, posX, posY + (super.bottomOffset + super.topOffset >> 1));
                    smoke.reset();
                    int spread = (this.world.random.nextInt() & 0x7fffffff) % 60;
                    // The angle argument is 15 to 74 when the player is to the right, otherwise
                    // 105 to 164.
                    smoke.applyForce(9437184L, posX < ply.posX ? spread + 15 : spread + 105);
                    this.world.addedObjects.addElement(smoke);
                    if (++shotCount < shotLimit) {
                        throwTimer = 0L;
                        // (200 to 499 shifted by 16) divided by 1000 gives a gap between 13107 and
                        // 32702.
                        throwDelay = (200L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 300L << 16) / 1000L;
                        break;
                    }

                    // Resetting timer makes the next chase volley wait a full shotInterval.
                    timer = 0L;
                    setStand(false, true);
                }
                break;
            case 5: {
                // Hanging: move up and down within the travel range.
                time += dt;
                // Moves up at 2516582 and down at the faster 3145728.
                super.velY = super.verticalDir > 0L ? 2516582L : -3145728L;
                long dy = super.velY * dt >> 16;
                // The enemy keeps going while the move is free and has not passed originY plus or
                // minus travel on its moving side; otherwise it reverses.
                if (!moveY(dy, true) && (dy <= 0L || posY <= originY + travel * super.verticalDir)
                        && (dy >= 0L || posY >= originY + travel * super.verticalDir)) {
                    if (floatShotInterval > 0L && (timer += dt) >= floatShotInterval) {
                        timer = 0L;
                        setLinePause(true);
                    }
                    break;
                }

                // With throwing enabled, the enemy reverses without pausing; pauses then come only
                // from the shot clock.
                if (floatShotInterval > 0L) {
                    super.verticalDir = -super.verticalDir;
                    break;
                }

                super.verticalDir = -super.verticalDir;
                setLinePause(false);
                break;
            }
            case 6:
                // Pause 49152, then resume the line; with throwAtEnd it throws once at the end.
                if ((linePauseTimer += dt) >= 49152L) {
                    this.phase = 5;
                    if (this.throwAtEnd) {
                        Smoke smoke = new Smoke(this.world, sheet, posX, posY + (super.bottomOffset + super.topOffset >> 1));
                        smoke.reset();
                        int spread = (this.world.random.nextInt() & 0x7fffffff) % 60;
                        // The spread here is 0 to 59 or 120 to 179, wider than in the ground
                        // volley.
                        smoke.applyForce(9437184L, posX < ply.posX ? spread : spread + 120);
                        this.world.addedObjects.addElement(smoke);
                    }
                }
                break;
            case 7: {
                // Gravity for the knockback arc.
                super.velY -= 41943040L * dt >> 16;
                if (slideX(super.velX * dt >> 16)) {
                    super.velX = 0L;
                }

                long vdy = super.velY * dt >> 16;
                // A landing is a blocked move while falling.
                if (moveY(vdy, true) && vdy < 0L) {
                    if (bounce) {
                        super.velX >>= 1;
                        // The bounce halves horizontal speed and rebounds at half the fall speed,
                        // capped at 8388608; for example, -12000000 becomes 6000000.
                        super.velY = Math.min(8388608L, -super.velY >> 1);
                        bounce = false;
                        break;
                    }

                    super.velY = 0L;
                    super.velX = 0L;
                    if (health <= 0) {
                        time = 0L;
                        this.phase = 9;
                        break;
                    }

                    time = 0L;
                    this.phase = 8;
                    // The recovery pause lasts between 6553 and 26213.
                    this.pauseLimit = 6553L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 19661L;
                    break;
                }

                // Once the enemy falls below the bottom of the world, it is removed and no longer
                // tracked.
                if (posY + super.topOffset < 0L) {
                    scheduleRemoval();
                    this.world.clearTrackedEnemy(this);
                    return;
                }
                break;
            }
            case 8:
                if (time < pauseLimit) {
                    time += dt;
                    break;
                }

                // After recovering, the enemy faces the player and throws at once if the shot
                // clock is already due; otherwise it starts a fresh patrol from where it landed.
                facing = ply.posX < posX ? -1 : 1;
                if (shotInterval > 0L && timer >= shotInterval) {
                    setThrow(true);
                    break;
                }

                setPatrol(true);
                break;
            case 9:
                // Defeated: restart the animation timer at random.
                if ((time -= dt) < 0L) {
                    // The countdown restarts at 32768 to 98238; draw shows row 0 only when 6553 or
                    // less remains.
                    time = ((this.world.random.nextLong() & 0x7fffffffffffffffL) % 1000L + 500L << 16) / 1000L;
                }
                break;
            default:
                break;
        }

        // Only when blocked off the line is the enemy knocked away from the player without a
        // bounce, ending up facing the player.
        if (blocked && phase != 5 && phase != 6) {
            long away = ply.posX < posX ? 1 : -1;
            facing = -away;
            setKnockback(away, false);
        }

        // The box is taller while the enemy hangs on the line.
        if (phase != 5 && phase != 6) {
            setBox(-1468006L, 1468006L, 0L, 1572864L);
            return;
        }

        setBox(-1468006L, 1468006L, 0L, 2097152L);
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        // Bit 1 of the flags mirrors the sprite to match facing; bit 2 is added for the fallen
        // poses.
        int flip = facing < 0L ? 1 : 0;
        long hh = 0L;
        switch (phase) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Rows 2, 1, 0, changing every 4096 of time.
                row = 2 - (int) ((time >> 12) % 3L);
                break;
            case 5:
            case 6:
                // Line up to the anchor found in init.
                g.setColor(-9015696);
                GameWorld.drawLine(g, posX, posY, posX, anchorY, xlo, ylo);
                switch (phase) {
                    case 5:
                    case 6:
                        row = 3;
                        // The flip toggles every 32768 of time; time does not advance in a pause,
                        // so the pose holds.
                        flip |= (time >> 15 & 1L) == 1L ? 1 : 0;
                        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | flip);
                        return;
                    default:
                        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | flip);
                        return;
                }
            case 7:
                row = 0;
                if (health <= 0) {
                    flip |= 2;
                    // A defeated enemy in flight is drawn with bit 2 set, shifted by the box
                    // height.
                    hh = super.topOffset - super.bottomOffset;
                }
                break;
            case 8:
                row = 0;
                break;
            case 9:
                // Shows row 2 while the defeated countdown is above 6553, then row 0.
                row = time > 6553L ? 2 : 0;
                flip |= 2;
                hh = super.topOffset - super.bottomOffset;
                break;
            default:
                break;
        }

        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | flip);
    }
}
