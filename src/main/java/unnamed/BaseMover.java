/*
 * Abstract body base that only passes its constructor arguments to PhysicsBody.
 */
package unnamed;

public abstract class BaseMover extends PhysicsBody
{
	public BaseMover(GameWorld world, SpriteSheet image, long x, long y)
	{
		super(world, image, x, y);
	}
}
