/*
 * Moves a short-lived projectile under constant downward acceleration and removes it once it is
 * blocked, hits the player, is hit, leaves the bounds or enters a solid, where it also spawns a
 * spark; drawing cycles flip bits over its elapsed time.
 */
package unnamed;

public final class Smoke extends BaseMover {
	protected Smoke(GameWorld gameState, SpriteSheet tileMap, long posX,
			long posY) {
		super(gameState, tileMap, posX, posY);
	}

	protected final void reset() {
		super.setLayerPosition(2, super.originX, super.originY);
		// The box reaches equally on each side of the position.
		super.setBox(-314572L, 314572L, -314572L, 314572L);
		super.setFlags(true, true, true, false);
		super.contactDamage = 5;
	}

	protected final void update(final long timeDelta) {
		if (super.blocked || super.struckPlayer || super.wasHit) {
			super.scheduleRemoval();
			return;
		}
		// Products are shifted right 16, so timeDelta is 16.16 fixed point: a delta of 65536
		// lowers velY by 10485760.
		super.velY -= 10485760L * timeDelta >> 16;
		super.posX += (super.velX * timeDelta) >> 16;
		super.posY += (super.velY * timeDelta) >> 16;
		if (super.removeIfOutOfBounds()) {
			return;
		}
		if (super.removeIfInSolid()) {
			super.world.spawnSpark(super.posX, super.posY);
			return;
		}
		// Zero velocity counts as facing right.
		super.facing = super.velX < 0L ? -1 : 1;
		super.time += timeDelta;
	}

	protected final void draw(final Painter g, final int adjustX,
			final int adjustY) {
		// Bit 0 starts from facing, bit 1 is added below, and both are ORed into 0x48.
		int frameMode = super.facing < 0L ? 1 : 0;
		// Each step of time >> 13 is one quarter of a four-step cycle, so the horizontal and
		// vertical flips alternate out of step.
		if (((super.time >> 13) + 1L & 3L) < 2L) {
			frameMode ^= 1;
		}
		if ((super.time >> 13 & 3L) < 2L) {
			frameMode |= 2;
		}
		GameWorld.drawSprite(g, super.sheet, super.posX, super.posY,
				adjustX, adjustY, 4, 0x48 | frameMode);
	}
}
