package unnamed;

/**
 * Ground enemy that approaches the player, paces in front of them and either jumps at them or stops to fire a few
 * shards. A hit knocks it back; at zero hit points it falls over and stays down.
 */
public final class ReboundingEnemy extends BaseMover {
    private static final int WAIT = 1;
    private static final int PACE = 2;
    private static final int TURN = 3;
    private static final int WIND_UP = 4;
    private static final int AIM = 5;
    private static final int FIRE = 6;
    private static final int HOLD = 7;
    private static final int SHARDLULL = 8;
    private static final int LAUNCHED = 9;
    private static final int FALL = 10;
    private static final int REST = 11;     // lying down after a knockback, then resume
    private static final int DEFEATED = 12;  // defeated, stays down
    private long attackDelay = 0L;
    private long attackTimer = 0L;
    private long awayTimer = 0L;
    private int phase = 0;
    private boolean wasInRange = false;
    private long turnTimer = 0L;
    private long poseTimer = 0L;
    private int fired = 0;    // shards fired in the current volley
    private int volleySize = 0;    // shards in the current volley
    private long launchX = 0L;
    private boolean bounce = false;
    private long restTimer = 0L;
    private long restDelay = 0L;

    public ReboundingEnemy(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    /**
     * health drops on each hit, and zero or below means defeated. attackDelay is the attack
     * delay while the player is in range.
     */
    protected final void start(int health, long attackDelay) {
        setLayerPosition(2, originX, originY);
        setBox(-1468006L, 1468006L, 0L, 2097152L);
        setFlags(true, false, true, true);
        contactDamage = 10;
        this.health = health;
        maxHealth = health;
        this.attackDelay = attackDelay;
        setWait();
    }

    private final void setWait() {
        time = 0L;
        phase = WAIT;
    }

    private final void setPace() {
        time = 0L;
        phase = PACE;
    }

    private final void setTurn(boolean flip) {
        if (flip) {
            facing = -facing;
        }

        phase = TURN;
        turnTimer = 0L;
    }

    /**
     * Jump toward the facing side, high or low.
     */
    private final void launch(long direction, boolean high) {
        super.velX = 5242880L * direction;
        velY = high ? 14680064L : 8388608L;
        phase = LAUNCHED;
        launchX = posX;
    }

    private final void setKnockback(long direction, boolean bounce) {
        super.velX = 5242880L * direction;
        velY = 10485760L;
        if (health <= 0) {
            collidable = false;
        }

        phase = FALL;
        this.bounce = bounce;
    }

    protected final void update(long dt) {
        MotionController ply = this.world.player;

        // facing is -1 or 1. It is zero only before the first update, so the enemy
        // faces the player then.
        if (facing == 0L) {
            facing = ply.posX < posX ? -1 : 1;
        }

        // Hit: lose hit points; while attacking only get pushed, otherwise knocked back.
        if (wasHit) {
            // Hits are handled before the state switch so a knockback or death takes effect in
            // this same update.
            if ((health -= this.hitDamage) > 0) {
                // Poses from AIM to HOLD are only pushed; their shared case below slides
                // the push until blocked.
                if (phase >= AIM && phase <= HOLD) {
                    super.velX = 9437184L * super.hitSide;
                    // Restart the shard interval so a push delays the next shard.
                    if (phase == FIRE) {
                        poseTimer = 0L;
                    }
                } else {
                    facing = -super.hitSide;
                    setKnockback(super.hitSide, true);
                }

                this.world.setTrackedEnemy(this);
            } else {
                // Defeated: the bounce ends in FALL, which goes to DEFEATED because health is
                // no longer positive.
                facing = -super.hitSide;
                scheduleDeath();
                setKnockback(super.hitSide, true);
                this.world.onKilled(this, true);
            }
        }

        switch (phase) {
            case WAIT: {
                // Turn to the player and start pacing once close enough.
                facing = ply.posX < posX ? -1 : 1;
                long ex = Math.abs(ply.posX - posX);
                long ey = Math.abs(ply.posY - posY);
                if (ex < 12582912L && ey < 12582912L) {
                    setPace();
                }
                break;
            }
            case PACE: {
                long ex = Math.abs(ply.posX - posX);
                long ey = Math.abs(ply.posY - posY);
                if (ex > 12582912L || ey > 12582912L) {
                    setWait();
                    break;
                }

                boolean inRange;
                // inRange holds while the player is idle and within reach. enteredRange and
                // leftRange mark the updates where it turns on or off.
                int enteredRange = (inRange = ply.isActive() && isNearTarget(8388608L, -6291456L, 6291456L)) && !wasInRange ? 1 : 0;
                int leftRange = !inRange && wasInRange ? 1 : 0;
                wasInRange = inRange;

                // Paces faster while the player is in range.
                long strideDt = inRange ? dt * 5L / 4L : dt;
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

                    setTurn(true);
                    break;
                }

                if (inRange) {
                    if (enteredRange != 0) {
                        // Entering range adds half the delay at once, so the first attack comes
                        // sooner; with attackDelay 65536 the timer jumps by 32768.
                        attackTimer += attackDelay >> 1;
                    }

                    if ((attackTimer += dt) >= attackDelay) {
                        attackTimer = 0L;
                        // Jump at the player more often when they are above; otherwise fire shards.
                        int jumpChance = ply.posY + ply.boxBottom > posY + super.bottomOffset ? 40 : 20;
                        // jumpChance is the percent chance of a jump: 40 when the player stands
                        // higher, else 20.
                        if ((this.world.random.nextInt() & 0x7fffffff) % 100 < jumpChance) {
                            launch(facing, true);
                        } else {
                            super.velX = 0L;
                            phase = WIND_UP;
                            poseTimer = 0L;
                            fired = 0;
                            // Random 0 to 2, and only 2 gives two shards, so one volley in three
                            // has two.
                            volleySize = (this.world.random.nextInt() & 0x7fffffff) % 3 > 1 ? 2 : 1;
                        }
                    }
                } else if (leftRange != 0 && (this.world.random.nextInt() & 0x7fffffff) % 3 == 0) {
                    // One time in three when the player leaves range, preload the turn timer so a
                    // facing-away enemy turns at the next check.
                    awayTimer = 98304L;
                }

                // Turn around after facing away from the player for a while.
                if ((facing > 0L && posX > ply.posX || facing < 0L && posX < ply.posX) && (awayTimer += dt) >= 98304L) {
                    // awayTimer grows only while facing away and resets only here, so earlier time
                    // facing away still counts.
                    awayTimer = 0L;
                    setTurn(true);
                }
                break;
            }
            case TURN:
                // Turn pause of 32768 (0.5 in 16.16) before pacing resumes.
                if (turnTimer < 32768L) {
                    if ((turnTimer += dt) >= 32768L) {
                        turnTimer = 32768L;
                    }
                    break;
                }

                setPace();
                break;
            case WIND_UP:
                // Wind-up before the shard volley.
                if (poseTimer < 9830L) {
                    if ((poseTimer += dt) >= 9830L) {
                        poseTimer = 9830L;
                    }
                    break;
                }

                phase = AIM;
                poseTimer = 0L;
                break;
            case AIM:
            case FIRE:
            case HOLD:
                // The push slides until moveX reports a block, otherwise it is eased by
                // GameWorld.decelerate each update.
                if (super.velX != 0L) {
                    if (moveX(super.velX * dt >> 16) != 0) {
                        super.velX = 0L;
                    } else {
                        super.velX = GameWorld.decelerate(super.velX, 25165824L, dt);
                    }
                }

                switch (phase) {
                    case AIM:
                        if (poseTimer < 9830L) {
                            if ((poseTimer += dt) >= 9830L) {
                                poseTimer = 9830L;
                            }
                            break;
                        }

                        phase = FIRE;
                        poseTimer = 0L;
                        break;
                    case FIRE:
                        // Fire one shard per interval while standing still.
                        if (fired < volleySize) {
                            // Shards fire only once the push has stopped, one per 16384, so a
                            // two-shard volley takes at least 32768.
                            if (super.velX == 0L && (poseTimer += dt) >= 16384L) {
                                poseTimer = 0L;
                                fired++;
                                // Offsets in 16.16: 17 ahead in the facing direction and 37 up;
                                // speed 128 in the facing direction.
                                Shard shard = new Shard(this.world, sheet, posX + facing * 1114112L, posY + 2424832L);
                                shard.setup();
                                shard.velX = 8388608L * facing;
                                this.world.addedObjects.addElement(shard);
                            }
                            break;
                        }

                        phase = HOLD;
                        poseTimer = 0L;
                        break;
                    case HOLD:
                        if (poseTimer < 32768L) {
                            if ((poseTimer += dt) >= 32768L) {
                                poseTimer = 32768L;
                            }
                            break;
                        }

                        phase = SHARDLULL;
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
                if (facing > 0L && posX > ply.posX || facing < 0L && posX < ply.posX) {
                    setTurn(true);
                    break;
                }

                setPace();
                break;
            case LAUNCHED:
            case FALL: {
                // A jump restores its horizontal speed each update, so a wall that slideX stops
                // does not end the forward push.
                if (phase == LAUNCHED && launchX != 0L) {
                    super.velX = 5242880L * facing;
                }

                if (slideX(super.velX * dt >> 16)) {
                    super.velX = 0L;
                }

                // Y grows upward: gravity lowers velY, twice as fast during a knockback as during
                // a jump.
                velY -= (phase == LAUNCHED ? 20971520L : 41943040L) * dt >> 16;
                long fvy = velY * dt >> 16;
                // Only a collision while moving down counts as landing.
                if (moveY(fvy, true) && fvy < 0L) {
                    if (phase == FALL) {
                        if (bounce) {
                            // First landing after a hit bounces once with half the horizontal
                            // speed and half the fall speed upward, capped: landing at -20971520
                            // gives 10485760, capped to 8388608.
                            super.velX >>= 1;
                            velY = Math.min(8388608L, -velY >> 1);
                            bounce = false;
                            break;
                        }

                        velY = 0L;
                        super.velX = 0L;
                        if (health <= 0) {
                            phase = DEFEATED;
                            break;
                        }

                        phase = REST;
                        restTimer = 0L;
                        // Rest 16384 plus 0 to 16383.
                        restDelay = 16384L + (this.world.random.nextLong() & 0x7fffffffffffffffL) % 16384L;
                        break;
                    }

                    // Landing at the launch X means the jump made no horizontal progress, so turn
                    // back.
                    if (posX == launchX) {
                        setTurn(true);
                        break;
                    }

                    setTurn(facing > 0L && posX > ply.posX || facing < 0L && posX < ply.posX);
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
                if (restTimer < restDelay) {
                    restTimer += dt;
                    break;
                }

                facing = ply.posX < posX ? -1 : 1;
                // 15% chance (85 to 99 of 0 to 99) to jump straight after resting.
                if ((this.world.random.nextInt() & 0x7fffffff) % 100 >= 85) {
                    launch(facing, true);
                    break;
                }

                setPace();
                break;
            default:
                break;
        }

        if (blocked) {
            // Contact knocks it away from the player while turning it to face them, with no extra
            // bounce on landing.
            long away = ply.posX < posX ? 1 : -1;
            facing = -away;
            setKnockback(away, false);
        }

        // Hitbox follows the pose.
        if (phase >= AIM && phase <= HOLD) {
            // The firing poses use a narrower, taller box; WIND_UP and SHARDLULL sit between the
            // two.
            setBox(-1048576L, 1048576L, 0L, 2726297L);
            return;
        }

        if (phase != WIND_UP && phase != SHARDLULL) {
            setBox(-1468006L, 1468006L, 0L, 2097152L);
            return;
        }

        setBox(-1258291L, 1258291L, 0L, 2411724L);
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        // Bit 1 mirrors the sprite when facing left.
        int flip = facing < 0L ? 1 : 0;
        long hh = 0L;
        switch (phase) {
            case WAIT:
                row = 0;
                break;
            case PACE:
            case TURN:
                // Walk cycle: time >> 13 steps every 8192 through four WALK_CYCLE entries, times
                // 3 for the row.
                row = 0 + 3 * GameWorld.WALK_CYCLE[(int) (time >> 13 & 3L)];
                break;
            case WIND_UP:
                row = 9;
                break;
            case AIM:
            case FIRE:
            case HOLD:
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
                    flip |= 2;
                    hh = super.topOffset - super.bottomOffset;
                }
                break;
            case REST:
                row = 3;
                break;
            case DEFEATED:
                row = 3;
                flip |= 2;
                hh = super.topOffset - super.bottomOffset;
                break;
            default:
                break;
        }

        GameWorld.drawSpriteTriple(g, sheet, posX, posY + hh, xlo, ylo, row, 0x48 | flip);
    }
}
