package unnamed;

public final class Wanderer extends BaseMover
{
	private long wanderRange = 0;
	private int animStep = 0;
	private long targetSpeed = 0;
	private long turnTimer = 0;
	private boolean wasPursuing = false;
	private long pauseTimer = 0;

	public Wanderer(GameWorld world, SpriteSheet image, long x, long y)
	{
		super(world, image, x, y);
	}

	/**
	 * facing in -2..2 is both speed and direction. targetSpeed starts equal to it, so no turn runs at
	 * first.
	 */
	protected final void initAt(int health, long range)
	{
		setLayerPosition(2, originX, originY);
		
		// Default configuration.
		setFlags(true, false, true, false);
		contactDamage = 8;
		
		// Initial direction.
		facing = (world.random.nextInt() < 0 ? -2 : 2);
		verticalDir = (world.random.nextInt() < 0 ? -1 : 1);
	
		this.health = health;
		maxHealth = health;
		wanderRange = range;
		animStep = 0;
		targetSpeed = facing;
		turnTimer = 0;
		wasPursuing = false;
		pauseTimer = 0;
	}

	protected final void update(long diffTicks)
	{
		boolean hittingWall;
		
		// Advance the animation.
		time += diffTicks;

		// Hit? Turn away from the blow.
		if (wasHit)
		{
			targetSpeed = (hitSide << 1);
			turnTimer = 0;
		}
	
		final MotionController motion = world.player;
	
		// Move, default.
		long speed = ((1258291L * facing) >> 1);
		long dx = ((speed * diffTicks) >> 16);
		hittingWall = slideX(dx);
	
		// Time to accelerate/decelerate?
		final long TURN_DELAY = 19660;
	
		boolean pursuing = false;
	
		if (facing != targetSpeed)
		{
			if ((turnTimer += diffTicks) >= TURN_DELAY)
			{
				if (facing < targetSpeed)
					facing += 1;
				else
					facing -= 1;
	
				// Reset the animation.
				if (facing == targetSpeed)
					time = 0;
	
				turnTimer = 0;
			}
		}
		else
		{
			// Turn around at a wall.
			if (hittingWall)
			{
				targetSpeed = -targetSpeed;
				turnTimer = 0;
			}
			else
			{
				// Or *where* are we?
				pursuing = (motion.isActive() && isNearTarget(6291456L, -4194304L, 4194304L));
	
				// Turn back at the ends of the wander range, unless chasing.
				if (dx > 0 && targetSpeed > 0 && posX > (originX + wanderRange) && !pursuing)
				{
					targetSpeed = -2;
					turnTimer = 0;
				}
				else if (dx < 0 && targetSpeed < 0 && posX < (originX - wanderRange) && !pursuing)
				{
					targetSpeed = 2;
					turnTimer = 0;
				}
			}
		}
	
		// Reset the animation after going into pursuit, if necessary.
		if (wasPursuing != pursuing)
		{
			// Restarts the animation whenever pursuit starts or stops.
			time = 0;
			wasPursuing = pursuing;
		}
	
		// Pausing?
		if (pauseTimer > 0)
		{
			time += diffTicks;
	
			if ((pauseTimer -= diffTicks) < 0)
				pauseTimer = 0;
		}
		else
		{
			// Head towards the target's height.
			if (pursuing)
			{
				verticalDir = (motion.posY < posY ? -1 : 1);
				pauseTimer = 0;
			}
	
			// Motion toward larger y is slower (734003) than toward smaller y (1153433), per 65536
			// ticks.
			long vy = (verticalDir > 0 ? 734003L : -1153433L);
			long dy = ((vy * diffTicks) >> 16);
	
			moveY(dy, true);
	
			if (dy > 0)
			{
				time += (diffTicks << 1);
	
				// Turn back down once the 0x40 flag ends, after a random pause.
				if ((world.getFlags(posX, (posY + topOffset)) & 0x40) == 0)
				{
					verticalDir = -1;
					// Masking the sign bit keeps the pause in 0..131071.
					pauseTimer = (world.random.nextLong() & 0x7fffffffffffffffL) % 131072;
				}
			}
	
			if (dy < 0)
			{
				time += (diffTicks >> 1);
	
				// Turn back up on hitting something solid, after a random pause.
				if ((world.getFlags(posX, posY + bottomOffset - 1) & 1) != 0)
				{
					verticalDir = 1;
					pauseTimer = (world.random.nextLong() & 0x7fffffffffffffffL) % 131072;
				}
			}
		}
	
		// Update the collision box.
		switch ((int)(facing))
		{
			// Boxes for -2 and 2 (and -1 and 1) are mirror images. A facing outside -2..2 keeps
			// the previous box.
			case -2:
				setBox(-3565158L, 3774873L, 0, 1363148L);
				break;
			case -1:
				setBox(-2516582L, 2621440L, 0, 1363148L);
				break;
			case 0:
				setBox(-1258291L, 1258291L, 0, 1363148L);
				break;
			case 1:
				setBox(-2621440L, 2516582L, 0, 1363148L);
				break;
			case 2:
				setBox(-3774873L, 3565158L, 0, 1363148L);
				break;
		}
	}

	/**
	 * The walk cycle swaps frames every 1 << 17 ticks of time. Pursuit uses frames 0 and 2 instead
	 * of 0 and 1.
	 */
	protected final void draw(Painter canvas, int ox, int oy)
	{
		// Render a mirrored frame?
		int stride = (wasPursuing ? 2 : 1), frame = 0, gfx = ((facing < 0) ? 1 : 0);

		// Select the correct rendering solution.
		switch ((int)(facing))
		{
			case -2:
				frame = 0 + (stride * (int)((time >> 17) % (2)));
				break;
			case -1:
				frame = 3;
				break;
			case 0:
				frame = 4;
				break;
			case 1:
				frame = 3;
				break;
			case 2:
				frame = 0 + (stride * (int)((time >> 17) % (2)));
				break;
		}

		GameWorld.drawSprite(canvas, sheet, posX, posY, ox, oy, frame, gfx | 64 | 8);
	}
}
