/*
 * Flying enemy run as a phase machine, with 16.16 fixed-point values throughout. Phase 1 hovers in
 * eased hops around a drifting origin, 2 dashes at the player in repeated short curves, 3 fires a
 * fan of Sting objects, 4 retreats, 5 falls after death and bounces once, and 6 lies still.
 * configure must run after construction, since it sets the box, health and attack settings and
 * starts the first hover. update handles hits, advances the timers and the current curve, and
 * switches phase; draw picks frames from the phase and time. The curve fields are shared by every
 * moving phase and are reset only through setCurve.
 */
package unnamed;

public final class HoverEnemy extends BaseMover {
	private boolean fast = false;

	private long attackInterval = 0L;

	private long volleyInterval = 0L;

	private int burstCount = 0;

	private long attackTimer = 0L;

	private long volleyTimer = 0L;

	private int phase = 0;

	private long pauseTimer = 0L;

	private int approachCount = 0;

	private boolean attackOnArrival = false;

	private boolean bounced = false;

	private long startX = 0L;

	private long startY = 0L;

	private long endX = 0L;

	private long endY = 0L;

	private long elapsed = 0L;

	private long duration = 0L;

	protected HoverEnemy(GameWorld world, SpriteSheet tiles, long worldX, long worldY) {
		super(world, tiles, worldX, worldY);
	}

	protected final void configure(int health, boolean fast, long attackInterval,
			long volleyInterval, int burstCount) {
		super.setLayerPosition(2, super.originX, super.originY);
		super.setBox(-1468006L, 1677721L, -734003L, 838860L);
		super.contactDamage = 10;
		super.health = super.maxHealth = health;
		this.fast = fast;
		this.attackInterval = attackInterval;
		this.volleyInterval = volleyInterval;
		this.burstCount = burstCount;
		// Anchoring here makes the spawn point the first hover centre.
		this.beginHover(true, false, 0L);
	}

	private final void beginHover(boolean anchorOrigin, boolean pause,
			long pauseTime) {
		if (anchorOrigin) {
			super.originX = super.posX;
			super.originY = super.posY;
		}
		super.setFlags(true, false, true, true);
		if (pause) {
			this.pauseTimer = pauseTime;
		}
		// Each target lies up to about 16.0 from the origin on each axis (999 * 1048576 / 1000),
		// and the duration runs from 0.4 to just under 0.6; for example a random remainder of 100
		// gives 500 << 16 / 1000 = 32768, or 0.5.
		this.setCurve(
				super.posX,
				super.posY,
				super.originX + super.world.random.nextLong() % 1000L
						* 1048576L / 1000L, super.originY
						+ super.world.random.nextLong() % 1000L
						* 1048576L / 1000L,
				((super.world.random.nextLong() & 9223372036854775807L) % 200L + 400L << 16) / 1000L);
		this.phase = 1;
	}

	private final void approachPlayer() {
		super.setFlags(true, true, true, true);
		// The counter is never reset, so successive dashes alternate their aim height for the
		// whole life of the enemy.
		this.approachCount++;

		MotionController con = super.world.player;
		// The aim point lies up to 48.0 either side of the player, since 3000 * 1048576 / 1000 is
		// 48.0.
		long bx = con.posX
				+ (super.world.random.nextLong() % 3000L
						* 1048576L / 1000L);
		long by = con.posY + con.boxBottom + (con.boxTop - con.boxBottom >> 1);
		// Odd counts, the first dash included, aim half a box height above the box middle, which
		// is the top edge when boxTop exceeds boxBottom.
		if (this.approachCount % 2 == 1) {
			by += con.boxTop - con.boxBottom >> 1;
		}
		long distX = bx - super.posX;
		long distY = by - super.posY;
		// A floor of 1.0 avoids dividing by zero when the wasp already sits on the aim point.
		long distance = Math.max(1 << 16, Trig.magnitude(distX, distY));
		// Speed runs from 32.0 to just under 64.0, and the step below has that length, so each
		// dash curve is a hop of that size toward the aim point.
		long speed = ((super.world.random.nextLong() & 9223372036854775807L)
				% 1000L + 1000L)
				* 2097152L / 1000L;
		long stepX = distX * speed / distance;
		long stepY = distY * speed / distance;
		this.setCurve(super.posX, super.posY, super.posX + stepX, super.posY
				+ stepY, 29491L);
		this.phase = 2;
	}

	private final void retreatTo(long dx, long dy, boolean attack) {
		super.setFlags(false, false, false, false);
		this.setCurve(super.posX, super.posY, super.posX + dx, super.posY
				+ dy, 39321L);
		this.phase = 4;
		this.attackOnArrival = attack;
	}

	/**
	 * The only writer of the curve fields; it restarts elapsed so advanceCurve begins from startX
	 * and startY.
	 */
	private final void setCurve(long startX, long startY, long endX, long endY,
			long duration) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.elapsed = 0L;
		this.duration = duration;
	}

	protected final void update(long dt) {
		if (super.wasHit) {
			super.facing = -super.hitSide;
			// If health stays positive the wasp retreats; otherwise it falls in phase 5.
			super.health -= super.hitDamage;
			if (super.health > 0) {
				// The retreat covers 64.0 away from the hit side, and its true flag makes a dash
				// follow.
				this.retreatTo((super.hitSide << 1) * 2097152L, 0L, true);
				super.world.setTrackedEnemy(this);
			} else {
				super.scheduleDeath();

				// The body is thrown 96.0 per unit sideways and 160.0 per unit upward before
				// gravity in phase 5 takes over.
				super.velX = 3L * super.hitSide * 2097152L;
				super.velY = 10485760L;
				super.collidable = false;
				this.phase = 5;
				this.bounced = false;
				super.world.onKilled(this, true);
			}
		}
		MotionController con = super.world.player;

		// Fast wasps move and animate 1.5 times quicker, while the timers still count real dt.
		long timeDelta = this.fast ? dt * 3L >> 1 : dt;
		switch (this.phase) {
		case 1: {
			super.facing = con.posX < super.posX ? -1 : 1;
			super.time += timeDelta;
			// A pause from a volley holds the origin still but leaves the hover curve running;
			// clamping keeps the timer from going negative.
			if (this.pauseTimer > 0L) {
				this.pauseTimer -= dt;
				if (this.pauseTimer < 0L) {
					this.pauseTimer = 0L;
				}
			} else if (super.isNearTarget(6291456L, -8388608L, 8388608L)) {
				long deltaX = con.posX - this.originX;
				long deltaY = con.posY + con.boxTop - this.originY;
				long distance = Math.max(1 << 16,
						Trig.magnitude(deltaX, deltaY));
				// This drifts the origin toward the controller at 48.0 per unit of time (15 *
				// 2097152 / 10).
				originX += deltaX * timeDelta / distance * 15L
						* 2097152L / 10L >> 16;
				originY += deltaY * timeDelta / distance * 15L
						* 2097152L / 10L >> 16;
			}
			// Timers only build while a hop is in progress, and they are checked when it ends,
			// with a due volley taking priority over a due dash.
			if (!this.advanceCurve(timeDelta)) {
				if (this.volleyInterval > 0L
						&& super.isNearTarget(8388608L, -8388608L, 8388608L)) {
					this.volleyTimer += dt;
				}
				if (this.attackInterval > 0L
						&& super.isNearTarget(8388608L, -8388608L, 8388608L)) {
					this.attackTimer += dt;
				}
			} else if (this.volleyInterval > 0L
					&& this.volleyTimer >= this.volleyInterval) {
				this.volleyTimer = 0L;
				this.setFlags(true, false, true, true);
				this.phase = 3;
			} else if (this.attackInterval > 0L
					&& this.attackTimer >= this.attackInterval) {
				this.attackTimer = 0L;
				this.approachPlayer();
			} else {
				this.beginHover(false, false, 0L);
			}
			break;
		}
		case 2:
			super.facing = con.posX < super.posX ? -1 : 1;
			super.time += timeDelta;
			if (this.advanceCurve(timeDelta)) {
				// Dashes chain until a block or a strike on the player sends the enemy into a
				// retreat below.
				this.approachPlayer();
			}
			break;
		case 3:
			super.time += timeDelta;
			this.volleyTimer += dt;
			// 32768 is 0.5 in 16.16.
			if (this.volleyTimer >= 32768L) {
				// The centre angle depends only on which side of the enemy the player stands.
				int center = super.posX < con.posX ? 315 : 225;
				// For example, burstCount 3 at 315 fires at 285, 315 and 345. A burstCount of 0 or
				// less fires nothing, since start is then greater than end.
				int start = center - (this.burstCount - 1) * 15;
				int end = center + (this.burstCount - 1) * 15;
				for (int deg = start; deg <= end; deg += 30) {
					Sting b = new Sting(super.world, super.sheet, super.posX
							+ super.facing * -851968L,
							super.posY + -983040L);
					b.init();
					b.applyForce(6291456L, deg);
					super.world.addedObjects.addElement(b);
				}
				this.volleyTimer = 0L;
				// The pause after a volley is half the volley interval, capped at 1.5.
				this.beginHover(true, true, Math.min(
						this.volleyInterval >> 1, 98304L));
			}
			break;
		case 4:
			super.time += timeDelta;
			if (this.advanceCurve(timeDelta)) {
				if (this.attackOnArrival) {
					this.approachPlayer();
				} else {
					this.beginHover(true, false, 0L);
				}
			}
			break;
		case 5:
			// Gravity of 640.0 per unit squared lowers velY, so a positive y points up.
			super.velY -= 41943040L * dt >> 16;

			// A true result from slideX stops sideways motion.
			if (super.slideX((super.velX * dt >> 16))) {
				super.velX = 0L;
			}
			long diffY = super.velY * dt >> 16;
			// Only a collision while moving down counts as a landing.
			if (super.moveY(diffY, true) && diffY < 0L) {
				if (this.bounced) {
					super.velY = super.velX = 0L;
					this.phase = 6;
				} else {

					// The first landing bounces up at half speed, capped at 128.0, and the second
					// one stops the wasp.
					super.velY = Math.min(8388608L,
							-super.velY >> 1);
					super.velX >>= 1;
					this.bounced = true;
				}
				break;
			}
			// After a fall below zero the enemy is removed and no longer tracked.
			if (super.posY + super.topOffset < 0L) {

				super.scheduleRemoval();
				super.world.clearTrackedEnemy(this);
				return;
			}
		}
		// Phase 4 is skipped so a retreat already under way is not restarted every frame.
		if ((super.blocked || super.struckPlayer) && this.phase != 4) {
			// The retreat goes 48.0 back against the facing and 32.0 up, without a following dash.
			this.retreatTo(-super.facing * 3L * 1048576L, 2097152L, false);
		}
	}

	// Eases along the current curve; returns true once it has finished.
	private final boolean advanceCurve(long dt) {
		// Reaching the duration still returns false on that call; true comes only on the next one.
		// A zero duration returns true at once.
		if (this.elapsed < this.duration) {
			this.elapsed += dt;
			if (this.elapsed > this.duration) {
				this.elapsed = this.duration;
			}
			long pr = this.duration - this.elapsed;
			// The offset scales with the square of the remaining fraction: for a span of 100, half
			// time gives end + 25. Dividing between the multiplies keeps the product small.
			long rx = this.endX + (this.startX - this.endX) * pr
					/ this.duration * pr / this.duration;
			long ry = this.endY + (this.startY - this.endY) * pr
					/ this.duration * pr / this.duration;
			// Moves by the difference from the current position, so a blocked move leaves the
			// enemy short and the next frame aims again from there.
			super.slideX(rx - super.posX);
			super.moveY(ry - super.posY, false);
		} else {
			return true;
		}
		return false;
	}

	protected final void draw(Painter g, final int adjustX, final int adjustY) {
		int frame = 0;
		int frameMode = super.facing < 0L ? 1 : 0;

		switch (this.phase) {
		case 1:
		case 2:
		case 3:

		case 4:
			// Phases 1 to 4 share a two-frame flap that switches every 4096 time units; a dash
			// uses frames 2 and 3 instead.
			frame = 0 + (int) (super.time >> 12 & 1L);

			switch (this.phase) {
			case 2:
				frame += 2;
				break;
			case 3:
				// 10922 is about 1/6 in 16.16, so the frame flashes once per sixth.
				if (this.volleyTimer % 10922L < 10922L / 2) {
					frame += 2;
				}
			}
			break;
		// Falling and lying still both use frame 1 with bit 2 added to the mode.
		case 5:
		case 6:

			frame = 1;
			frameMode |= 2;
			break;
		}

		GameWorld.drawSprite(g, super.sheet, super.posX, super.posY,
				adjustX, adjustY, frame, 0x48 | frameMode);

		switch (this.phase) {
		case 3:
			// Frame 4 is drawn at the same offset where the Sting objects spawn, for as long as
			// the volley is charging.
			GameWorld.drawSprite(g, super.sheet, super.posX + super.facing
					* -851968L, super.posY
					+ -983040L, adjustX, adjustY, 4,
					72);
			break;
		}
	}

}
