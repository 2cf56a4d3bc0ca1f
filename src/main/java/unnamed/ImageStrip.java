package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered row by row.
 */
public final class ImageStrip
{
	public Image image;
	public int columns;
	public int width;
	public int height;
	public int frameWidth;
	public int frameHeight;

	public ImageStrip(Image image, int columns, int rows)
	{
		this.image = image;
		this.columns = columns;
		frameWidth = width = image.getWidth() / columns;
		frameHeight = height = image.getHeight() / rows;
	}

	/**
	 * Draws one frame with its top left corner at x,y; the caller's clip is left as it was.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void draw(Graphics g, int frame, int x, int y)
	{
		drawFrame(g, frame, x, y);
	}
}
