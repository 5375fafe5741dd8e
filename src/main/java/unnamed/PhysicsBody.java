package unnamed;

/**
 * Positions are fixed point. One tile spans 1 << 21 (2097152) units, and y grows upward. Tile flag
 * bit 1 is solid, bit 2 blocks only as tested per method, and bit 4 marks a slope with its own
 * surface height.
 */
public abstract class PhysicsBody
{
	protected final GameWorld world;
	protected final SpriteSheet sheet;
	
	protected long originX = 0;
	protected long originY = 0;

	protected int layer = 0;
	
	protected long posX = 0;
	protected long posY = 0;
	
	protected long leftOffset = 0;
	protected long rightOffset = 0;
	protected long bottomOffset = 0;
	protected long topOffset = 0;
	
	protected boolean collidable = false;

	protected boolean harmful = false;
	protected boolean parryable = false;
	protected boolean hittable = false;
	protected boolean bleeds = false;

	protected boolean blocked = false;
	protected boolean struckPlayer = false;
	protected boolean wasHit = false;

	protected long hitSide = 0;

	protected int hitDamage = 0;
	protected int contactDamage = 0;

	protected long velX = 0;
	protected long velY = 0;
	protected long lowY = 0;
	protected long facing = 0;
	protected long verticalDir = 0;
	protected long time = 0;

	protected int health = 0;
	protected int maxHealth = 0;

	protected PhysicsBody(GameWorld world, SpriteSheet image, long x, long y)
	{
		this.world = world;
		sheet = image;

		// Remember the origin.
		originX = x;
		originY = y;
	}

	protected final void setLayerPosition(int s, long x, long y)
	{
		layer = s;
		posX = x;
		posY = y;
	}

	// The arguments are ignored; always sets the same velocity.
	protected final void setVelocity(long vx, long vy)
	{
		velX = 0;
		velY = 10485760;
	}

	/**
	 * Drops 16 fraction bits from the trig product, so s is scaled by cos/sin of r.
	 */
	protected final void applyForce(long s, int r)
	{
		// Apply the force.
		velX = (Trig.cos(r) * s) >> 16;
		velY = (Trig.sin(r) * s) >> 16;
	}
	protected final void setBox(long l, long r, long b, long t)
	{
		leftOffset = l;
		rightOffset = r;
		bottomOffset = b;
		topOffset = t;
	}

	protected final void setFlags(boolean harmful, boolean parryable, boolean hittable, boolean bleeds)
	{
		collidable = true;
		
		this.harmful = harmful;
		this.parryable = parryable;
		this.hittable = hittable;
		this.bleeds = bleeds;
	}

	// Returns 1 if a wall was hit, 2 if an edge was reached.
	protected final int moveX(long dx)
	{
		// Moves at most one tile per pass so no tile is stepped over.
		final int TILE_SIZE = 2097152;
		boolean cliff = false, wall = false;
		boolean acrossSlope;
		long step, nx;
		int bits;

		// Try to cross as much as we can to the destination we want.
		while (!wall && dx != 0)
		{
			if (dx < 0) step = Math.max(-TILE_SIZE, dx);
			else step = Math.min(TILE_SIZE, dx);

			// Are we across a slope?
			acrossSlope = ((world.getFlags(posX, posY) & 4) != 0);

			// Cross it.
			posX += step;

			// Are we drilling through a wall?
			if (step > 0)
			{
				// On the right (front) side.
				nx = posX + rightOffset;

				// A solid tile ahead is a wall, unless we stand on a slope and the tile above it
				// is open.
				if ((world.getFlags(nx, posY) & 1) != 0)
				{
					// On a slope it's only a wall if the tile above is solid too.
					if (acrossSlope && (world.getFlags(nx, (posY + TILE_SIZE)) & 1) == 0)
						;
					else
					{
						cliff = false;
						wall = true;
						// Snaps to one unit before the tile boundary. For example, nx 5000000
						// becomes 4194304 - 1 = 4194303.
						nx = (nx - (nx % TILE_SIZE)) - 1;
					}
				}
				else
				{
					// Or are we running into 'empty' space?
					if (((bits = world.getFlags(nx, (posY - TILE_SIZE))) & 3) == 0 && (bits & 4) == 0)
					{
						// Nothing solid or sloped below the front edge: stop there and report an
						// edge.
						cliff = true;
						nx = (nx - (nx % TILE_SIZE)) - 1;
					}
				}

				// Converts the clamped edge back to the body position.
				posX = (nx - rightOffset);
			}
			else if (step < 0)
			{
				// On the left (back) side.
				nx = posX + leftOffset;

				// Stuck?
				if ((world.getFlags(nx, posY) & 1) != 0)
				{
					// On a slope it's only a wall if the tile above is solid too.
					if (acrossSlope && (world.getFlags(nx, (posY + TILE_SIZE)) & 1) == 0)
						;
					else
					{
						wall = true;
						// Snaps to the first unit of the next tile.
						nx = ((nx + TILE_SIZE) - ((nx + TILE_SIZE) % TILE_SIZE));
					}
				}
				else
				{
					// Or are we running into 'empty' space?
					if (((bits = world.getFlags(nx, (posY - TILE_SIZE))) & 3) == 0 && (bits & 4) == 0)
					{
						cliff = true;
						nx = ((nx + TILE_SIZE) - ((nx + TILE_SIZE) % TILE_SIZE));
					}
				}

				posX = (nx - leftOffset);
			}

			// Calculate the new floor/ceiling height.
			if ((world.getFlags(posX, posY) & 1) != 0)
			{
				// Are we exiting a slope?
				if (acrossSlope && (world.getFlags(posX, (posY + TILE_SIZE)) & 1) == 0)
					posY += TILE_SIZE;
			}
			else if (((bits = world.getFlags(posX, (posY - TILE_SIZE))) & 3) == 0
			&& (bits & 4) != 0)
				posY -= TILE_SIZE;

			// And finally adjust for (possible) slope steepness.
			posY = (posY - (posY % TILE_SIZE)) + world.groundHeight(posX, posY);

			dx -= step;
		}

		return (wall ? 1 : 0) | (cliff ? 2 : 0);
	}

	// Slides horizontally and stops at the first wall.
	protected final boolean slideX(long dx)
	{
		// Walls are probed at the box's vertical centre.
		long step, nx, ny = posY + ((bottomOffset + topOffset) >> 1);

		// Try to slide as much as we can.
		while (dx != 0)
		{
			if (dx < 0) step = Math.max(-(1 << 21), dx);
			else step = Math.min(1 << 21, dx);

			posX += step;

			if (step > 0)
			{
				// Did we hit a wall on the right?
				if ((world.getFlags((nx = (posX + rightOffset)), ny) & 1) != 0)
				{
					// Back off to the tile edge.
					posX = (nx - (nx % (1 << 21))) - 1 - rightOffset;
					return true;
				}
			}
			else if (step < 0)
			{
				// Did we hit a wall on the left?
				if ((world.getFlags((nx = (posX + leftOffset)), ny) & 1) != 0)
				{
					// Back off to the tile edge.
					posX = (nx - (nx % (1 << 21)) + (1 << 21)) - leftOffset;
					return true;
				}
			}

			dx -= step;
		}

		return false;
	}

	protected final boolean moveY(long dy, boolean platforms)
	{
		// Floors and ceilings are probed at the box's horizontal centre.
		long step, ny, surface, nx = posX + ((leftOffset + rightOffset) >> 1);
		int bits;

		// Try to cross as much as we can.
		while (dy != 0)
		{
			if (dy < 0) step = Math.max(-(1 << 21), dy);
			else step = Math.min(1 << 21, dy);

			// Move it.
			posY += step;

			if (step > 0)
			{
				if ((world.getFlags(nx, (ny = (posY + topOffset))) & 1) != 0)
				{
					// Stop at the tile edge.
					posY = (ny - (ny % (1 << 21))) - 1 - topOffset;
					return true;
				}
			}
			else if (step < 0)
			{
				// Bit 2 blocks a negative step only when platforms is true. Positive steps test bit 1
				// alone.
				if (((bits = world.getFlags(nx, (ny = (posY + bottomOffset)))) & (1 | (platforms ? 2 : 0))) != 0)
				{
					// Stop at the tile edge.
					posY = (ny - (ny % (1 << 21))) + (1 << 21) - bottomOffset;
					return true;
				}
				else if ((bits & 4) != 0)
				{
					// Did we hit a slope?
					if ((ny % (1 << 21)) < (surface = world.groundHeight(nx, ny)))
					{
						// Rests on the slope surface inside the tile, not on its boundary.
						posY = (ny - (ny % (1 << 21))) + surface - bottomOffset;
						return true;
					}
				}
			}

			dy -= step;
		}

		return false;
	}

	// Removes the body when it ends up inside a solid tile.
	protected final boolean removeIfInSolid()
	{
		if ((world.getFlags(posX, posY) & 1) != 0)
		{
			scheduleRemoval();
			return true;
		}

		return false;
	}

	protected final boolean removeIfOutOfBounds()
	{
		// A body is removed only while moving further out, so one entering from outside survives.
		if ((velX < 0 && posX + rightOffset < 0)
		|| (velX > 0 && posX + leftOffset >= world.worldWidth)
		|| (velY < 0 && posY + topOffset < 0)
		|| (velY > 0 && posY + bottomOffset >= world.worldHeight))
		{
			scheduleRemoval();
			return true;
		}

		return false;
	}

	/**
	 * Look-ahead is facing * distance, so facing and speed set its side and length. For example,
	 * facing 2 and distance 6291456 give 12582912. With facing 0 the horizontal check is skipped.
	 */
	protected final boolean isNearTarget(long distance, long min, long max)
	{
		
		MotionController motion;
		long targetX = (motion = world.player).posX + ((motion.boxLeft + motion.boxRight) >> 1);
		long centerX = posX + ((leftOffset + rightOffset) >> 1);
		long dx;
	
		// Don't run towards something if we aren't facing in the right direction.
		if ((dx = (facing * distance)) > 0)
		{
			if (targetX < centerX || targetX > (centerX + dx))
				return false;
		}
		else if (dx < 0)
		{
			if (targetX > centerX || targetX < (centerX + dx))
				return false;
		}
	
		// Over and under.
		long dy = motion.posY + ((motion.boxBottom + motion.boxTop) >> 1) - (posY + ((bottomOffset + topOffset) >> 1));
	
		return (dy >= min && dy <= max);
	}

	protected final void scheduleRemoval()
	{
		world.removedObjects.addElement(this);
	}

	/**
	 * Layer 4 is set before queuing.
	 */
	protected final void scheduleDeath()
	{
		layer = 4;
		world.addedBackObjects.addElement(this);
	}

	protected abstract void update(long diff);

	protected abstract void draw(Painter canvas, int ox, int oy);

	protected void onSignal(int arg1, int arg2, int arg3)
	{
	}
}
