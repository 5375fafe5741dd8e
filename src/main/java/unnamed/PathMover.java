package unnamed;

/**
 * Multi-purpose map object: a static frame (mode 100), a timed spawner of falling markers (mode 200), a falling
 * marker (mode 201), or a platform moving back and forth along a path that carries the player (mode 202).
 */
public final class PathMover extends PhysicsBody {
    private static final int GONE = 200;    // timed spawner
    private int mode = 0;
    private int frame2 = 0;
    private long pauseTimer = 0L;
    private long pauseLimit = 0L;
    private boolean stuck2 = false;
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

    protected final void configure(long left, long top, long right, long bottom, int selector, int edge) {
        setBox(left, top, right, bottom);
        setStatePosition(selector, originX, originY);
        mode = 100;
        // frame2 is the drawn row in mode 100; onHit replaces it with the region.
        this.frame2 = edge;
    }

    protected final void waitPause(long delay) {
        setStatePosition(0, originX, originY);
        mode = GONE;
        // Starting the timer at the limit makes the first marker appear on the first update, then
        // one every delay.
        this.pauseTimer = delay;
        pauseLimit = delay;
    }

    protected final void setPath(boolean side, long startX, long startY, long endX, long endY, long crossTime) {
        setStatePosition(5, originX, originY);
        setBox(-2097152L, 2097152L, -2097152L, 0L);
        mode = 202;
        pathActive = side;
        this.pathOriginX = startX;
        this.pathOriginY = startY;
        this.pathTargetX = endX;
        this.pathTargetY = endY;
        // crossTime divides the interpolation in update, so it must be non-zero. side decides
        // whether the platform starts moving.
        this.pathDuration = crossTime;
    }

    protected final void update(long dt) {
        switch (mode) {
            case 100:
                return;
            case GONE:
                // At the deadline, spawn a falling marker and hand it to the mover list.
                pauseTimer += dt;
                if (pauseTimer < pauseLimit) {
                    return;
                }

                pauseTimer = 0L;
                PathMover marker = new PathMover(this.world, sheet, this.posX, this.posY);
                marker.setStatePosition(3, marker.originX, marker.originY);
                marker.setBox(-293601L, 293601L, -629145L, 209715L);
                marker.setFlags(false, false, true, false);
                marker.frameCount = 5;
                marker.mode = 201;
                // Added to addedObjects, where it runs as mode 201.
                this.world.addedObjects.addElement(marker);
                return;
            case 201:
                // Falling marker: wait, then fall; once it has been in open space, hitting solid ends it in a puff.
                dirY += dt;
                // It hangs still for 49152 (0.75 in 16.16), then falls under its own gravity.
                if (dirY >= 49152L) {
                    velY -= 10485760L * dt >> 16;
                    this.posY += velY * dt >> 16;
                    canClimb = true;
                }

                // Flags 0x41 clear means open space. A marker spawned inside solid keeps falling
                // until it has been in open space once.
                if ((this.world.getFlags(this.posX, this.posY) & 0x41) == 0) {
                    stuck2 = true;
                    return;
                }

                if (stuck2) {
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
                            dirY += dt;
                            // dirY ping-pongs between 0 and pathDuration, flipping the phase at
                            // each end.
                            if (dirY >= pathDuration) {
                                dirY = pathDuration;
                                pathPhase = 1;
                            }
                            break;
                        case 1:
                            dirY -= dt;
                            if (dirY <= 0L) {
                                dirY = 0L;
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
                    this.posX = pathOriginX + dirY * (pathTargetX - pathOriginX) / pathDuration;
                    this.posY = pathOriginY + dirY * (pathTargetY - pathOriginY) / pathDuration;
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

                    // accelX keeps the lower of this update's two heights.
                    this.accelX = Math.min(this.posY, oy);
                    return;
                }

                // Stopped platforms keep dirY and pathPhase, so they resume where they stopped.
                this.accelX = this.posY;
                break;
            default:
                break;
        }
    }

    protected final void onHit(int region, int x, int y) {
        switch (mode) {
            case 100:
                this.frame2 = region;
                return;
            case 202:
                // A zero region stops the platform; any other value starts it.
                pathActive = region != 0;
                break;
            default:
                break;
        }
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int row = 0;
        switch (mode) {
            case 100:
                row = frame2;
                break;
            case 201:
                // Rows 1 to 3 during the wait and row 4 once falling; dirY 32768 gives row 3.
                row = 1 + Math.min(3, (int) (dirY * 3L / 49152L));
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
