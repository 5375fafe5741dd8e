package unnamed;

/** Enemy that patrols, sweeps in front of the player and lunges at it. */
public final class DartEnemy extends BaseMover {
    /**
     * Both tables are indexed by tier - 1; tier 0, which draws no overlay, uses the first entry.
     */
    private static final int[] damages = {5, 10, 15};
    private static final long[] reaches = {3061841L, 4068474L, 3061841L};
    private int tier = 0; // variant, indexes the attack tables; 0 draws no overlay
    private long windup = 0; // lunge windup, shifted by the leap level
    private long leapDelay = 0; // time in range before leaping
    private long patrolRange = 0; // patrol half-width around the origin
    private boolean fleeing = false; // dies only after the vanish delay
    private long sweepCharge = 0; // time the player has been charging
    private long sweepChargeLimit = 0; // charge time before luring
    private int phase = 0; // state
    private boolean wasAttacking = false; // player's last attack state
    private long behindTimer = 0; // time spent behind the player
    private boolean flipDirection = false; // reverse after the pause
    private boolean sweepAfter = false; // sweep after the pause
    private long leapTimer = 0; // time spent in leap range
    private long leapThreshold = 0; // time needed before leaping
    private long sweepDir = 0; // sweep direction (+1/-1)
    private long sweepTimer = 0; // direction change timer
    private long sweepInterval = 0; // time between direction changes
    private int leapLevel = 0; // leap level
    private long startPos = 0; // pre-leap X
    private long targetPos = 0; // post-leap X
    private long moveDuration = 0; // duration of the current leap phase
    private boolean lungeDone = false; // lunge hit or cancelled
    private boolean lureAvailable = false; // may react to the player's step
    private long lureCharge = 0; // charge time while waiting
    private long lureChargeLimit = 0; // charge time before leaping
    private long idleTimer = 0; // idle timeout

    public DartEnemy(GameWorld w, SpriteSheet sheet, long x, long y) {
        super(w, sheet, x, y);
    }

    /** Init this enemy; tier is the variant. */
    protected final void init(int health, int tier, long windup, long leapDelay, long patrolRange, boolean fleeing) {
        setLayerPosition(2, originX, originY);
        setBox(-1363148L, 1363148L, 0, 5242880);
        setFlags(true, false, true, true);
        contactDamage = 20;
        this.health = health;
        maxHealth = health;
        this.tier = tier;
        this.windup = windup;
        this.leapDelay = leapDelay;
        this.patrolRange = patrolRange;
        this.fleeing = fleeing;
        // The first lure needs 39321 to 117962 of charge time.
        sweepChargeLimit = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
        beginPatrol();
        wasAttacking = false;
    }

    // patrol (state 1)
    private void beginPatrol() {
        time = 0;
        setFlags(true, false, true, true);
        phase = 1;
    }

    // pause (state 2): turn=true turns around afterwards, sweep=true sweeps afterwards
    private void beginPause(boolean turn, boolean sweep) {
        time = 0;
        setFlags(true, false, true, true);
        phase = 2;
        this.flipDirection = turn;
        this.sweepAfter = sweep;
    }

    // sweep in front of the player (state 3): redirect=true picks a new direction and interval
    private void beginSweep(boolean redirect) {
        MotionController player = world.player;
        time = 0;
        setFlags(true, false, true, true);
        phase = 3;
        leapThreshold = leapDelay;
        if (redirect) {
            sweepDir = player.posX < posX ? -1 : 1;
            // Precedence gives ((500 + r % 1000) << 16) / 1000: 500 to 1499 thousandths of 65536,
            // e.g. 500 gives 32768.
            this.sweepInterval = (500L + (world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 1000L << 16) / 1000L;
        }
    }

    // leap at the player (state 4): a higher level means a shorter windup
    private void beginLeap(int level) {
        MotionController player = world.player;
        facing = player.posX < posX ? -1 : 1;
        time = 0;
        setFlags(true, true, true, true);
        phase = 4;
        this.leapLevel = level;
        startPos = posX;
        if (facing < 0) {
            // Aims just past the edge of the player's box on this side, 524288 clear of it.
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
        moveDuration = windup >> level;
    }

    // wait facing the player (state 7): armed=true reacts to the player's step
    private void beginLure(boolean armed) {
        time = 0;
        setFlags(true, false, true, false);
        phase = 7;
        lureAvailable = armed;
        lureCharge = 0;
        lureChargeLimit = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
        idleTimer = 0;
    }

    // disappear (state 9)
    private void beginVanish() {
        time = 0;
        collidable = false;
        phase = 9;
    }

    protected final void update(long dt) {
        MotionController player = world.player;
        boolean attacking = player.isAttacking();
        // Edge detection on the player's attack state. wasAttacking must be refreshed every frame,
        // before any state reads attackStarted or attackEnded.
        boolean attackStarted = attacking && !wasAttacking;
        boolean attackEnded = !attacking && wasAttacking;
        wasAttacking = attacking;
        if (facing == 0)
            facing = player.posX < posX ? -1 : 1;
        if (wasHit) {
            boolean stunned = false;
            // Only states 1, 2, 3 and 6 take damage. A hit during windup, lunge, lure, stun or
            // vanish is ignored.
            switch (this.phase) {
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
                sweepCharge += 9830L;
                facing = world.player.posX < posX ? -1 : 1;
                time = 0;
                setFlags(true, false, false, false);
                phase = 8;
                health -= hitDamage;
                if (health > 0) {
                    world.setTrackedEnemy(this);
                } else if (!fleeing) {
                    scheduleDeath();
                    world.onKilled(this, true);
                }
            }
        }
        switch (phase) {
            case 1: {
                /* patrol around the origin */
                time += dt;
                long speed = 2097152L * facing;
                long step = speed * dt >> 16;
                long maxX = originX + facing * patrolRange;
                // Clamps the step so it stops exactly on the patrol edge, which lets posX == maxX
                // below trigger the turn.
                if (step < 0 && posX + step < maxX) {
                    step = maxX - posX;
                } else if (step > 0 && posX + step > maxX) {
                    step = maxX - posX;
                }
                int edge = moveX(step);
                if (edge != 0 || posX == maxX) {
                    beginPause(true, false);
                } else if (player.isActive() && isNearTarget(-8388608L, -6291456L, 6291456L)
                        && (behindTimer += dt) >= 65536L) {
                    // behindTimer grows only while the player is active in this range, and it is
                    // cleared only here.
                    behindTimer = 0;
                    beginPause(false, true);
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
                if (sweepAfter) {
                    beginSweep(false);
                    return;
                }
                // At or past either patrol edge the direction points back inside, whatever
                // flipDirection says.
                if (this.posX <= this.originX - this.patrolRange) {
                    this.facing = 1;
                } else if (this.posX >= this.originX + this.patrolRange) {
                    this.facing = -1;
                } else if (this.flipDirection) {
                    this.facing = -this.facing;
                }
                beginPatrol();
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
                            leapTimer += dt >> 2;
                        } else {
                            leapTimer += dt;
                        }
                        if (leapTimer >= leapThreshold) {
                            leapTimer = 0;
                            this.leapThreshold = leapDelay;
                            beginLeap(((world.random.nextInt()) & 0x7FFFFFFF) % 3);
                        }
                    }
                    // Tested after the leap, so a lure started here overrides a leap begun this
                    // frame.
                    if (attackStarted && (world.random.nextInt() & 0x7FFFFFFF) % 100 < 35) {
                        beginLure(true);
                    } else if (player.isCharging()) {
                        sweepCharge += dt;
                        if (sweepCharge >= sweepChargeLimit) {
                            sweepCharge = 0;
                            this.sweepChargeLimit = 39321L + ((world.random.nextLong() & 0x7FFFFFFFFFFFFFFFL) % 78642L);
                            beginLure(false);
                        }
                    }
                } else {
                    // A dead player, or the player leaving range, ends the sweep with a
                    // turning pause.
                    beginPause(true, false);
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
                    this.phase = 5;
                    this.moveDuration = 32768L;
                    lungeDone = false;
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
                    if (lungeDone)
                        break;
                    // lungeDone latches, so once it is true no further checks run during this
                    // lunge.
                    int ti = Math.max(0, tier - 1);
                    long start;
                    long end;
                    if (facing < 0) {
                        start = -reaches[ti];
                        end = -1992294L;
                    } else {
                        start = 1992294L;
                        end = reaches[ti];
                    }
                    // Higher leap levels lower the damage; e.g. tier 2 at level 1 gives 10 >> 1 = 5.
                    int damage = damages[ti] >> leapLevel;
                    // The check box runs from 1992294 to the tier's reach in front,
                    // between 3250585 and 4320133 above posY.
                    lungeDone = world.hitPlayer(posX + start, posX + end, posY + 3250585L, posY + 4320133L, damage,
                            facing)
                            || !player.isActive();
                } else {
                    time = 0;
                    setFlags(true, false, true, true);
                    this.phase = 6;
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
                if (lureAvailable && attackEnded) {
                    if (((world.random.nextInt()) & 0x7FFFFFFF) % 100 < 25) {
                        beginLeap(1);
                    } else {
                        beginSweep(false);
                    }
                }
                if (player.isCharging()) {
                    lureCharge += dt;
                    // lureChargeLimit is rolled again, from 39321 to 117962, on each lure.
                    if (lureCharge >= lureChargeLimit)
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
        switch (phase) {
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
            GameWorld.drawSpriteTriple(g, this.sheet, this.posX, this.posY, x, y, fr + tier * 24, 0x48 | fl);
        }
    }
}
