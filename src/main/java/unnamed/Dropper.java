package unnamed;

public final class Dropper extends PhysicsBody
{
	private boolean catchOnPlatforms = false;

	public Dropper(GameWorld world, SpriteSheet image, long x, long y)
	{
		super(world, image, x, y);
	}

	/**
	 * setVelocity ignores its arguments, so velY starts at 10485760 either way.
	 */
	protected final void init()
	{
		setLayerPosition(1, originX, originY);
		setBox(-524288L, 524288L, -524288L, 524288L);
		setFlags(false, false, false, false);
		setVelocity(0, 10485760L);
	}

	/**
	 * catchOnPlatforms turns true once, while falling above a tile without bit 2. From then on,
	 * moveY also stops on bit 2.
	 */
	protected final void update(long diffTicks)
	{
		if (!catchOnPlatforms && velY < 0 && (world.getFlags(posX + ((leftOffset + rightOffset) >> 1), posY + bottomOffset) & 2) == 0)
			catchOnPlatforms = true;

		// Gravity is 20971520 per 65536 ticks.
		velY -= ((20971520L * diffTicks) >> 16);

		// Fall by that much.
		long dy = ((velY * diffTicks) >> 16);

		// Hit the ground?
		if (moveY(dy, catchOnPlatforms) && dy < 0)
		{
			// Bounces at half the impact speed, at least 5242880. For example, -20971520 gives
			// 10485760.
			velY = Math.max(5242880L, -velY >> 1);
		}

		// Left the world; remove it.
		if (posY + topOffset < 0)
		{
			scheduleRemoval();
			return;
		}
	}

	protected final void draw(Painter canvas, int ox, int oy)
	{
		GameWorld.drawSprite(canvas, sheet, posX, posY, ox, oy, 25, 8 | 64);
	}
}
