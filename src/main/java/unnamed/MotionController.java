package unnamed;

/**
 * Movement state machine for the player figure. Positions, offsets, speeds and timers are
 * 16.16 fixed-point values; one tile is 2097152 units (32 << 16).
 */
public final class MotionController {
    private GameWorld world;
    private SpriteSheet sheet = null;
    private int power = 0;

    /**
     * posX is the horizontal coordinate and posY the height of the feet. The body box spans
     * posX ± 419430 (6.4 units) and boxBottom to boxTop above posY.
     */
    protected long posX = 0;
    protected long posY = 0;
    protected long boxLeft = 0;
    protected long boxRight = 0;
    protected long boxBottom = 0;
    protected long boxTop = 0;

    protected long direction = 1;
    protected long turnPose = -1;
    private long phaseAccum = 0;
    private boolean sprinting = false;
    private long sprintDir = 0;
    private long sprintElapsed = 0;
    /**
     * Input bits: 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x10 A, 0x20 B, 0x40 C. Holds the
     * previous mask so that new presses can be found.
     */
    private int inputMask = 0;
    private boolean jumpQueued = false;
    private boolean chargeQueued = false;

    /**
     * Filled by chooseAttack with indices 0..4 of the attack kinds that can be used; only the first
     * count entries are valid.
     */
    private final int[] candidateIds = new int[5];
    private int fallbackIndex = 0;

    private boolean attacking = false;
    private int chargePercent = 0;
    private int attackKind = 0;
    private int attackPhase = 0;
    private long phaseElapsed = 0;

    private boolean chargeActive = false;
    private long chargeTime = 0;

    private int mode = 0;
    private long pendingOffset = 0;
    private boolean readyStance = false;
    private boolean holdActive = false;
    private boolean holdReleased = false;
    private long holdTime = 0;
    private boolean turnPending = false;
    private long turnTime = 0;
    private boolean walking = false;
    private int phaseOffset = 0;
    protected PhysicsBody lockedNode = null;

    private long takeoffY = 0;
    private long launchVel = 0;
    private long curVel = 0;
    private boolean canBoost = false;
    private boolean boosted = false;
    private boolean decelerating = false;
    private long decelTime = 0;

    private int climbDir = 0;
    private long climbTime = 0;

    private long swimVelX = 0;
    private long swimVelY = 0;
    private boolean strokeActive = false;
    private long strokeStartY = 0;
    private long strokeTimer = 0;
    private long airTime = 0;
    private long bobTime = 0;
    private long oxygen = 0;
    private long effectTimer = 0;
    private long effectInterval = 0;
    private boolean usingOxygen = false;

    private boolean blockedLeft = false;
    private boolean blockedRight = false;
    private boolean stopRequested = false;
    private boolean knockback = false;
    private long knockTimer = 0;
    private boolean dead = false;

    private boolean newUp = false;
    private boolean newDown = false;
    private boolean newLeft = false;
    private boolean newRight = false;
    private boolean newA = false;
    private boolean newB = false;
    private boolean newC = false;
    private boolean heldUp = false;
    private boolean heldDown = false;
    private boolean heldLeft = false;
    private boolean heldRight = false;
    private boolean heldA = false;
    private boolean heldB = false;

    private static final long[] partOffsetsX0 = {-1114112L, 1572864L, 1703936L, 1507328L, 1048576L, 589824L, 851968L, 1835008L, 1507328L, 2031616L};

    private static final long[] partOffsetsY0 = {4718592L, 4259840L, 3735552L, 3211264L, 2686976L, 2162688L, 1638400L, 1048576L, 4718592L, 4718592L};

    private static final long[] partWidths0 = {2621440L, 1638400L, 1769472L, 2097152L, 2555904L, 2949120L, 2621440L, 1441792L, 524288L, 786432L};

    private static final long[] partHeights0 = {917504L, 458752L, 524288L, 524288L, 524288L, 524288L, 524288L, 589824L, 786432L, 524288L};

    private static final long[] partOffsetsX1 = {-524288L, 1179648L, -1179648L, -1835008L, -2490368L, -3145728L, -3670016L, -4194304L};

    private static final long[] partOffsetsY1 = {5308416L, 3276800L, 4980736L, 4325376L, 3473408L, 3538944L, 3801088L, 4063232L};

    private static final long[] partWidths1 = {1703936L, 983040L, 655360L, 655360L, 655360L, 655360L, 524288L, 524288L};

    private static final long[] partHeights1 = {1441792L, 3276800L, 1638400L, 2097152L, 2686976L, 2228224L, 1572864L, 851968L};

    private static final long[] partOffsetsX2 = {-1703936L};

    private static final long[] partOffsetsY2 = {1835008L};

    private static final long[] partWidths2 = {6553600L};

    private static final long[] partHeights2 = {1179648L};

    private static final long[] partOffsetsX3 = {3670016L, 3145728L, 2621440L, 2097152L, 1572864L, 1048576L, 524288L, 0L, -720896L};

    private static final long[] partOffsetsY3 = {655360L, 589824L, 655360L, 786432L, 851968L, 983040L, 1114112L, 1310720L, 1507328L};

    private static final long[] partWidths3 = {524288L, 524288L, 524288L, 524288L, 524288L, 524288L, 524288L, 524288L, 720896L};

    private static final long[] partHeights3 = {1048576L, 1376256L, 1507328L, 1507328L, 1572864L, 1572864L, 1507328L, 720896L, 655360L};

    private static final long[] partOffsetsX4 = {3014656L, 2490368L, 1966080L, 1441792L, 786432L, 262144L, -262144L, -1179648L};

    private static final long[] partOffsetsY4 = {4521984L, 3997696L, 3604480L, 3276800L, 2818048L, 2621440L, 2424832L, 2359296L};

    private static final long[] partWidths4 = {524288L, 524288L, 524288L, 524288L, 655360L, 524288L, 524288L, 917504L};

    private static final long[] partHeights4 = {1048576L, 1507328L, 1703936L, 1769472L, 1900544L, 786432L, 720896L, 524288L};

    private static final long[] areaOffsetsX = {-1114112L, -4194304L, -1703936L, -720896L, -1179648L};

    private static final long[] areaOffsetsY = {1048576L, 3276800L, 1835008L, 589824L, 2359296L};

    private static final long[] areaWidths = {4718592L, 6356992L, 6553600L, 4915200L, 4718592L};

    private static final long[] areaHeights = {4587520L, 3473408L, 1179648L, 2031616L, 3211264L};

    private static final int[] partCounts = {10, 8, 1, 9, 8};

    /**
     * Entry i of each area table, part table and partCounts describes attack kind i. Every
     * chooseAttack and tickAttack call passes all of them for the same index.
     */
    private static final long[][] partOffsetsX = {partOffsetsX0, partOffsetsX1, partOffsetsX2, partOffsetsX3, partOffsetsX4};
    private static final long[][] partOffsetsY = {partOffsetsY0, partOffsetsY1, partOffsetsY2, partOffsetsY3, partOffsetsY4};
    private static final long[][] partWidths = {partWidths0, partWidths1, partWidths2, partWidths3, partWidths4};
    private static final long[][] partHeights = {partHeights0, partHeights1, partHeights2, partHeights3, partHeights4};

    /**
     * Attack phase lengths: 9830 and 13107 are about 0.15 and 0.2, so a whole attack lasts about
     * 0.5. phaseIndex and phaseFlag use the same phase index for drawing.
     */
    private static final long[] timerLimits = {9830, 9830, 13107};
    private static final int[] phaseIndex = {0, 1, 1};
    private static final boolean[] phaseFlag = {false, true, false};

    protected MotionController(GameWorld world) {
        this.world = world;
        sheet = SpriteSheet.load("gxs.i", "gxs.o");
    }

    protected final void setPower(int power) {
        this.power = power;
        reset();
    }

    protected final void reset() {
        resetSpeedState();
        enterMode(true, null, false);
        updateBox();
        stopRequested = false;
        knockback = false;
        dead = false;
    }

    /**
     * Cases 0 and 1 set the facing and clear the turn pose. Cases 2 and 3 only set turnPose,
     * which draw shows as a turn pose.
     */
    protected final void setFacing(int dir) {
        switch (dir) {
            case 0:
                direction = -1;
                turnPose = 0;
                break;
            case 1:
                direction = 1;
                turnPose = 0;
                break;
            case 2:
                turnPose = 1;
                break;
            case 3:
                turnPose = -1;
                break;
        }
        if (mode == 1) walking = false;
    }

    protected final void setBlocked(boolean blockedLeft, boolean blockedRight) {
        this.blockedLeft = blockedLeft;
        this.blockedRight = blockedRight;
    }

    /**
     * dir 0 gives no sideways impulse. Otherwise the figure is pushed 3 tiles per unit of time
     * against dir and launched upward at 10485760 (160), unless it is in water. power never drops
     * below 0.
     */
    protected final void hurt(long dir, int damage) {
        switch (mode) {
            case 1: commitPosition(); break;
        }

        long impulse = 0;
        if (dir != 0) {
            direction = dir;
            // Example: dir 1 gives -3 * 2097152 = -6291456.
            impulse = -dir * 3 * 2097152;
        }

        resetSpeedState();
        if (mode == 4) { swimVelX = impulse; } else { enterFlight(impulse, 10485760); }

        power -= damage;
        if (power < 0) power = 0;
        knockback = true;
        knockTimer = 0;
    }

    protected final void addPower(int amount) {
        power += amount;
        if (power > 100) power = 100;
    }

    protected final void requestStop() { stopRequested = true; }

    protected final void updateInput(int mask) {
        // While knocked back or dead, all input is dropped and latches cleared, so no queued
        // press can fire afterwards.
        if (knockback || dead) {
            clearInput();
            return;
        }

        // Bits set now but not in the previous mask, meaning presses that began since the last
        // call.
        int pressed = mask & ~inputMask;
        inputMask = mask;
        // Opposite directions cancel: up counts as held only when down is not, and likewise
        // left/right. A counts as held only when down is not also held.
        heldUp = (mask & 0x3) == 0x1;
        heldDown = (mask & 0x3) == 0x2;
        heldLeft = (mask & 0xC) == 0x4;
        heldRight = (mask & 0xC) == 0x8;
        heldA = (mask & 0x12) == 0x10;
        heldB = (mask & 0x20) != 0;

        newUp = heldUp && (pressed & 0x01) != 0;
        newDown = heldDown && (pressed & 0x02) != 0;
        newLeft = heldLeft && (pressed & 0x04) != 0;
        newRight = heldRight && (pressed & 0x08) != 0;
        newA = heldA && (pressed & 0x10) != 0;
        newB = heldB && (pressed & 0x20) != 0;
        newC = (pressed & 0x40) != 0;

        // A press latches until acted on, but the latch drops as soon as the button is released.
        jumpQueued = (jumpQueued || newA) && heldA;
        chargeQueued = (chargeQueued || newB) && heldB;
    }

    protected final void clearInput() {
        inputMask = 0;
        heldUp = heldDown = heldLeft = heldRight = heldA = heldB = false;
        newUp = newDown = newLeft = newRight = newA = newB = newC = false;
        clearLatches();
    }

    private void clearLatches() {
        jumpQueued = false;
        chargeQueued = false;
    }

    /**
     * dt is a 16.16 time step. Modes: 1 on ground, 2 airborne, 3 in a tile-flag-32 area, 4 inside
     * a tile-flag-64 area, 5 fallen out.
     */
    protected final void step(long dt) {
        boolean canMove;

        switch (mode) {
            case 1: {
                int probe = probeCollision();
                // Bits 0x01 and 0x02 are tile flags under either foot. 3 means standing on
                // lockedNode. With neither bit there is no support, so the figure falls.
                boolean onSolid = (probe & 0x01) != 0;
                boolean onPlatform = (probe & 0x02) != 0;
                if (!onSolid && !onPlatform) {
                    commitPosition();
                    enterFlight(0, 0);
                    break;
                }
                if (knockback) {
                    // On ground a knockback only lasts while power is 0; then the run ends after
                    // 16384 (0.25).
                    if (power == 0) {
                        knockTimer += dt;
                        if (knockTimer >= 16384) dead = true;
                    } else knockback = false;
                }

                if (!knockback && !dead) {
                    if (attacking) {
                        if (tickAttack(dt)) resetSpeedState();
                        moveBy(0, dt);
                        break;
                    }
                    if (holdActive) {
                        if (!holdReleased) {
                            // Hold time rises to a cap of 6553 (about 0.1) while the key away
                            // from the blocking body stays held. After release it counts back to 0
                            // before walking may resume.
                            if (holdTime < 6553) {
                                holdTime += dt;
                                if (holdTime > 6553) holdTime = 6553;
                            }
                            if ((direction > 0 && !heldLeft) || (direction < 0 && !heldRight)) holdReleased = true;
                        } else {
                            if (holdTime > 0) {
                                holdTime -= dt;
                                if (holdTime <= 0) holdTime = 0;
                            } else { holdActive = false; walking = false; }
                        }
                        moveBy(0, dt);
                        break;
                    }
                    if (chargeActive) {
                        if (heldB) {
                            if (newLeft) direction = -1; else if (newRight) direction = 1;
                            // Charge is capped at 39321 (about 0.6), which chooseAttack maps to 100
                            // percent.
                            if (chargeTime < 39321) { chargeTime += dt; if (chargeTime > 39321) chargeTime = 39321; }
                        } else {
                            chargeActive = false;
                            chooseAttack();
                        }
                        break;
                    }

                    if (chargeQueued || newB) {
                        chargeQueued = false;
                        chargeActive = true;
                        chargeTime = 0;
                        readyStance = true;
                        walking = false;
                        break;
                    }

                    if (turnPending) {
                        turnTime += dt;
                        // A reversal keeps the turn pose for 4915 (about 0.075) before movement in
                        // the new direction is allowed.
                        if (turnTime >= 4915) { turnPending = false; turnPose = 0; }
                    }

                    canMove = !chargeActive && !holdActive;
                    updateSprint(canMove, dt);

                    long moveAmount = 0;
                    if (canMove) {
                        if (newC) {
                            walking = false;
                            world.openInventory();
                            break;
                        }

                        if (heldLeft || heldRight) {
                            // Pressing away from a blocking body while facing it starts the hold
                            // instead of walking.
                            if ((blockedRight && direction > 0 && heldLeft) || (blockedLeft && direction < 0 && heldRight)) {
                                turnPose = 0;
                                readyStance = true;
                                holdActive = true;
                                holdReleased = false;
                                holdTime = 0;
                                break;
                            }
                            if (!turnPending) {
                                // Left maps to direction -1 and right to +1 along posX.
                                long side = heldLeft ? -1 : 1;
                                if (turnPose == 1 || direction == side) {
                                    direction = side;
                                    turnPose = 0;
                                    if (!walking) {
                                        phaseAccum = 0;
                                        walking = true;
                                        phaseOffset = 8;
                                    }

                                    long accel;
                                    long stepDelta;
                                    if (sprinting) {
                                        // 8178892 is 6291456 * 1.3. The walk cycle is also sped up
                                        // by 130/100 so the animation keeps pace.
                                        accel = 8178892;
                                        stepDelta = dt * 130 / 100;
                                    } else {
                                        accel = 6291456;
                                        stepDelta = dt;
                                    }
                                    moveAmount = direction * accel;
                                    phaseAccum += stepDelta;
                                } else {
                                    direction = side;
                                    turnPose = -1;
                                    turnPending = true;
                                    turnTime = 0;
                                }
                            }
                        }
                    }

                    // moveBy returns true when blocked. A blocked or zero move ends the walk
                    // animation; an unblocked one only clears readyStance.
                    if (moveAmount != 0 && !moveBy(moveAmount, dt)) { readyStance = false; } else { walking = false; }

                    // Support is probed again because moveBy may have changed posX and posY.
                    probe = probeCollision();
                    onSolid = (probe & 0x01) != 0;
                    onPlatform = (probe & 0x02) != 0;
                    if (!onSolid && !onPlatform) {
                        commitPosition();
                        enterFlight(0, 0);
                        break;
                    }
                    // These equalities hold exactly where slideBy clamps at the world edge:
                    // posX = 524288 + 419430 on the left and worldWidth - 524288 - 1 - 419430
                    // on the right. Edge exits by left/right are tried only when not walking.
                    if ((!walking && (heldLeft && posX - 419430 == 524288 ? world.triggerAction(0) : heldRight && posX + 419430 == world.worldWidth - 524288 - 1 && world.triggerAction(1))) || (newUp && world.triggerAction(2)) || (newDown && world.triggerAction(3))) break;
                    if (lockedNode == null) {
                        boolean climbUp = newUp && (world.getFlags(posX, posY) & 32) != 0;
                        // Touching a flag-32 tile with a new up or down press enters mode 3. Up
                        // uses the tile at the feet, down the tile just below them.
                        if (climbUp | (newDown && !onSolid && (world.getFlags(posX, posY - 1) & 32) != 0)) {
                            commitPosition();
                            startClimb(climbUp ? 1 : -1);
                            break;
                        }
                    }
                    if (jumpQueued || newA) {
                        jumpQueued = false;
                        commitPosition();
                        enterJump();
                        break;
                    }
                    // Lowering the feet by one unit puts them in the cell below. scanDown then
                    // only catches on bit 0x02 ground after the fall crosses into a lower cell, so
                    // the figure drops through.
                    if (newDown && !onSolid) {
                        posY -= 1;
                        commitPosition();
                        enterFlight(0, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (attacking) tickAttack(dt);
                if (chargeActive) {
                    if (heldB) {
                        if (chargeTime < 39321) { chargeTime += dt; if (chargeTime > 39321) chargeTime = 39321; }
                    } else { chargeActive = false; chooseAttack(); }
                } else if (!attacking && newB) {
                    chargeActive = true;
                    chargeTime = 0;
                }
                updateSprint(false, dt);

                if (heldLeft || heldRight) {
                    direction = heldLeft ? -1 : 1;
                    turnPose = 0;
                    if (canBoost) boosted = true;
                    if (heldLeft) launchVel = boosted ? -8178892 : -6291456; else launchVel = boosted ? 8178892 : 6291456;
                } else if (!knockback) launchVel = 0;

                // A slide that hits a wall stops the sideways launch for the rest of the flight.
                if (launchVel != 0) { if (slideBy(launchVel * dt >> 16, false)) { launchVel = 0; resetSpeedState(); } }

                long moveAmount = 0;
                if (decelerating) {
                    if (decelTime > 0 && dt > 0) {
                        decelTime -= dt;
                        if (decelTime < 0) decelTime = 0;
                        // Eased rise: targetY = takeoffY + 320 * (0.25 - t²), where t is the
                        // remaining decelTime. t = 0.5 gives takeoffY; t = 0 gives takeoffY
                        // + 5242880, a 2.5 tile peak.
                        long eased = decelTime * decelTime >> 16;
                        long targetY = takeoffY + (20971520 * (16384 - eased) >> 16);
                        moveAmount = targetY - posY;
                        // The speed is taken from this frame's move so that falling continues
                        // smoothly once the eased rise ends. dt > 0 guards this division.
                        curVel = (moveAmount << 16) / dt;
                    } else {
                        curVel = 0;
                        // The peak is held as long as a stop has been requested.
                        if (!stopRequested) decelerating = false;
                    }
                } else {
                    // Gravity of 640 per unit of time, with fall speed clamped near -640.
                    curVel -= 41943040 * dt >> 16;
                    if (curVel < -41946880) curVel = -41946880;
                    moveAmount = curVel * dt >> 16;
                }

                if (moveAmount != 0) {
                    if (moveAmount > 0) {
                        int r = scanUp(moveAmount, false);
                        // -1 means blocked while not above the take-off height, so the figure is
                        // put back on the ground.
                        if (r == -1) { enterMode(false, null, false); break; }
                        // Hitting a ceiling during the free fall reverses speed; during the eased
                        // rise it also ends the easing.
                        if (r == 1) { curVel = -curVel; decelerating = false; }
                    } else {
                        int r = scanDown(moveAmount, true, true, true);
                        if (r == 1) { enterMode(false, null, launchVel != 0); break; }
                        if (r == 2) { enterWater(true); break; }
                        if (r == 3) break;
                    }
                }

                // Flag 32 is tested at 2621440 (1.25 tiles) above the feet and one unit below
                // them.
                boolean h = ((world.getFlags(posX, posY + 2621440L) | world.getFlags(posX, posY - 1)) & 32L) != 0;
                if (h && (newUp || newDown)) startClimb(newUp ? 1 : -1);
                break;
            }
            case 3: {
                long moveAmount = 0;
                boolean left = newLeft || heldLeft;
                boolean right = newRight || heldRight;
                // In this mode left/right move along posX through slideBy, and up/down move
                // along posY.
                if (left || right) { moveAmount = right ? 6291456 : -6291456; direction = moveAmount < 0 ? -1 : 1; }

                if (moveAmount != 0 && slideBy(moveAmount * dt >> 16, false)) moveAmount = 0;
                if (((world.getFlags(posX, posY + 2621440L) | world.getFlags(posX, posY - 1)) & 32L) == 0) { enterFlight(0, 0); break; }

                if (newUp || newDown) {
                    int dirSign = newUp ? 1 : -1;
                    // A second tap of the same side within 49152 (0.75) leaves the mode: up into
                    // a jump, down into a fall.
                    if (climbDir == dirSign) {
                        if (newUp) enterJump(); else enterFlight(0, 0);
                        break;
                    }
                    climbDir = dirSign;
                    climbTime = 0;
                } else if (climbDir != 0) {
                    climbTime += dt;
                    if (climbTime >= 49152) climbDir = 0;
                }

                long pushMove = 0;
                boolean up = newUp || heldUp;
                boolean down = newDown || heldDown;
                if (up || down) pushMove = up ? 6291456 : -6291456;
                if (pushMove != 0) {
                    if ((pushMove * dt >> 16) > 0) {
                        scanUp((pushMove * dt >> 16), false);
                        if (((world.getFlags(posX, posY + 2621440L) | world.getFlags(posX, posY - 1)) & 32L) == 0) {
                            // After leaving the flag-32 area upward, the feet are snapped down to
                            // the tile boundary and the figure stands with the turn pose.
                            posY -= posY % 2097152;
                            turnPose = 1;
                            enterMode(true, null, false);
                            break;
                        }
                    } else {
                        int r = scanDown(pushMove * dt >> 16, true, true, false);
                        if (r == 1) { turnPose = 1; enterMode(true, null, false); break; }
                        if (r == 2) { enterWater(false); break; }
                    }
                }
                // The animation loops every 32768 (0.5) and runs backwards while moving down.
                if (moveAmount != 0 || pushMove > 0) phaseAccum = (phaseAccum + dt) % 32768;
                else if (pushMove < 0) phaseAccum = (phaseAccum + 32768 - dt) % 32768;
                break;
            }
            case 4: {
                if (newC) { world.openInventory(); break; }
                boolean left = newLeft || heldLeft;
                boolean right = newRight || heldRight;
                // The horizontal speed builds toward direction * 6291456 while a key is held and
                // decays otherwise.
                if (left || right) { direction = left ? -1 : 1; turnPose = 0; swimVelX = GameWorld.approach(swimVelX, direction << 24, direction * 6291456L, dt); }
                else swimVelX = GameWorld.decelerate(swimVelX, 8388608, dt);
                if (swimVelX != 0 && slideBy(swimVelX * dt >> 16, false)) swimVelX = 0;

                if (newUp || newA) { swimVelY = 0; strokeActive = true; strokeStartY = posY; strokeTimer = 22937; }
                long moveY = 0;
                if (strokeActive) {
                    if (strokeTimer > 0 && dt > 0) {
                        strokeTimer -= dt;
                        if (strokeTimer < 0) strokeTimer = 0;
                        long eased = strokeTimer * strokeTimer >> 16;
                        // 8027 is the eased value at the stroke start (22937² >> 16), so the
                        // curve begins at strokeStartY. It ends 20971520 * 8027 >> 16 = 2568640
                        // (about 1.2 tiles) higher.
                        long targetY = strokeStartY + (20971520 * (8027 - eased) >> 16);
                        moveY = targetY - posY;
                        swimVelY = (moveY << 16) / dt;
                    } else { swimVelY = 0; strokeActive = false; }
                } else {
                    // The vertical acceleration is chosen by priority: down held, then rising,
                    // then any horizontal motion, then the default.
                    swimVelY = GameWorld.approach(swimVelY, heldDown ? -10485760 : swimVelY > 0 ? -41943040 : 0 != swimVelX ? -524288 : -1048576, -10485760, dt);
                    moveY = swimVelY * dt >> 16;
                }

                airTime += dt;
                if (moveY != 0) {
                    if (moveY > 0) {
                        int r = scanUp(moveY, true);
                        if (r == 1) { swimVelY = 0; strokeActive = false; }
                        if (r == 2) {
                            swimVelY = 0;
                            // Entry sets airTime to 49152 and any positive dt pushes it past that,
                            // so the first surfacing fails and resets airTime. A further surfacing
                            // within 0.75 of it leaves the mode.
                            if (!knockback && airTime <= 49152) {
                                enterJump();
                                spawnEffect();
                                break;
                            }
                            strokeActive = false;
                            airTime = 0;
                        }
                    } else {
                        int r = scanDown(moveY, true, false, false);
                        if (r != 0) swimVelY = 0;
                    }
                }

                if (knockback) {
                    knockTimer += dt;
                    // enterWater starts knockTimer at 16384, so a knockback that began before
                    // entry still ends at 32768 in total.
                    if (knockTimer >= 32768) {
                        if (power == 0) { dead = true; break; }
                        knockback = false;
                    }
                    break;
                }

                bobTime += dt;
                // While outside flag 64 at the head height, or while using oxygen, the oxygen
                // resets to 10.0. Otherwise, when it runs out all power is drained through hurt.
                if (usingOxygen || (world.getFlags(posX, posY + 4404019L) & 64) == 0) oxygen = 655360;
                else { oxygen -= dt; if (oxygen < 0) { oxygen = 0; hurt(0, power); break; } }

                effectTimer += dt;
                if (effectTimer >= effectInterval) {
                    SparkEffect spark = new SparkEffect(world, world.sprites, posX + direction * 629145, posY + pendingOffset + 4404019);
                    spark.beginArc(direction, Math.max(0, swimVelY));
                    world.addedObjects.addElement(spark);
                    effectTimer = 0;
                    // Next spark after 0 to 15/10 units of time: ((r & 15) << 16) / 10 gives 0 to
                    // 98304.
                    effectInterval = ((world.random.nextLong() & 15) << 16) / 10;
                }
                // 0 marks a fresh start, which begins mid-loop at 29491. The loop length is 58982
                // (about 0.9).
                if (phaseAccum == 0) phaseAccum = 29491; else phaseAccum += dt;
                if (phaseAccum >= 58982) phaseAccum %= 58982;
                break;
            }
        }

        updateBox();

        // The whole body box is below 0, so the figure has fallen out of the world; this ends the
        // run with power 0.
        if (posY + boxTop < 0) {
            power = 0;
            mode = 5;
            turnPose = 0;
            dead = true;
        }
    }

    protected final boolean isFull() { return power == 100; }

    protected final int getPower() { return power; }

    protected final boolean isAlive() { return !dead; }

    protected final boolean isActive() { return isAlive() && !knockback && !stopRequested; }

    protected final boolean canOpenInventory() { return isActive() && (mode == 1 || mode == 4); }

    protected final boolean isCharging() { return chargeActive; }

    protected final boolean isAttacking() { return attacking; }

    protected final boolean isSlipping() { return mode == 1 && holdActive; }

    protected final boolean isInWater() { return mode == 4; }

    /**
     * Returns the remaining oxygen, 655360 (10.0) when full.
     */
    protected final long getOxygen() { return oxygen; }

    protected final void setUsingOxygen(boolean using) { usingOxygen = isInWater() && using; }

    private void resetSpeedState() { sprinting = false; sprintDir = 0; sprintElapsed = 0; }

    // A second tap in the same direction within the time window turns on the faster movement.
    private void updateSprint(boolean moving, long dt) {
        if (moving && !sprinting) {
            if (newLeft || newRight) {
                long side = newLeft ? -1 : 1;
                if (sprintDir == side) sprinting = true;
                else { sprintDir = side; sprintElapsed = 0; }
            } else if (sprintDir != 0) {
                sprintElapsed += dt;
                if (sprintElapsed >= 49152) sprintDir = 0;
            }
        }
        if (sprinting && ((sprintDir > 0 && !heldRight) || (sprintDir < 0 && !heldLeft))) sprinting = false;
    }

    private void chooseAttack() {
        int count = 0;
        for (int idx = 0; idx < 5; idx++) {
            // On the ground the ground height under the feet counts as part of the base height.
            long baseY = mode == 1 ? posY + pendingOffset : posY;
            if (world.hitTest(direction, posX, baseY, areaOffsetsX[idx], areaOffsetsY[idx], areaWidths[idx], areaHeights[idx], partCounts[idx], partOffsetsX[idx], partOffsetsY[idx], partWidths[idx], partHeights[idx])) candidateIds[count++] = idx;
        }

        if (count == 0) {
            long baseY = mode == 1 ? posY + pendingOffset : posY;
            // Because + binds tighter than >>, this is (2 * baseY + 5242880) >> 1 = baseY +
            // 2621440, the middle of the 80-unit body.
            long midY = baseY + (baseY + 5242880) >> 1;
            PhysicsBody body = world.findTarget(direction, posX, midY, 70368744177664L);
            if (body != null) {
                candidateIds[count++] = 0;
                candidateIds[count++] = 2;
                // With a body in reach, kinds 0 and 2 are always offered, plus 4 when the body's
                // centre is above midY and 3 otherwise.
                if (body.posY + (body.bottomOffset + body.topOffset >> 1) > midY) candidateIds[count++] = 4;
                else candidateIds[count++] = 3;
            }
        }

        // With nothing usable, kinds are taken in turn 0, 1, 2, 3, 4, 0, and so on.
        if (count == 0) { candidateIds[count++] = fallbackIndex; fallbackIndex = (fallbackIndex + 1) % 5; }

        turnPose = 0;
        attacking = true;
        // Example: chargeTime 19660 gives 19660 * 100 / 39321 = 49.
        chargePercent = (int) (Math.min(chargeTime, 39321) * 100 / 39321);
        // Masking the sign bit keeps the index non-negative; count is at least 1 here.
        attackKind = candidateIds[((world.random.nextInt() & 2147483647) % count)];
        attackPhase = 0;
        phaseElapsed = 0;
    }

    private boolean tickAttack(long dt) {
        phaseElapsed += dt;
        if (phaseElapsed >= timerLimits[attackPhase]) {
            // Leftover time past the limit is dropped, not carried into the next phase.
            phaseElapsed = 0;
            attackPhase++;
            if (attackPhase == 1) {
                long baseY = mode == 1 ? posY + pendingOffset : posY;
                // The attack takes effect once, at the start of phase 1, using the base height at
                // that moment.
                world.attack(direction, posX, baseY, areaOffsetsX[attackKind], areaOffsetsY[attackKind], areaWidths[attackKind], areaHeights[attackKind], partCounts[attackKind], partOffsetsX[attackKind], partOffsetsY[attackKind], partWidths[attackKind], partHeights[attackKind], chargePercent);
            }
            // attackPhase reaches 3 only here, so while attacking it stays within the three-entry
            // phase tables.
            if (attackPhase == 3) { attacking = false; return true; }
        }
        return false;
    }

    /**
     * The box is 838860 wide (2 * 6.4 units) and 5242880 (2.5 tiles) tall. On the ground it rises
     * by the ground height held in pendingOffset.
     */
    private void updateBox() {
        boxLeft = -419430;
        boxRight = 419430;
        if (mode == 1) boxBottom = pendingOffset; else boxBottom = 0;
        boxTop = boxBottom + 5242880;
    }

    /**
     * Puts the figure on the ground. An attack or charge in progress survives unless resetState is
     * set. node becomes lockedNode.
     */
    private void enterMode(boolean resetState, PhysicsBody node, boolean startPhase) {
        if (resetState) { resetSpeedState(); clearLatches(); attacking = false; chargeActive = false; }
        mode = 1;
        // On a body the figure stands at the body's posY; the tile ground height counts only off it.
        pendingOffset = node != null ? 0 : world.groundHeight(posX, posY);
        readyStance = chargeActive || attacking;
        holdActive = false;
        holdReleased = false;
        holdTime = 0;
        turnPending = false;
        turnTime = 0;
        if (chargeActive) walking = false;
        else if (startPhase) { phaseAccum = 0; walking = true; phaseOffset = 2; }
        else walking = false;
        lockedNode = node;
    }

    // Returns 3 while standing on the locked body, otherwise the tile flags under both feet.
    private int probeCollision() {
        // Standing on a body needs posX within its left and right extent and posY exactly
        // equal to its posY.
        if (lockedNode != null && lockedNode.posX + lockedNode.leftOffset <= posX && posX <= lockedNode.posX + lockedNode.rightOffset && posY == lockedNode.posY) return 3;
        lockedNode = null;
        long left = posX - 419430, right = posX + 419430, below = posY - 1;
        int h0 = world.getFlags(left, below), h1 = world.getFlags(right, below);
        return h0 | h1;
    }

    private boolean moveBy(long dist, long dt) {
        boolean moved = false;
        if (dist != 0 && slideBy(dist * dt >> 16, true)) { resetSpeedState(); moved = true; }
        // Recomputed after every move because the ground height differs per column.
        pendingOffset = lockedNode != null ? 0 : world.groundHeight(posX, posY);
        return moved;
    }

    /**
     * Folds the ground height into posY before leaving the ground, so the figure starts the new
     * mode at its drawn height.
     */
    private void commitPosition() { posY += pendingOffset; readyStance = false; pendingOffset = 0; lockedNode = null; }

    /**
     * Jump entry: an eased rise of 2.5 tiles with a boost allowed. enterFlight instead starts a
     * free flight with the given speeds and no boost.
     */
    private void enterJump() {
        turnPose = 0;
        attacking = false;
        chargeActive = false;
        clearLatches();
        mode = 2;
        takeoffY = posY;
        launchVel = 0;
        curVel = 0;
        canBoost = true;
        boosted = false;
        decelerating = true;
        decelTime = 32768;
    }

    private void enterFlight(long launch, long vel) {
        turnPose = 0;
        attacking = false;
        chargeActive = false;
        clearLatches();
        mode = 2;
        takeoffY = posY;
        launchVel = launch;
        curVel = vel;
        canBoost = false;
        boosted = false;
        decelerating = false;
        decelTime = 0;
    }

    private void startClimb(int dir) {
        // For the down case the feet move one unit down into the cell tested below the
        // surface.
        if (dir < 0) posY -= 1;
        turnPose = 0;
        phaseAccum = 0;
        resetSpeedState();
        clearLatches();
        attacking = false;
        chargeActive = false;
        mode = 3;
        climbDir = dir;
        climbTime = 0;
    }

    private void enterWater(boolean spawn) {
        turnPose = 0;
        phaseAccum = 0;
        resetSpeedState();
        clearLatches();
        attacking = false;
        chargeActive = false;
        mode = 4;
        swimVelX = 0;
        swimVelY = 0;
        strokeActive = false;
        airTime = 49152;
        bobTime = 0;
        oxygen = 655360;
        usingOxygen = false;
        if (spawn) spawnEffect();
        if (knockback) knockTimer = 16384;
    }

    private void spawnEffect() { world.spawnBurst(posX, posY + boxBottom + 2621440 - 1048576, 12, -5917259, 30); }

    // Moves sideways tile by tile; returns true when blocked by a wall or the world edge.
    protected final boolean slideBy(long dist, boolean check) {
        long sign = dist < 0 ? -1 : 1;
        long probeX = posX + sign * 419430;
        long endX = probeX + dist;
        while (probeX != endX) {
            // Step-up and step-down are allowed only when check is set and the tile at the feet
            // has flag 4.
            boolean checkStep = (check & (world.getFlags(posX, posY) & 4L) != 0);
            // Each pass moves the leading edge at most one tile and clamps to endX, so the loop
            // ends exactly at endX and no tile is skipped. dist 0 does nothing.
            if ((dist < 0 && (probeX -= 1 << 21) < endX)) probeX = endX;
            if ((dist > 0 && (probeX += 1 << 21) > endX)) probeX = endX;
            // A wall is flag 1 at 72, 64 or 32 units above the feet. At the feet level, flag 1
            // blocks only when stepping is not allowed or the tile above is also solid.
            boolean hit = ((world.getFlags(probeX, posY + 4718592L) | world.getFlags(probeX, posY + 4194304L) | world.getFlags(probeX, posY + 2097152L)) & 1L) != 0;
            if (!hit) hit = ((world.getFlags(probeX, posY) & 1L) != 0) && (!checkStep || (world.getFlags(probeX, posY + 2097152L) & 1L) != 0);
            if (!hit) {
                // 524288 (a quarter tile) is kept clear at each world edge.
                if (dist < 0 && probeX < 524288) { posX = 524288 - sign * 419430; return true; }
                if (dist > 0 && probeX >= world.worldWidth - 524288) { posX = world.worldWidth - 524288 - 1 - sign * 419430; return true; }
            } else {
                long snapX;
                // Snaps the leading edge to just outside the wall tile. Example: moving right into
                // the tile starting at 4194304 gives snapX 4194303.
                if (dist < 0) snapX = (probeX / 2097152 + 1) * 2097152;
                else snapX = probeX / 2097152 * 2097152 - 1;
                posX = snapX - sign * 419430;
                return true;
            }
            posX = probeX - sign * 419430;
            if (check) {
                // Steps up one tile onto a single solid tile, and down one tile when a flag-4 tile
                // lies below the feet on top of solid ground.
                if ((checkStep && (world.getFlags(posX, posY) & 1L) != 0) && (world.getFlags(posX, posY + 2097152L) & 1L) == 0) posY += 2097152;
                if ((world.getFlags(posX, posY - 1) & 4L) != 0 && (world.getFlags(posX, posY - 1 - 2097152) & 1L) != 0) posY -= 2097152;
            }
        }
        return false;
    }

    // Returns -1 when blocked at or below the start height, 1 when hitting a ceiling,
    // 2 when the head leaves the area flagged 0x40, 0 otherwise.
    protected final int scanUp(long dist, boolean check) {
        long left = posX - 419430;
        long right = posX + 419430;
        // Scans from the top of the body (72 units) in steps of at most one tile. yHead at 40
        // units follows the same steps.
        long yCur = posY + 4718592;
        long yHead = posY + 2621440;
        long yEnd = yCur + dist;
        while (yCur < yEnd) {
            long step = Math.min(2097152, yEnd - yCur);
            yCur += step;
            int hit = world.getFlags(left, yCur) | world.getFlags(posX, yCur) | world.getFlags(right, yCur);
            if ((hit & 1L) != 0) {
                if (!check && posY <= takeoffY) return -1;
                // Puts the top of the body one unit below the ceiling tile.
                posY = yCur / 2097152 * 2097152 - 1 - 4718592;
                return 1;
            }
            if (check) {
                yHead += step;
                hit = world.getFlags(posX, yHead);
                // Stops with the head just below the first tile lacking flag 64.
                if ((hit & 64L) == 0) { posY = yHead / 2097152 * 2097152 - 1 - 2621440; return 2; }
            }
        }
        posY = yCur - 4718592;
        return 0;
    }

    // Returns 1 when landing on ground, 2 when the head enters the area flagged 0x40,
    // 3 when landing on a body, 0 otherwise.
    protected final int scanDown(long dist, boolean check, boolean checkClimb, boolean checkNodes) {
        long left = posX - 419430;
        long right = posX + 419430;
        long yTarget = posY + dist;
        while (posY > yTarget) {
            long yPrev = posY;
            // The cell of the height before this step. Bit 0x02 ground only catches when the step
            // ends at or below this cell's base.
            long cellBase = posY / 2097152 * 2097152;
            long maxStep = Math.max(-2097152, yTarget - posY);
            posY += maxStep;
            // Below 0 no tiles or bodies are tested; truncating division would put cell bounds on
            // the wrong side there.
            if (posY < 0) continue;
            if (checkNodes && world.lifts.size() > 0) {
                int size = world.lifts.size();
                // Bodies are tested from last to first, and the first match wins.
                while (--size >= 0) {
                    PhysicsBody node = (PhysicsBody) world.lifts.elementAt(size);
                    if (node.posX + node.leftOffset <= posX && posX <= node.posX + node.rightOffset && node.lowY + node.topOffset < yPrev && posY <= node.posY + node.topOffset) {
                        posY = node.posY;
                        enterMode(false, node, false);
                        return 3;
                    }
                }
            }
            boolean snapped = false;
            int hit = world.getFlags(left, posY) | world.getFlags(posX, posY) | world.getFlags(right, posY);
            if ((hit & 1L) != 0 || (check && posY <= cellBase && (hit & 2L) != 0)) {
                posY = (posY / 2097152 + 1) * 2097152;
                snapped = true;
            } else if (posY % 2097152 < world.groundHeight(posX, posY)) {
                posY = posY / 2097152 * 2097152;
                snapped = true;
            }
            if (checkClimb) {
                long headY = posY + 2621440;
                hit = world.getFlags(posX, headY);
                if ((hit & 64L) != 0) {
                    // Stops with the head just below the tile carrying flag 64.
                    posY = (headY / 2097152 + 1) * 2097152 - 1 - 2621440;
                    return 2;
                }
            }
            if (snapped) return 1;
        }
        return 0;
    }

    protected final void draw(Painter graphics, int camX, int camY) {
        long bob = 0;
        int sprite = -1;
        boolean flip = direction < 0;
        int overlay = -1;

        if (dead) {
            sprite = 108;
        } else if (knockback) {
            sprite = 105;
        } else if (attacking) {
            // Each attack kind has 6 sprite ids, in two poses of 3.
            sprite = 66 + attackKind * 6 + phaseIndex[attackPhase] * 3;
            if (phaseFlag[attackPhase]) overlay = 222 + attackKind * 3;
        } else {
            switch (mode) {
                case 1:
                    if (holdActive) {
                        sprite = holdTime < 6553 ? 60 : 63;
                        break;
                    }
                    if (turnPose != 0) {
                        sprite = turnPose < 0 ? 0 : 3;
                        flip = false;
                    } else if (walking) {
                        // The walk cycle repeats every 52428 (0.8) over 10 frames. Example:
                        // phaseAccum 26214 with phaseOffset 8 gives frame 5 and sprite 9 + 3 * 3 =
                        // 18.
                        int frame = (int) (phaseAccum % 52428 * 10 / 52428);
                        sprite = 9 + ((frame + phaseOffset) % 10) * 3;
                    } else {
                        sprite = readyStance ? 57 : 6;
                    }
                    break;
                case 2:
                    if (decelerating) sprite = 39;
                    else if (curVel > -8388608) sprite = 42;
                    else sprite = 45;
                    break;
                case 3:
                    flip = false;
                    // (phaseAccum % 32768 << 2) / 32768 is always 0..3, the index into WALK_CYCLE.
                    sprite = 48 + 3 * GameWorld.WALK_CYCLE[(int) ((phaseAccum % 32768 << 2) / 32768)];
                    break;
                case 4:
                    bob = Trig.sin((int) (bobTime * 180 / 65536)) * 131072L >> 16;
                    sprite = 96 + 3 * GameWorld.WALK_CYCLE[(int) ((phaseAccum % 58982 << 2) / 58982)];
                    break;
            }
        }

        long drawY = posY + pendingOffset + bob;
        GameWorld.drawSprite(graphics, sheet, posX, drawY, camX, camY, sprite, (flip ? 1 : 0) | 8 | 64);
        // Every sprite is drawn twice; the second layer uses the id 111 higher.
        GameWorld.drawSprite(graphics, sheet, posX, drawY, camX, camY, sprite + 111, (flip ? 1 : 0) | 8 | 64);

        if (chargeActive) {
            world.drawHealthBar(graphics, posX, drawY + 5242880, camX, camY, (int) chargeTime, 39321);
        }
        if (overlay >= 0) {
            GameWorld.drawSprite(graphics, sheet, posX, drawY, camX, camY, overlay, (flip ? 1 : 0) | 8 | 64);
        }
    }
}
