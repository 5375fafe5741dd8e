/*
 * A straight-flying projectile with 5 contact damage that removes itself when blocked, on striking
 * the player or being hit, on leaving bounds, or on entering a solid, where it also spawns a
 * spark; it alternates two sprite frames as it flies.
 */
package unnamed;

public final class Sting extends BaseMover {
	protected Sting(GameWorld gameWorld, SpriteSheet spriteSheet, long posX, long posY) {
		super(gameWorld, spriteSheet, posX, posY);
	}

	protected final void init() {
		setLayerPosition(2, originX, originY);
		setBox(-314572L, 314572L, -314572L, 314572L);
		setFlags(true, true, true, false);
		this.contactDamage = 5;
	}

	protected final void update(long delta) {
		// Any collision outcome ends the sting instead of bouncing it.
		if (this.blocked || this.struckPlayer || this.wasHit) {
			scheduleRemoval();
			return;
		}

		// Velocities are per 65536 units of delta.
		this.posX += (velX * delta) >> 16;
		this.posY += (velY * delta) >> 16;

		if (removeIfOutOfBounds())
			return;
		if (removeIfInSolid()) {
			this.world.spawnSpark(this.posX, this.posY);
			return;
		}

		this.facing = (velX < 0) ? -1 : 1;
		this.time += delta;
	}

	protected final void draw(Painter g, int x, int y) {
		// Bit 13 of time alternates frames 4 and 5 every 8192 units.
		world.drawSprite(g, sheet, posX, posY, x, y, 4 + (int) ((time >> 13) & 1L), 72);
	}
}
