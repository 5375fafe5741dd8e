package unnamed;

/** Enemy that patrols, sweeps in front of the player and lunges at it (kind 2). */
public final class DartEnemy extends BaseMover {
    /**
     * Both tables are indexed by tier - 1; tier 0, which draws no overlay, uses the first entry.
     */
    private static final int[] offsets = {5, 10, 15};
    private static final long[] sprintSpeeds = {3061841L, 4068474L, 3061841L};
    private int tier = 0; // variant, indexes the attack tables; 0 draws no overlay
    private long baseRange = 0; // lunge windup, shifted by the leap level
    private long leashRange = 0; // time in range before leaping
    private long orbitOffset = 0; // patrol half-width around the origin
    private boolean fleeing = false; // dies only after the vanish delay
    private long escapeCharge = 0; // time the player has been charging
    private long nextDartTime = 0; // charge time before luring
    private int state2 = 0; // state
    private boolean onGround = false; // player's last step state
    private long stepTimer = 0; // time spent behind the player
    private boolean flipDirection = false; // reverse after the pause
    private boolean canRetreat = false; // sweep after the pause
    private long walkTimer = 0; // time spent in leap range
    private long walkThreshold = 0; // time needed before leaping
    private long sweepDir = 0; // sweep direction (+1/-1)
    private long sweepTimer = 0; // direction change timer
    private long sweepInterval = 0; // time between direction changes
    private int shift = 0; // leap level
    private long startPos = 0; // pre-leap X
    private long targetPos = 0; // post-leap X
    private long moveDuration = 0; // duration of the current leap phase
    private boolean attacking = false; // lunge hit or cancelled
    private boolean lureAvailable = false; // may react to the player's step
    private long chaseTimer = 0; // charge time while waiting
    private long chaseLimit = 0; // charge time before leaping
    private long idleTimer = 0; // idle timeout

    public DartEnemy(GameWorld w, SpriteSheet sheet, long x, long y) {
        super(w, sheet, x, y);
    }

    /** Init this enemy. h=health, t=variant, range=windup, speed=leap delay, lure=patrol range. */
    protected final void launch(int h, int t, long range, long speed, long lure, boolean fleeing) {
        setLayerPosition(2, originX, originY);
        setBox(-1363148L, 1363148L, 0, 5242880);
        setFlags(true, false, true, true);
        contactDamage = 20;
        health = h;
        maxHealth = h;
        tier = t;
        baseRange = range;
        leashRange = speed;
        orbitOffset = lure;
        this.fleeing = fleeing;
        // The first lure needs 39321 to 117962 of charge time.
        nextDartTime = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
        beginCharge();
        onGround = false;
    }

    // patrol (state 1)
    private void beginCharge() {
        time = 0;
        setFlags(true, false, true, true);
        state2 = 1;
    }

    // pause (state 2): turn=true turns around afterwards, retreat=true sweeps afterwards
    private void beginSnap(boolean turn, boolean retreat) {
        time = 0;
        setFlags(true, false, true, true);
        state2 = 2;
        this.flipDirection = turn;
        this.canRetreat = retreat;
    }

    // sweep in front of the player (state 3): b=true picks a new direction and interval
    private void beginSweep(boolean b) {
        MotionController player = world.player;
        time = 0;
        setFlags(true, false, true, true);
        state2 = 3;
        walkThreshold = leashRange;
        if (b) {
            sweepDir = player.posX < posX ? -1 : 1;
            // Precedence gives ((500 + r % 1000) << 16) / 1000: 500 to 1499 thousandths of 65536,
            // e.g. 500 gives 32768.
            this.sweepInterval = (500L + (world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 1000L << 16) / 1000L;
        }
    }

    // leap at the player (state 4): higher shift means a shorter windup
    private void beginLeap(int shift) {
        MotionController player = world.player;
        facing = player.posX < posX ? -1 : 1;
        time = 0;
        setFlags(true, true, true, true);
        state2 = 4;
        this.shift = shift;
        startPos = posX;
        if (facing < 0) {
            // Aims just past the edge of the player's window on this side, 524288 clear of it.
            targetPos = player.posX + player.boxRight - leftOffset + 524288L;
        } else {
            targetPos = player.posX + player.boxLeft - rightOffset - 524288L;
        }
        // Limits the leap to at most 2097152 either way from the start.
        if (targetPos > posX + 2097152L) {
            targetPos = posX + 2097152L;
        } else if (targetPos < posX - 2097152L) {
            targetPos = posX - 2097152L;
        }
        // Leap levels 0, 1 and 2 give the full, half and quarter windup.
        moveDuration = baseRange >> shift;
    }

    // wait facing the player (state 7): armed=true reacts to the player's step
    private void beginLure(boolean armed) {
        time = 0;
        setFlags(true, false, true, false);
        state2 = 7;
        lureAvailable = armed;
        chaseTimer = 0;
        chaseLimit = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
        idleTimer = 0;
    }

    // disappear (state 9)
    private void beginVanish() {
        time = 0;
        collidable = false;
        state2 = 9;
    }

    protected final void update(long dt) {
        MotionController player = world.player;
        boolean grounded = player.isAttacking();
        // Edge detection on the player's attack state. onGround must be refreshed every frame,
        // before any state reads landed or airborne.
        boolean landed = grounded && !onGround;
        boolean airborne = !grounded && onGround;
        onGround = grounded;
        if (facing == 0)
            facing = player.posX < posX ? -1 : 1;
        if (wasHit) {
            boolean stunned = false;
            // Only states 1, 2, 3 and 6 take damage. A hit during windup, lunge, lure, stun or
            // vanish is ignored.
            switch (this.state2) {
                case 1:
                case 2:
                    stunned = true;
                    break;
                case 3:
                    stunned = true;
                    break;
                case 5:
                    stunned = false;
                    break;
                case 6:
                    stunned = true;
                    break;
            }
            if (stunned) {
                // Each hit moves the charge count 9830 closer to the next lure.
                escapeCharge += 9830L;
                facing = world.player.posX < posX ? -1 : 1;
                time = 0;
                setFlags(true, false, false, false);
                state2 = 8;
                health -= hitDamage;
                if (health > 0) {
                    world.setTrackedEnemy(this);
                } else if (!fleeing) {
                    scheduleDeath();
                    world.onKilled(this, true);
                }
            }
        }
        switch (state2) {
            case 1: {
                /* patrol around the origin */
                time += dt;
                long speed = 2097152L * facing;
                long step = speed * dt >> 16;
                long maxX = originX + facing * orbitOffset;
                // Clamps the step so it stops exactly on the patrol edge, which lets posX == maxX
                // below trigger the turn.
                if (step < 0 && posX + step < maxX) {
                    step = maxX - posX;
                } else if (step > 0 && posX + step > maxX) {
                    step = maxX - posX;
                }
                int blocked = moveX(step);
                if (blocked != 0 || posX == maxX) {
                    beginSnap(true, false);
                } else if (player.isActive() && isNearTarget(-8388608L, -6291456L, 6291456L)
                        && (stepTimer += dt) >= 65536L) {
                    // stepTimer grows only while the player is active in this range, and it is
                    // cleared only here.
                    stepTimer = 0;
                    beginSnap(false, true);
                } else if (player.isActive() && isNearTarget(8388608L, -6291456L, 6291456L)) {
                    beginSweep(true);
                }
                break;
            }
            case 2: {
                /* pause, then turn and patrol */
                if (time < 32768L) {
                    time += dt;
                    // Capped at 32768 so the pause ends on the next frame.
                    if (time > 32768L)
                        time = 32768L;
                    break;
                }
                if (canRetreat) {
                    beginSweep(false);
                    return;
                }
                // At or past either patrol edge the direction points back inside, whatever
                // flipDirection says.
                if (this.posX <= this.originX - this.orbitOffset) {
                    this.facing = 1;
                } else if (this.posX >= this.originX + this.orbitOffset) {
                    this.facing = -1;
                } else if (this.flipDirection) {
                    this.facing = -this.facing;
                }
                beginCharge();
                break;
            }
            case 3: {
                /* sweeping in front of the player */
                facing = player.posX < posX ? -1 : 1;
                if (player.isAlive()
                        && isNearTarget(10485760L, -6291456L, 6291456L)) {
                    long sweepMin;
                    long sweepMax;
                    if (facing < 0) {
                        // The sweep strip is 3145728 wide on the enemy's side of the player, with
                        // its near edge 524288 clear of the player's box.
                        sweepMin = player.posX + player.boxRight - leftOffset + 524288L;
                        sweepMax = sweepMin + 3145728L;
                    } else {
                        sweepMax = player.posX + player.boxLeft - rightOffset - 524288L;
                        sweepMin = sweepMax - 3145728L;
                    }
                    boolean reverse = false;
                    if (posX <= sweepMin) {
                        sweepDir = 1;
                        reverse = true;
                    } else if (posX >= sweepMax) {
                        sweepDir = -1;
                        reverse = true;
                    } else {
                        sweepTimer += dt;
                        if (sweepTimer >= sweepInterval) {
                            sweepDir = -sweepDir;
                            reverse = true;
                        }
                    }
                    if (reverse) {
                        sweepTimer = 0;
                        sweepInterval = (500L + (world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 1000L << 16) / 1000L;
                    }
                    long moveSpeed = sweepDir * 2097152L;
                    // Sweeping runs at 1.5 times normal time. time advances only while
                    // moving, so the walk animation holds still when stopped.
                    long moveDt = 150 * dt / 100;
                    long mx = moveSpeed * moveDt >> 16;
                    // Both branches stop the move on sweepMin when crossing it from either side.
                    // sweepMax is kept only by turning around.
                    if (mx < 0 && sweepMin < posX && posX + mx < sweepMin) {
                        mx = sweepMin - posX;
                    } else if (mx > 0 && sweepMin > posX && posX + mx > sweepMin) {
                        mx = sweepMin - posX;
                    }
                    if (mx != 0) {
                        time += moveDt;
                        moveX(mx);
                    }
                    if (isNearTarget(6291456L, -6291456L, 6291456L)) {
                        if (player.isSlipping()) {
                            // While the player slips, leap time builds at a quarter of the rate.
                            walkTimer += dt >> 2;
                        } else {
                            walkTimer += dt;
                        }
                        if (walkTimer >= walkThreshold) {
                            walkTimer = 0;
                            this.walkThreshold = leashRange;
                            beginLeap(((world.random.nextInt()) & 0x7FFFFFFF) % 3);
                        }
                    }
                    // Tested after the leap, so a lure started here overrides a leap begun this
                    // frame.
                    if (landed && (world.random.nextInt() & 0x7FFFFFFF) % 100 < 35) {
                        beginLure(true);
                    } else if (player.isCharging()) {
                        escapeCharge += dt;
                        if (escapeCharge >= nextDartTime) {
                            escapeCharge = 0;
                            this.nextDartTime = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
                            beginLure(false);
                        }
                    }
                } else {
                    // A dead player, or the player leaving range, ends the sweep with a
                    // turning pause.
                    beginSnap(true, false);
                    return;
                }
                break;
            }
            case 4:
                /* windup before the lunge */
                time += dt;
                // Windup is over; the lunge itself always lasts 32768.
                if (time > moveDuration) {
                    time = 0;
                    setFlags(true, true, true, true);
                    this.state2 = 5;
                    this.moveDuration = 32768L;
                    attacking = false;
                }
                break;
            case 5: {
                /* lunge: ease toward the target and try to hit */
                if (time < moveDuration) {
                    time += dt;
                    if (time > moveDuration)
                        time = moveDuration;
                    long remaining = moveDuration - time;
                    // Quadratic ease-out: target + (start - target) * (remaining / duration)^2.
                    // Halfway through, 3/4 of the distance is covered.
                    long newX = targetPos + (startPos - targetPos) * remaining / moveDuration * remaining / moveDuration;
                    // When blocked, start and target both become the current X, which holds the
                    // enemy in place for the rest of the lunge.
                    if (moveX(newX - posX) != 0) {
                        startPos = posX;
                        targetPos = posX;
                    }
                    if (attacking)
                        break;
                    // attacking latches, so once it is true no further checks run during this
                    // lunge.
                    int ti = Math.max(0, tier - 1);
                    long start;
                    long end;
                    if (facing < 0) {
                        start = -sprintSpeeds[ti];
                        end = -1992294L;
                    } else {
                        start = 1992294L;
                        end = sprintSpeeds[ti];
                    }
                    // Higher leap levels shorten the check distance; e.g. tier 2 at level 1 gives
                    // 10 >> 1 = 5.
                    int dist = offsets[ti] >> shift;
                    // The check box runs from 1992294 to the tier's sprintSpeeds value in front,
                    // between 3250585 and 4320133 above posY.
                    attacking = world.hitPlayer(posX + start, posX + end, posY + 3250585L, posY + 4320133L, dist,
                            facing)
                            || !player.isActive();
                } else {
                    time = 0;
                    setFlags(true, false, true, true);
                    this.state2 = 6;
                    this.moveDuration = 32768L;
                }
                break;
            }
            case 6:
                /* recover after the lunge */
                if ((time += dt) > moveDuration) {
                    beginSweep(false);
                    return;
                }
                break;
            case 7:
                /* wait facing the player */
                facing = player.posX < posX ? -1 : 1;
                time += dt;
                // The checks below still run this frame and can override the choice made here.
                if (lureAvailable && airborne) {
                    if (((world.random.nextInt()) & 0x7FFFFFFF) % 100 < 25) {
                        beginLeap(1);
                    } else {
                        beginSweep(false);
                    }
                }
                if (player.isCharging()) {
                    chaseTimer += dt;
                    // chaseLimit is rolled again, from 39321 to 117962, on each lure.
                    if (chaseTimer >= chaseLimit)
                        beginLeap(1);
                } else {
                    idleTimer += dt;
                    if (idleTimer >= 32768L)
                        beginSweep(false);
                }
                break;
            case 8:
                // The stun lasts 42598.
                if ((time += dt) > 42598L) {
                    if (health > 0) {
                        beginSweep(false);
                    } else {
                        beginVanish();
                    }
                }
                break;
            case 9:
                // Only a fleeing enemy finishes the vanish: after 65536 it schedules its death,
                // and the cap on time keeps that from happening twice. A non-fleeing enemy
                // stays in state 9.
                if (fleeing && time < 65536L) {
                    if ((time += dt) >= 65536L) {
                        time = 65536L;
                        scheduleDeath();
                        world.onKilled(this, false);
                    }
                }
                break;
        }
    }

    // place on tile (px, py) facing dir, in the vanished state
    protected final void onSignal(int px, int py, int dir) {
        // Tile coordinates use 2097152 per tile, and X is centred by half a tile.
        posX = px * 2097152L + 1048576L;
        posY = py * 2097152L;
        facing = dir;
        beginVanish();
    }

    protected final void draw(Painter g, int x, int y) {
        int fr = 0;
        int fl = facing < 0 ? 1 : 0;
        switch (state2) {
            case 1:
                // The index runs 0 to 3 over each 65536 of time, so WALK_CYCLE needs at
                // least four entries. Each step is three frames.
                fr = 0 + GameWorld.WALK_CYCLE[(int) ((time % 65536L << 2) / 65536L)] * 3;
                break;
            case 2:
                fr = 0;
                break;
            case 3:
                fr = 0 + GameWorld.WALK_CYCLE[(int) ((time % 65536L << 2) / 65536L)] * 3;
                break;
            case 4:
                fr = 9;
                break;
            case 5:
                fr = 12;
                break;
            case 6:
                fr = 0;
                break;
            case 7:
                fr = 15;
                break;
            case 8:
                fr = 18;
                break;
            case 9:
                fr = 21;
                break;
        }
        GameWorld.drawSpriteTriple(g, this.sheet, this.posX, this.posY, x, y, fr, 0x48 | fl);
        if (tier > 0) {
            // The overlay uses the same frame, moved tier * 24 further into the sheet.
            int baseFrame = fr + tier * 24;
            GameWorld.drawSpriteTriple(g, this.sheet, this.posX, this.posY, x, y, baseFrame, 0x48 | fl);
        }
    }
}
