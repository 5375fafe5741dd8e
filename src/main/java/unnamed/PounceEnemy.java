package unnamed;

/** Enemy that runs at the player, jumps and is knocked back by hits. */
public final class PounceEnemy extends BaseMover {
    private boolean hunting = false; // chase the player
    private long lungeDelay = 0; // time near the player before a recovering jump
    private long burstTimer = 0; // time spent in the wide range
    private long lungeTimer = 0; // time spent near the player
    private int phase = 0; // state
    private boolean jumpAfter = false; // jump after the pause
    private boolean canBounce = false; // bounce once on landing
    private long pauseDuration = 0; // pause after landing

    public PounceEnemy(GameWorld w, SpriteSheet sheet, long x, long y) {
        super(w, sheet, x, y);
    }

    /** Init this enemy. hunting=true if aggressive. */
    protected final void setup(int health, boolean hunting, long lungeDelay) {
        setLayerPosition(2, originX, originY);
        setBox(-1509949L, 1509949L, 0, 1971322L);
        contactDamage = 10;
        this.health = health;
        maxHealth = health;
        this.hunting = hunting;
        this.lungeDelay = lungeDelay;
        setFlags(hunting, false, hunting, true);
        phase = 0;
    }

    // start chasing player
    private final void beginApproach() {
        time = 0;
        phase = 1;
    }

    // pause; jump=true jumps afterwards
    private final void beginPause(boolean jump) {
        time = 0;
        phase = 2;
        jumpAfter = jump;
    }

    // jump: high=true picks a random steeper angle
    private final void beginJump(boolean high) {
        int angle;
        if (high) {
            // Masking the sign bit keeps the remainder non-negative, so a high jump uses an angle
            // from 30 to 59.
            angle = ((world.random.nextInt() & 0x7FFFFFFF) % 30) + 30;
        } else {
            angle = 30;
        }
        // Trig results are scaled by 65536, hence the >>16. In phase 3 velX is overwritten every
        // frame with 6291456 * facing, so only the velY set here shapes the arc.
        velX = 12582912L * facing * Trig.cos(angle) >> 16;
        velY = 16777216L * Trig.sin(angle) >> 16;
        phase = 3;
    }

    // knockback: dir=direction, bounce=true allows one bounce on landing
    private final void beginKnockback(long dir, boolean bounce) {
        velX = 6291456L * dir;
        velY = 9437184L;
        // A hit that empties health still flies and bounces; the final landing then picks phase 6.
        if (health <= 0)
            collidable = false;
        phase = 4;
        canBounce = bounce;
    }

    protected final void update(long dt) {
        MotionController player = world.player;
        if (facing == 0)
            facing = player.posX < posX ? -1 : 1;
        // Damage is applied before the phase switch, so the knockback started below already moves
        // the enemy this frame.
        if (wasHit) {
            health -= hitDamage;
            if (health > 0) {
                world.setTrackedEnemy(this);
            } else {
                scheduleDeath();
                world.onKilled(this, true);
            }
            // Faces where the hit came from while being pushed along hitSide.
            facing = -hitSide;
            beginKnockback(hitSide, true);
        }
        switch (phase) {
            case 0:
                facing = player.posX < posX ? -1 : 1;
                // jump at player when close
                if (hunting && isNearTarget(8388608L, -6291456L, 6291456L)) {
                    // nextInt() is negative about half the time, so the jump and the run are about
                    // equally likely.
                    if (world.random.nextInt() < 0) {
                        beginJump(true);
                    } else {
                        beginApproach();
                    }
                }
                break;
            case 1:
                /* running at player */
                time += dt;
                velX = 6291456L * facing;
                long step = velX * dt >> 16;
                int edge;
                // moveX returns bit flags. Bit 2 is tested before bit 1, so a flat jump wins when
                // both are set. Either jump also needs the player within the wide 209715200 range.
                if (((edge = moveX(step)) & 2) != 0
                        && isNearTarget(209715200L, -209715200L, 209715200L)) {
                    beginJump(false);
                } else if ((edge & 1) != 0 && isNearTarget(209715200L, -209715200L, 209715200L)) {
                    beginJump(true);
                } else if (edge != 0) {
                    beginPause(false);
                } else if (step < 0 && posX < player.posX - 8388608L) {
                    // Running more than 8388608 past the player ends the run with a pause, after
                    // which the enemy faces the player again.
                    beginPause(false);
                } else if (step > 0 && posX > player.posX + 8388608L) {
                    beginPause(false);
                } else if (isNearTarget(-209715200L, -209715200L, 209715200L) && (burstTimer += dt) >= 32768L) {
                    // Because of short-circuiting, burstTimer grows only while the range test
                    // holds. It needs 32768 of accumulated time, not 32768 in a row.
                    burstTimer = 0;
                    beginPause(false);
                } else if (isNearTarget(8388608L, -6291456L, 6291456L) && (lungeTimer += dt) >= lungeDelay) {
                    // lungeTimer is not cleared on leaving the range, only when the recovering
                    // jump starts, so time near the player adds up across runs.
                    beginPause(true);
                }
                break;
            case 2:
                /* short pause */
                time += dt;
                if (time >= 32768L) {
                    if (jumpAfter) {
                        lungeTimer = 0;
                        beginJump(true);
                    } else {
                        facing = player.posX < posX ? -1 : 1;
                        beginApproach();
                    }
                }
                break;
            case 3:
            case 4:
                /* airborne: jumping or knocked back */
                if (phase == 3)
                    velX = 6291456L * facing;
                if (slideX(velX * dt >> 16))
                    velX = 0;
                // Knockback falls at twice the jump gravity.
                velY -= (phase == 3 ? 20971520L : 41943040L) * dt >> 16;
                long vStep = velY * dt >> 16;
                // A landing counts only while moving down, so a ceiling hit keeps the body
                // airborne.
                if (moveY(vStep, true) && vStep < 0) {
                    // hit the floor
                    if (phase == 4) {
                        if (canBounce) {
                            // bounce: reverse vertical velocity, halve horizontal
                            velX >>= 1;
                            // Bounces up at half the landing speed, capped at 8388608; e.g. velY
                            // -20000000 gives 10000000, which is cut to 8388608.
                            velY = Math.min(8388608L, -velY >> 1);
                            canBounce = false;
                        } else {
                            velX = velY = 0;
                            if (health <= 0) {
                                // Phase 6 has no case in update, so a dead body stays put and
                                // draws frame 24.
                                phase = 6;
                            } else {
                                time = 0;
                                phase = 5;
                                // The pause lasts from 16384 to 32767.
                                pauseDuration = (16384L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 16384L));
                            }
                        }
                    } else {
                        beginPause(false);
                    }
                } else if (posY + bottomOffset < 0) {
                    // Falling below zero removes the enemy; the return skips the blocked check
                    // below.
                    scheduleRemoval();
                    world.clearTrackedEnemy(this);
                    return;
                }
                break;
            case 5:
                // pause before resuming
                if (time < pauseDuration) {
                    time += dt;
                } else {
                    facing = player.posX < posX ? -1 : 1;
                    beginApproach();
                }
                break;
        }
        // Runs after the switch, so it overrides any phase chosen this frame and knocks the enemy
        // away from the player without a bounce.
        if (blocked && hunting) {
            long d = player.posX < posX ? 1 : -1;
            facing = -d;
            beginKnockback(d, false);
        }
    }

    // start hunting and get knocked back against the facing direction
    protected final void onSignal(int arg1, int arg2, int arg3) {
        hunting = true;
        setFlags(true, false, true, true);
        beginKnockback(-facing, true);
    }

    protected final void draw(Painter g, int dw, int dh) {
        int fr = 0;
        int fl = facing < 0 ? 1 : 0;
        switch (this.phase) {
            case 0:
                fr = 0;
                break;
            case 1:
                // Five run frames per 39321 of time, three frames apart: 3, 6, 9, 12, 15.
                fr = 3 + (int) (time % 39321L * 5L / 39321L) * 3;
                break;
            case 2:
                fr = 0;
                break;
            case 3:
                if (this.velY > 2097152L) {
                    fr = 18;
                } else if (this.velY < -2097152L) {
                    fr = 21;
                } else {
                    fr = 9;
                }
                break;
            // With no health left this case falls through to the frame of phase 6.
            case 4:
                if (this.health > 0) {
                    fr = 18;
                    break;
                }
            case 6:
                fr = 24;
                break;
            case 5:
                fr = 0;
                break;
        }
        GameWorld.drawSpriteTriple(g, this.sheet, this.posX, this.posY, dw, dh, fr, 0x48 | fl);
    }
}
