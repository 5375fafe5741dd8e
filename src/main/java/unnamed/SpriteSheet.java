package unnamed;

import java.io.DataInputStream;

public final class SpriteSheet
{
	/**
	 * Reads the tile bitmap first, then the tile metadata for it. If the count can't be read,
	 * every array stays null; if reading stops partway, the remaining tiles keep zeros.
	 */
	public static final SpriteSheet load(String imageName, String metaName)
	{
		return SpriteSheet.read(Bitmap.load(imageName), metaName);
	}
	
	private static SpriteSheet read(Bitmap bitmap, String metaName)
	{
		short[] srcX = null; short[] srcY = null;
		short[] widths = null; short[] heights = null;
		short[] offsetX = null; short[] offsetY = null;
		
		System.gc();
		DataInputStream stream = new DataInputStream(ResourceLoader.open(metaName));
		try
		{
			// Layout: the tile count, then six ints per tile (srcX, srcY, width, height, offsetX,
			// offsetY). Each is narrowed to short, so values outside -32768..32767 wrap.
			int tiles = stream.readInt();
			srcX = new short[tiles]; srcY = new short[tiles];
			widths = new short[tiles]; heights = new short[tiles];
			offsetX = new short[tiles]; offsetY = new short[tiles];
			for(int i = 0; i < tiles; ++i)
			{
				srcX[i] = (short) stream.readInt();
				srcY[i] = (short) stream.readInt();
				widths[i] = (short) stream.readInt();
				heights[i] = (short) stream.readInt();
				offsetX[i] = (short) stream.readInt();
				offsetY[i] = (short) stream.readInt();
			}
			stream.close();
		}
		catch(Exception _e) { try { stream.close(); } catch(Exception _f) {} }
		System.gc();
		return new SpriteSheet(bitmap, srcX, srcY, widths, heights, offsetX, offsetY);
	}
	
	private SpriteSheet(Bitmap bitmap, short[] srcX, short[] srcY, short[] widths, short[] heights, short[] offsetX, short[] offsetY)
	{
		this.source = bitmap;
		this.srcX = srcX;
		this.srcY = srcY;
		this.widths = widths;
		this.heights = heights;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public final void drawTile(Painter painter, int x, int y, int index, int flags)
	{
		// bitmask 1: mirrored horizontally
		// bitmask 2: mirrored vertically
		boolean mirrorX = (flags & 1) != 0;
		boolean mirrorY = (flags & 2) != 0;
		
		// get tile dimensions
		short w = widths[index];
		short h = heights[index];
		
		// adjust by current anchor
		int anchorX = 0;
		// Under horizontal mirroring the stored offset counts from the other edge; e.g. w=10,
		// offsetX=2 gives anchor 7.
		if ((flags & 8) != 0) // anchor at the tile's own offset
		{
			anchorX = offsetX[index];
			if (mirrorX)
				anchorX = w - 1 - anchorX;
		}
		else if ((flags & 16) != 0) // anchor at the right edge
			anchorX = w - 1;
		int anchorY = 0;
		if ((flags & 64) != 0) // anchor at the tile's own offset
		{
			anchorY = offsetY[index];
			if (mirrorY)
				anchorY = h - 1 - anchorY;
		}
		else if ((flags & 128) != 0) // anchor at the bottom edge
			anchorY = h - 1;
		
		// compute final position
		int dx = x - anchorX;
		int dy = y - anchorY;
		
		// test if not in clip region
		// if so, don't draw
		if (dx + w <= painter.getClipX())
			return;
		if (dx >= painter.getClipX() + painter.getClipWidth())
			return;
		if (dy + h <= painter.getClipY())
			return;
		if (dy >= painter.getClipY() + painter.getClipHeight())
			return;
		
		// convert mirror bools to transform id
		int tid = 0;
		if (mirrorX)
			tid |= 1;
		if (mirrorY)
			tid |= 2;
		
		// finally draw the thing
		painter.drawRegion(source, dx, dy,
				srcX[index], srcY[index], w, h,
				tid);
	}
	
	/**
	 * indices and transforms hold nine entries in 3x3 order (0 top-left … 8 bottom-right); entry
	 * 4 is never read. Frame tiles sit just outside the x,y,w,h rectangle.
	 */
	public final void drawFrame(Painter painter, int x, int y, int w, int h, int[] indices, int[] transforms, int tm_mts)
	{
		// draw corners
		drawTile(painter, x - 1, y - 1, indices[0], transforms[0] | 16 | 128);
		drawTile(painter, x + w, y - 1, indices[2], transforms[2] | 4 | 128);
		drawTile(painter, x - 1, y + h, indices[6], transforms[6] | 16 | 32);
		drawTile(painter, x + w, y + h, indices[8], transforms[8] | 4 | 32);
		
		// top and bottom
		painter.pushClip();
		// Restricts edge repeats to the interior width, so the last tile is cut at x+w instead of
		// covering the corner.
		painter.intersectClip(x, 0, w, painter.getHeight());
		int i;
		int step;
		
		// The tile width must be positive; otherwise i never advances.
		step = widths[indices[1]];
		for(i = x; i < x + w; i += step)
			drawTile(painter, i, y - 1, indices[1], transforms[1] | 4 | 128);
		
		step = widths[indices[7]];
		for(i = x; i < x + w; i += step)
			drawTile(painter, i, y + h, indices[7], transforms[7] | 4 | 32);
		
		painter.popClip();
		painter.pushClip();
		painter.intersectClip(0, y, painter.getWidth(), h);
		// left and right
		step = heights[indices[3]];
		for(i = y; i < y + h; i += step)
			drawTile(painter, x - 1, i, indices[3], transforms[3] | 16 | 32);
		
		step = heights[indices[5]];
		for(i = y; i < y + h; i += step)
			drawTile(painter, x + w, i, indices[5], transforms[5] | 4 | 32);
		
		painter.popClip();
		// The centre is filled with colour -1, not tiled.
		if(w > 0 && h > 0) // draw center
		{
			painter.setColor(-1);
			painter.fillRect(x, y, w, h, true);
		}
	}
	
	public final short[] widths, heights;
	private final short[] srcX, srcY;
	private final short[] offsetX, offsetY;
	private final Bitmap source;
}
