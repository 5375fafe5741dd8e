package unnamed;

/**
 * Enemy that either patrols left and right on the ground, chasing the player when close, or hangs on a line and
 * moves up and down. Both forms throw smoke projectiles at intervals. A hit knocks it back; at zero hit points it
 * falls over and stays down.
 */
public final class PatrolEnemy extends BaseMover {
    private long range = 0L;
    private long shotInterval = 0L;
    private long travel = 0L;
    private long floatShotInterval = 0L;
    private long timer = 0L;
    private int state4 = 0;
    private long targetX = 0L;
    private long flightTimer = 0L;
    private long flightLen = 0L;
    private boolean mirrored = false;
    private boolean faceTurn = false;
    private boolean busy = false;
    private long idleTimer = 0L;
    private long idleDelay = 0L;
    private int shotCount = 0;
    private int shotLimit = 0;
    private long scanPos = 0L;
    private long landTimer = 0L;
    private boolean plunging = false;
    private boolean bouncedOnce = false;
    private long pauseLimit = 0L;
    private boolean wasGrounded = false;

    public PatrolEnemy(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    /**
     * restAnim is the hit points. A non-zero travel selects the hanging form; zero intervals
     * disable throwing.
     */
    protected final void init(int restAnim, long range, long shotInterval, long travel, long floatShotInterval) {
        setLayerPosition(2, originX, originY);
        setBox(-1468006L, 1468006L, 0L, 1572864L);
        setFlags(true, false, true, true);
        contactDamage = 10;
        this.health = restAnim;
        maxHealth = restAnim;
        this.range = range;
        this.shotInterval = shotInterval;
        this.travel = travel;
        this.floatShotInterval = floatShotInterval;
        if (travel != 0L) {
            // Hanging form: scan upward for the tile the line is anchored to.
            super.verticalDir = this.world.random.nextInt() < 0 ? -1 : 1;
            scanPos = posY;
            int f = 0;
            // Scan in steps of 2097152 (32 in 16.16) until flag bit 1 or 2 is set or the world
            // height is reached.
            while (scanPos < this.world.worldHeight && (f = this.world.getFlags(posX, scanPos) & 3) == 0) {
                scanPos += 2097152L;
            }

            // Snap to the step boundary; flag bit 2 anchors half a step higher.
            scanPos -= scanPos % 2097152L;
            if ((f & 2) != 0) {
                scanPos += 1048576L;
            }

            state4 = 5;
            return;
        }

        facing = this.world.random.nextInt() < 0 ? -1 : 1;
        setPatrol(true);
    }

    private final void setPatrol(boolean freshRoute) {
        if (freshRoute) {
            originX = posX;
            originY = posY;
            time = 0L;
        }

        state4 = 1;
        // The target is range from the origin in the facing direction, so kept origins make turns
        // alternate around one point.
        targetX = originX + range * facing;
    }

    /**
     * Stand for a random time, then turn or face back toward the patrol origin.
     */
    private final void setWindUp(boolean flip, boolean busy) {
        state4 = 2;
        flightTimer = 0L;
        // Stand 29491 plus 0 to 26213.
        flightLen = 29491L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 26214L;
        this.mirrored = flip;
        faceTurn = busy;
    }

    private final void setIdle(boolean burst) {
        time = 0L;
        state4 = 4;
        idleTimer = 0L;
        idleDelay = burst ? 0L : 22937L;
        shotCount = 0;
        // One to three projectiles per burst.
        shotLimit = (this.world.random.nextInt() & 0x7fffffff) % 3 + 1;
    }

    /**
     * Short pause on the line, optionally throwing a projectile at its end.
     */
    private final void setLanding(boolean resume) {
        state4 = 6;
        landTimer = 0L;
        landTimer = 0L;
        this.plunging = resume;
    }

    /**
     * Knocked back into the air.
     */
    private final void setDive(long horizontal, boolean retained) {
        super.velX = horizontal * 3L * 2097152L;
        super.velY = 10485760L;
        if (health <= 0) {
            collidable = false;
        }

        time = 0L;
        state4 = 7;
        this.bouncedOnce = retained;
    }

    protected final void update(long dt) {
        // Every hit, fatal or not, ends in setDive with one bounce, which also takes a hanging
        // enemy off its line.
        if (wasHit) {
            facing = -super.hitSide;
            if ((health -= this.hitDamage) > 0) {
                this.world.setTrackedEnemy(this);
            } else {
                scheduleDeath();
                this.world.onKilled(this, true);
            }

            setDive(super.hitSide, true);
        }

        MotionController ply = this.world.player;
        boolean cur;
        // newcd and endcd mark the updates where the player's step starts or stops.
        int newcd = (cur = ply.isAttacking()) && !wasGrounded ? 1 : 0;
        int endcd = !cur && wasGrounded ? 1 : 0;
        wasGrounded = cur;
        switch (state4) {
            case 1: {
                // Walk toward the patrol target without overshooting it; chase the player when close.
                time += dt;
                super.velX = 4194304L * facing;
                long delta = super.velX * dt >> 16;
                // Clamp so the step ends exactly on targetX: at posX 100, target 98 and delta -5
                // the step becomes -2.
                if (delta < 0L && posX + delta < targetX) {
                    delta = targetX - posX;
                }

                if (delta > 0L && posX + delta > targetX) {
                    delta = targetX - posX;
                }

                if (moveX(delta) != 0 || posX == targetX) {
                    setWindUp(true, false);
                    break;
                }

                if (ply.isActive() && isNearTarget(8388608L, -4194304L, 6291456L)) {
                    this.state4 = 3;
                    this.busy = false;
                }
                break;
            }
            case 2:
                if ((flightTimer += dt) >= flightLen) {
                    if (this.mirrored) {
                        facing = -facing;
                    }

                    if (faceTurn) {
                        // faceTurn overrides the flip and faces the patrol origin.
                        facing = posX < originX ? 1 : -1;
                    }

                    setPatrol(false);
                }
                break;
            case 3: {
                // Chase: run faster, sometimes backing off while the player is stepping.
                long fastDt = dt * 6L / 4L;
                time += fastDt;
                // busy reverses the run, backing away from the player.
                super.velX = (busy ? -1 : 1) * facing * 4194304L;
                if (moveX(super.velX * fastDt >> 16) != 0) {
                    setWindUp(true, false);
                } else if (ply.isActive() && isNearTarget(8388608L, -4194304L, 6291456L)) {
                    // timer only grows while the player stays in range; it keeps its value across
                    // chases until a finished burst clears it.
                    if (shotInterval > 0L && (timer += dt) >= shotInterval) {
                        setIdle(false);
                    }
                } else {
                    setWindUp(false, true);
                }

                if (!busy && newcd != 0 && (this.world.random.nextInt() & 0x7fffffff) % 100 < 40) {
                    busy = true;
                }

                // When the step ends, 30% resume chasing; otherwise stand.
                if (busy && endcd != 0) {
                    if ((this.world.random.nextInt() & 0x7fffffff) % 100 < 30) {
                        busy = false;
                        break;
                    }

                    setWindUp(false, false);
                }
                break;
            }
            case 4:
                // Throw a few projectiles at random intervals.
                if ((idleTimer += dt) >= idleDelay) {
                    Smoke smoke = new Smoke(this.world, sheet, posX, posY + (super.bottomOffset + super.topOffset >> 1));
                    smoke.reset();
                    int spread = (this.world.random.nextInt() & 0x7fffffff) % 60;
                    smoke.applyForce(9437184L, posX < ply.posX ? spread + 15 : spread + 105);
                    this.world.addedObjects.addElement(smoke);
                    if (++shotCount < shotLimit) {
                        idleTimer = 0L;
                        // Next throw after 200 to 499 thousandths scaled to 16.16; 500 would give
                        // 32768.
                        idleDelay = (200L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 300L << 16) / 1000L;
                        break;
                    }

                    timer = 0L;
                    setWindUp(false, true);
                }
                break;
            case 5: {
                // Hanging: move up and down within the travel range.
                time += dt;
                super.velY = super.verticalDir > 0L ? 2516582L : -3145728L;
                long dy = super.velY * dt >> 16;
                // Keep moving while unblocked and short of the end for this direction, originY
                // plus or minus travel.
                if (!moveY(dy, true) && (dy <= 0L || posY <= originY + travel * super.verticalDir)
                        && (dy >= 0L || posY >= originY + travel * super.verticalDir)) {
                    if (floatShotInterval > 0L && (timer += dt) >= floatShotInterval) {
                        timer = 0L;
                        setLanding(true);
                    }
                    break;
                }

                // With a shot interval it turns at the ends without stopping; without one it
                // pauses at each end and throws nothing.
                if (floatShotInterval > 0L) {
                    super.verticalDir = -super.verticalDir;
                    break;
                }

                super.verticalDir = -super.verticalDir;
                setLanding(false);
                break;
            }
            case 6:
                // Pause 49152, then resume the line; a plunging pause throws once at its end.
                if ((landTimer += dt) >= 49152L) {
                    this.state4 = 5;
                    if (this.plunging) {
                        Smoke smoke = new Smoke(this.world, sheet, posX, posY + (super.bottomOffset + super.topOffset >> 1));
                        smoke.reset();
                        int spread = (this.world.random.nextInt() & 0x7fffffff) % 60;
                        smoke.applyForce(9437184L, posX < ply.posX ? spread : spread + 120);
                        this.world.addedObjects.addElement(smoke);
                    }
                }
                break;
            case 7: {
                super.velY -= 41943040L * dt >> 16;
                if (slideX(super.velX * dt >> 16)) {
                    super.velX = 0L;
                }

                long vdy = super.velY * dt >> 16;
                if (moveY(vdy, true) && vdy < 0L) {
                    if (bouncedOnce) {
                        super.velX >>= 1;
                        // First landing bounces once: half horizontal speed and half the fall
                        // speed upward, capped at 8388608.
                        super.velY = Math.min(8388608L, -super.velY >> 1);
                        bouncedOnce = false;
                        break;
                    }

                    super.velY = 0L;
                    super.velX = 0L;
                    if (health <= 0) {
                        time = 0L;
                        this.state4 = 9;
                        break;
                    }

                    time = 0L;
                    this.state4 = 8;
                    // Pause 6553 plus 0 to 19660 before getting up.
                    this.pauseLimit = 6553L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 19661L;
                    break;
                }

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

                facing = ply.position < posX ? -1 : 1;
                // A shot timer that filled before the knockback throws at once, with no initial
                // delay.
                if (shotInterval > 0L && timer >= shotInterval) {
                    setIdle(true);
                    break;
                }

                setPatrol(true);
                break;
            case 9:
                // Defeated: restart the animation timer at random.
                if ((time -= dt) < 0L) {
                    // Reload 500 to 1499 thousandths in 16.16. Drawing shows row 2 except in the
                    // last 6553 of each cycle.
                    time = ((this.world.random.nextLong() & 0x7fffffffffffffffL) % 1000L + 500L << 16) / 1000L;
                }
                break;
            default:
                break;
        }

        // Contact knocks it back unless it hangs on the line.
        if (blocked && state4 != 5 && state4 != 6) {
            long away = ply.position < posX ? 1 : -1;
            facing = -away;
            setDive(away, false);
        }

        // The hanging form uses the taller box, 2097152 high instead of 1572864.
        if (state4 != 5 && state4 != 6) {
            setBox(-1468006L, 1468006L, 0L, 1572864L);
            return;
        }

        setBox(-1468006L, 1468006L, 0L, 2097152L);
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        int yflip = facing < 0L ? 1 : 0;
        long hh = 0L;
        switch (state4) {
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
                GameWorld.drawLine(g, posX, posY, posX, scanPos, xlo, ylo);
                switch (state4) {
                    case 5:
                    case 6:
                        row = 3;
                        // The flip toggles every 32768 of time; time does not advance in a pause,
                        // so the pose holds.
                        yflip |= (time >> 15 & 1L) == 1L ? 1 : 0;
                        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | yflip);
                        return;
                    default:
                        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | yflip);
                        return;
                }
            case 7:
                row = 0;
                if (health <= 0) {
                    yflip |= 2;
                    hh = super.topOffset - super.bottomOffset;
                }
                break;
            case 8:
                row = 0;
                break;
            case 9:
                row = time > 6553L ? 2 : 0;
                yflip |= 2;
                hh = super.topOffset - super.bottomOffset;
                break;
            default:
                break;
        }

        GameWorld.drawSprite(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | yflip);
    }
}
