package unnamed;

/**
 * Projectile that flies in a straight line; it is removed when it leaves the map, hits a solid tile or is hit.
 */
public final class Shard extends BaseMover {
    protected Shard(GameWorld world, SpriteSheet sheet, long x, long y) {
        super(world, sheet, x, y);
    }

    protected final void setup() {
        setLayerPosition(2, originX, originY);
        setBox(-314572L, 314572L, -314572L, 314572L);
        setFlags(true, true, true, false);
        contactDamage = 5;
    }

    protected final void update(long dt) {
        // Any contact flag ends the shard before it moves.
        if (blocked || struckPlayer || wasHit) {
            scheduleRemoval();
            return;
        }

        posX += velX * dt >> 16;
        posY += velY * dt >> 16;

        if (removeIfOutOfBounds()) {
            return;
        }

        // Only a solid tile reports a landing to the world; leaving the map does not.
        if (removeIfInSolid()) {
            this.world.spawnSpark(posX, posY);
            return;
        }

        facing = velX < 0L ? -1 : 1;
        time += dt;
    }

    protected final void draw(Painter g, int xlo, int ylo) {
        int flip = facing < 0L ? 1 : 0;
        GameWorld.drawSprite(g, sheet, posX, posY, xlo, ylo, 18, 0x48 | flip);
    }
}
