package unnamed;

/**
 * Multi-purpose map object: a static frame (mode 100), a timed spawner of falling drops (mode 200), a falling
 * drop (mode 201), or a platform moving back and forth along a path that carries the player (mode 202).
 */
public final class PathMover extends PhysicsBody {
    private static final int SPAWNER = 200;    // timed spawner
    private int mode = 0;
    private int frameRow = 0;
    private long spawnTimer = 0L;
    private long spawnInterval = 0L;
    private boolean reachedOpen = false;
    private boolean pathActive = false;
    private long pathOriginX = 0L;
    private long pathOriginY = 0L;
    private long pathTargetX = 0L;
    private long pathTargetY = 0L;
    private long pathDuration = 0L;
    private int pathPhase = 0;

    public PathMover(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    protected final void configure(long left, long right, long bottom, long top, int layer, int row) {
        setBox(left, right, bottom, top);
        setLayerPosition(layer, originX, originY);
        mode = 100;
        // frameRow is the drawn row in mode 100; onSignal replaces it.
        this.frameRow = row;
    }

    protected final void setSpawner(long interval) {
        setLayerPosition(0, originX, originY);
        mode = SPAWNER;
        // Starting the timer at the limit makes the first drop appear on the first update, then
        // one every interval.
        this.spawnTimer = interval;
        spawnInterval = interval;
    }

    protected final void setPath(boolean moving, long startX, long startY, long endX, long endY, long crossTime) {
        setLayerPosition(5, originX, originY);
        setBox(-2097152L, 2097152L, -2097152L, 0L);
        mode = 202;
        pathActive = moving;
        this.pathOriginX = startX;
        this.pathOriginY = startY;
        this.pathTargetX = endX;
        this.pathTargetY = endY;
        // crossTime divides the interpolation in update, so it must be non-zero. moving decides
        // whether the platform starts moving.
        this.pathDuration = crossTime;
    }

    protected final void update(long dt) {
        switch (mode) {
            case 100:
                return;
            case SPAWNER:
                // At the deadline, spawn a falling drop and add it to the world.
                spawnTimer += dt;
                if (spawnTimer < spawnInterval) {
                    return;
                }

                spawnTimer = 0L;
                PathMover drop = new PathMover(this.world, sheet, this.posX, this.posY);
                drop.setLayerPosition(3, drop.originX, drop.originY);
                drop.setBox(-293601L, 293601L, -629145L, 209715L);
                drop.setFlags(false, false, true, false);
                drop.contactDamage = 5;
                drop.mode = 201;
                // Added to addedObjects, where it runs as mode 201.
                this.world.addedObjects.addElement(drop);
                return;
            case 201:
                // Falling drop: wait, then fall; once it has been in open space, hitting solid ends it in a puff.
                time += dt;
                // It hangs still for 49152 (0.75 in 16.16), then falls under its own gravity.
                if (time >= 49152L) {
                    velY -= 10485760L * dt >> 16;
                    this.posY += velY * dt >> 16;
                    harmful = true;
                }

                // Flags 0x41 clear means open space. A drop spawned inside solid keeps falling
                // until it has been in open space once.
                if ((this.world.getFlags(this.posX, this.posY) & 0x41) == 0) {
                    reachedOpen = true;
                    return;
                }

                if (reachedOpen) {
                    this.world.spawnBurst(this.posX, this.posY, 5, -9399181, 15);
                    scheduleRemoval();
                    return;
                }
                break;
            case 202:
                if (pathActive) {
                    // Move back and forth between the path ends.
                    switch (pathPhase) {
                        case 0:
                            time += dt;
                            // time ping-pongs between 0 and pathDuration, flipping the phase at
                            // each end.
                            if (time >= pathDuration) {
                                time = pathDuration;
                                pathPhase = 1;
                            }
                            break;
                        case 1:
                            time -= dt;
                            if (time <= 0L) {
                                time = 0L;
                                pathPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    long ox = this.posX;
                    long oy = this.posY;
                    // Linear interpolation: at half of pathDuration the platform sits at the
                    // midpoint of the path.
                    this.posX = pathOriginX + time * (pathTargetX - pathOriginX) / pathDuration;
                    this.posY = pathOriginY + time * (pathTargetY - pathOriginY) / pathDuration;
                    // Carry the player standing on this platform.
                    if (this.world.player.lockedNode == this) {
                        long dx;
                        // The player moves by the platform's own delta after the platform has
                        // moved; Y grows upward, so a negative dy scans down.
                        if ((dx = this.posX - ox) != 0L) {
                            this.world.player.slideBy(dx, true);
                        }

                        long dy;
                        if ((dy = this.posY - oy) != 0L) {
                            if (dy < 0L) {
                                this.world.player.scanDown(dy, false, true, false);
                            } else {
                                this.world.player.scanUp(dy, false);
                            }
                        }
                    }

                    // lowY keeps the lower of this update's two heights.
                    this.lowY = Math.min(this.posY, oy);
                    return;
                }

                // Stopped platforms keep time and pathPhase, so they resume where they stopped.
                this.lowY = this.posY;
                break;
            default:
                break;
        }
    }

    protected final void onSignal(int signal, int x, int y) {
        switch (mode) {
            case 100:
                this.frameRow = signal;
                return;
            case 202:
                // A zero signal stops the platform; any other value starts it.
                pathActive = signal != 0;
                break;
            default:
                break;
        }
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        switch (mode) {
            case 100:
                row = frameRow;
                break;
            case 201:
                // Rows 1 to 3 during the wait and row 4 once falling; time 32768 gives row 3.
                row = 1 + Math.min(3, (int) (time * 3L / 49152L));
                break;
            case 202:
                row = 5;
                break;
            default:
                break;
        }

        GameWorld.drawSprite(g, sheet, posX, posY, xlo, ylo, row, 72);
    }
}
