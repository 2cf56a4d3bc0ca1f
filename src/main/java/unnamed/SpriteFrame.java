package unnamed;

/**
 * One sprite's rectangle on the in-game sheet, as gfx.obj lists it.
 */
public final class SpriteFrame
{
	public int x;
	public int y;
	public int width;
	public int height;

	public SpriteFrame(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
