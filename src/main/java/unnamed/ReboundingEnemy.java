package unnamed;

/**
 * Ground enemy that approaches the player, paces in front of them and either jumps at them or stops to fire a few
 * shards. A hit knocks it back; at zero hit points it falls over and stays down.
 */
public final class ReboundingEnemy extends BaseMover {
    private static final int APPROACH = 1;
    private static final int LOCK = 2;
    private static final int RETREAT = 3;
    private static final int RECOVER = 4;
    private static final int CLIMBFLOAT = 5;
    private static final int FLOAT = 6;
    private static final int FIRE = 7;
    private static final int SHARDLULL = 8;
    private static final int LAUNCHED = 9;
    private static final int FALL = 10;
    private static final int REST = 11;     // lying down after a knockback, then resume
    private static final int REVIVAL = 12;  // defeated, stays down
    private long attackDelay = 0L;
    private long spawnTimer = 0L;
    private long cooldown = 0L;
    private int paceX = 0;
    private boolean wasBusy = false;
    private long fadeT = 0L;
    private long poseTimer = 0L;
    private int waved = 0;    // shards fired in the current volley
    private int count = 0;    // shards in the current volley
    private long launchY = 0L;
    private boolean oriented = false;
    private long pauseAt = 0L;
    private long restDelay = 0L;

    public ReboundingEnemy(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    /**
     * restAnim becomes the hit points, because health drops on each hit and zero or below
     * means defeated. animGap is the attack delay while the player is in range.
     */
    protected final void start(int restAnim, long animGap) {
        setLayerPosition(2, originX, originY);
        setBox(-1468006L, 1468006L, 0L, 2097152L);
        setFlags(true, false, true, true);
        contactDamage = 10;
        this.health = restAnim;
        maxHealth = restAnim;
        attackDelay = animGap;
        setApproach();
    }

    private final void setApproach() {
        time = 0L;
        paceX = APPROACH;
    }

    private final void setLock() {
        time = 0L;
        paceX = LOCK;
    }

    private final void setRetreat(boolean flip) {
        if (flip) {
            facing = -facing;
        }

        paceX = RETREAT;
        fadeT = 0L;
    }

    /**
     * Jump toward the facing side, high or low.
     */
    private final void launch(long horizontal, boolean high) {
        super.velX = 5242880L * horizontal;
        velY = high ? 14680064L : 8388608L;
        paceX = LAUNCHED;
        launchY = posX;
    }

    private final void setBounce(long horizontal, boolean bounce) {
        super.velX = 5242880L * horizontal;
        velY = 10485760L;
        if (health <= 0) {
            collidable = false;
        }

        paceX = FALL;
        oriented = bounce;
    }

    protected final void update(long dt) {
        MotionController ply = this.world.player;

        // facing is -1 or 1. It is zero only before the first update, so the enemy
        // faces the player then.
        if (facing == 0L) {
            facing = ply.position < posX ? -1 : 1;
        }

        // Hit: lose hit points; while attacking only get pushed, otherwise knocked back.
        if (wasHit) {
            // Hits are handled before the state switch so a knockback or death takes effect in
            // this same update.
            if ((health -= this.hitDamage) > 0) {
                // Poses from CLIMBFLOAT to FIRE are only pushed; their shared case below slides
                // the push until blocked.
                if (paceX >= CLIMBFLOAT && paceX <= FIRE) {
                    super.velX = 9437184L * super.hitSide;
                    // Restart the shard interval so a push delays the next shard.
                    if (paceX == FLOAT) {
                        poseTimer = 0L;
                    }
                } else {
                    facing = -super.hitSide;
                    setBounce(super.hitSide, true);
                }

                this.world.setTrackedEnemy(this);
            } else {
                // Defeated: the bounce ends in FALL, which goes to REVIVAL because health is
                // no longer positive.
                facing = -super.hitSide;
                scheduleDeath();
                setBounce(super.hitSide, true);
                this.world.onKilled(this, true);
            }
        }

        switch (paceX) {
            case APPROACH: {
                // Turn to the player and start pacing once close enough.
                facing = ply.position < posX ? -1 : 1;
                long ex = Math.abs(ply.position - posX);
                long ey = Math.abs(ply.offset - posY);
                if (ex < 12582912L && ey < 12582912L) {
                    setLock();
                }
                break;
            }
            case LOCK: {
                long ex = Math.abs(ply.posX - posX);
                long ey = Math.abs(ply.posY - posY);
                if (ex > 12582912L || ey > 12582912L) {
                    setApproach();
                    break;
                }

                boolean mode;
                // mode holds while the player is idle and within reach. onsetHit and endHit mark
                // the updates where it turns on or off.
                int onsetHit = (mode = ply.isActive() && isNearTarget(8388608L, -6291456L, 6291456L)) && !wasBusy ? 1 : 0;
                int endHit = !mode && wasBusy ? 1 : 0;
                wasBusy = mode;

                // Paces faster while the player is in range.
                long strideDt = mode ? dt * 5L / 4L : dt;
                // time drives the walk cycle; with dt 4096 in range it grows by 5120.
                time += strideDt;
                super.velX = 4194304L * facing;
                int edge;
                if ((edge = moveX(super.velX * strideDt >> 16)) != 0) {
                    // Blocked: sometimes jump over the obstacle, otherwise turn around.
                    if (ply.isActive() && this.world.random.nextInt() < 0) {
                        // The edge bits from moveX choose which windows are tested: bit 2 allows a
                        // low or high jump, bit 1 only a high one.
                        if ((edge & 2) != 0 && isNearTarget(8388608L, -4194304L, 0L)) {
                            launch(facing, false);
                            break;
                        }

                        if ((edge & 2) != 0 && isNearTarget(8388608L, 0L, 6291456L)) {
                            launch(facing, true);
                            break;
                        }

                        if ((edge & 1) != 0 && isNearTarget(8388608L, 0L, 6291456L)) {
                            launch(facing, true);
                            break;
                        }
                    }

                    setRetreat(true);
                    break;
                }

                if (mode) {
                    if (onsetHit != 0) {
                        // Entering range adds half the delay at once, so the first attack comes
                        // sooner; with attackDelay 65536 the timer jumps by 32768.
                        spawnTimer += attackDelay >> 1;
                    }

                    if ((spawnTimer += dt) >= attackDelay) {
                        spawnTimer = 0L;
                        // Jump at the player more often when they are above; otherwise fire shards.
                        int span = ply.offset + ply.boxBottom > posY + super.bottomOffset ? 40 : 20;
                        // span is the percent chance of a jump: 40 when the player stands higher,
                        // else 20.
                        if ((this.world.random.nextInt() & 0x7fffffff) % 100 < span) {
                            launch(facing, true);
                        } else {
                            super.velX = 0L;
                            paceX = RECOVER;
                            poseTimer = 0L;
                            waved = 0;
                            // Random 0 to 2, and only 2 gives two shards, so one volley in three
                            // has two.
                            count = (this.world.random.nextInt() & 0x7fffffff) % 3 > 1 ? 2 : 1;
                        }
                    }
                } else if (endHit != 0 && (this.world.random.nextInt() & 0x7fffffff) % 3 == 0) {
                    // One time in three when the player leaves range, preload the turn timer so a
                    // facing-away enemy turns at the next check.
                    cooldown = 98304L;
                }

                // Turn around after facing away from the player for a while.
                if ((facing > 0L && posX > ply.position || facing < 0L && posX < ply.position) && (cooldown += dt) >= 98304L) {
                    // cooldown grows only while facing away and resets only here, so earlier time
                    // facing away still counts.
                    cooldown = 0L;
                    setRetreat(true);
                }
                break;
            }
            case RETREAT:
                // Turn pause of 32768 (0.5 in 16.16) before pacing resumes.
                if (fadeT < 32768L) {
                    if ((fadeT += dt) >= 32768L) {
                        fadeT = 32768L;
                    }
                    break;
                }

                setLock();
                break;
            case RECOVER:
                // Wind-up before the shard volley.
                if (poseTimer < 9830L) {
                    if ((poseTimer += dt) >= 9830L) {
                        poseTimer = 9830L;
                    }
                    break;
                }

                paceX = CLIMBFLOAT;
                poseTimer = 0L;
                break;
            case CLIMBFLOAT:
            case FLOAT:
            case FIRE:
                // The push slides until moveX reports a block, otherwise it is eased by
                // GameWorld.decelerate each update.
                if (super.velX != 0L) {
                    if (moveX(super.velX * dt >> 16) != 0) {
                        super.velX = 0L;
                    } else {
                        super.velX = GameWorld.decelerate(super.velX, 25165824L, dt);
                    }
                }

                switch (paceX) {
                    case CLIMBFLOAT:
                        if (poseTimer < 9830L) {
                            if ((poseTimer += dt) >= 9830L) {
                                poseTimer = 9830L;
                            }
                            break;
                        }

                        paceX = FLOAT;
                        poseTimer = 0L;
                        break;
                    case FLOAT:
                        // Fire one shard per interval while standing still.
                        if (waved < count) {
                            // Shards fire only once the push has stopped, one per 16384, so a
                            // two-shard volley takes at least 32768.
                            if (super.velX == 0L && (poseTimer += dt) >= 16384L) {
                                poseTimer = 0L;
                                waved++;
                                // Offsets in 16.16: 17 ahead in the facing direction and 37 up;
                                // speed 128 in the facing direction.
                                Shard shard = new Shard(this.world, sheet, posX + facing * 1114112L, posY + 2424832L);
                                shard.setup();
                                shard.velX = 8388608L * facing;
                                this.world.addedObjects.addElement(shard);
                            }
                            break;
                        }

                        paceX = FIRE;
                        poseTimer = 0L;
                        break;
                    case FIRE:
                        if (poseTimer < 32768L) {
                            if ((poseTimer += dt) >= 32768L) {
                                poseTimer = 32768L;
                            }
                            break;
                        }

                        paceX = SHARDLULL;
                        poseTimer = 0L;
                        break;
                    default:
                        break;
                }
                break;
            case SHARDLULL:
                if (poseTimer < 9830L) {
                    if ((poseTimer += dt) >= 9830L) {
                        poseTimer = 9830L;
                    }
                    break;
                }

                // Facing away from the player after the volley means turning before pacing.
                if (facing > 0L && posX > ply.position || facing < 0L && posX < ply.position) {
                    setRetreat(true);
                    break;
                }

                setLock();
                break;
            case LAUNCHED:
            case FALL: {
                // A jump restores its horizontal speed each update, so a wall that slideX stops
                // does not end the forward push.
                if (paceX == LAUNCHED && launchY != 0L) {
                    super.velX = 5242880L * facing;
                }

                if (slideX(super.velX * dt >> 16)) {
                    super.velX = 0L;
                }

                // Y grows upward: gravity lowers velY, twice as fast during a knockback as during
                // a jump.
                velY -= (paceX == LAUNCHED ? 20971520L : 41943040L) * dt >> 16;
                long fvy = velY * dt >> 16;
                // Only a collision while moving down counts as landing.
                if (moveY(fvy, true) && fvy < 0L) {
                    if (paceX == FALL) {
                        if (oriented) {
                            // First landing after a hit bounces once with half the horizontal
                            // speed and half the fall speed upward, capped: landing at -20971520
                            // gives 10485760, capped to 8388608.
                            super.velX >>= 1;
                            velY = Math.min(8388608L, -velY >> 1);
                            oriented = false;
                            break;
                        }

                        velY = 0L;
                        super.velX = 0L;
                        if (health <= 0) {
                            paceX = REVIVAL;
                            break;
                        }

                        paceX = REST;
                        pauseAt = 0L;
                        // Rest 16384 plus 0 to 16383.
                        restDelay = 16384L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 16384L;
                        break;
                    }

                    // Landing at the launch X means the jump made no horizontal progress, so turn
                    // back.
                    if (posX == launchY) {
                        setRetreat(true);
                        break;
                    }

                    setRetreat(facing > 0L && posX > ply.position || facing < 0L && posX < ply.position);
                    break;
                }

                // Fell below the bottom of the world: remove it and skip the hitbox update.
                if (posY + super.topOffset < 0L) {
                    scheduleRemoval();
                    this.world.clearTrackedEnemy(this);
                    return;
                }
                break;
            }
            case REST:
                if (pauseAt < restDelay) {
                    pauseAt += dt;
                    break;
                }

                facing = ply.position < posX ? -1 : 1;
                // 15% chance (85 to 99 of 0 to 99) to jump straight after resting.
                if ((this.world.random.nextInt() & 0x7fffffff) % 100 >= 85) {
                    launch(facing, true);
                    break;
                }

                setLock();
                break;
            default:
                break;
        }

        if (blocked) {
            // Contact knocks it away from the player while turning it to face them, with no extra
            // bounce on landing.
            long away = ply.position < posX ? 1 : -1;
            facing = -away;
            setBounce(away, false);
        }

        // Hitbox follows the pose.
        if (paceX >= CLIMBFLOAT && paceX <= FIRE) {
            // The firing poses use a narrower, taller box; RECOVER and SHARDLULL sit between the
            // two.
            setBox(-1048576L, 1048576L, 0L, 2726297L);
            return;
        }

        if (paceX != RECOVER && paceX != SHARDLULL) {
            setBox(-1468006L, 1468006L, 0L, 2097152L);
            return;
        }

        setBox(-1258291L, 1258291L, 0L, 2411724L);
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        // Bit 1 mirrors the sprite when facing left.
        int yflip = facing < 0L ? 1 : 0;
        long hh = 0L;
        switch (paceX) {
            case APPROACH:
                row = 0;
                break;
            case LOCK:
            case RETREAT:
                // Walk cycle: time >> 13 steps every 8192 through four WALK_CYCLE entries, times
                // 3 for the row.
                row = 0 + 3 * GameWorld.WALK_CYCLE[(int) (time >> 13 & 3L)];
                break;
            case RECOVER:
                row = 9;
                break;
            case CLIMBFLOAT:
            case FLOAT:
            case FIRE:
                row = 15;
                break;
            case SHARDLULL:
                row = 9;
                break;
            case LAUNCHED:
                if (velY < -2097152L) {
                    row = 12;
                    break;
                }

                if (velY > 2097152L) {
                    row = 9;
                    break;
                }

                row = 0;
                break;
            case FALL:
                row = 3;
                // Defeated bodies are drawn upside down (bit 2), shifted by the box height so they
                // stay on the ground.
                if (health <= 0) {
                    yflip |= 2;
                    hh = super.topOffset - super.bottomOffset;
                }
                break;
            case REST:
                row = 3;
                break;
            case REVIVAL:
                row = 3;
                yflip |= 2;
                hh = super.topOffset - super.bottomOffset;
                break;
            default:
                break;
        }

        long py = posY + hh;
        GameWorld.drawSpriteTriple(g, sheet, posX, py, xlo, ylo, row, 0x48 | yflip);
    }
}
