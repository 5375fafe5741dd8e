package unnamed;

import java.util.Vector;

public final class TextBlock
{
	/**
	 * The cache check compares the font and text by reference (==), so an equal but distinct
	 * String still triggers a re-layout.
	 */
	public final void layout(TextFont font, String text, int width, int flags)
	{
		// no re-layout needed
		if (this.font == font && this.text == text && this.wrapWidth == width && this.flags == flags)
			return;
		
		// preserve new parameters
		this.font = font; this.text = text; this.wrapWidth = width; this.flags = flags;
		
		// clear and return early for empty state
		if (font == null || text == null)
		{ lineCount = 0; totalHeight = 0; return; }
		
		// words and lines will be filled in this step
		int textLen = text.length();
		char lastChar;
		// position of the last break, -1 if none in the current line
		int wordBegin = -1;
		int wordEnd = 0;
		int lineBegin = 0;
		int lineWidth = 0;
		
		// split input text into lines
		lines.removeAllElements();
		while (wordEnd <= textLen)
		{
			// read new character or space at end
			if(wordEnd < textLen)
				lastChar = text.charAt(wordEnd);
			else
				lastChar = ' ';
			
			// check for linebreak or word-break
			if(lastChar == ' ' || lastChar == '\n')
			{
				// A break needs an earlier space past index 0, so a single word wider than
				// wrapWidth stays on one line. Scanning restarts after that space and measures the
				// overflowing word on the new line.
				if(wordBegin > 0 && lineWidth > wrapWidth)
				{
					// new line cause word exceeds line
					lines.addElement(text.substring(lineBegin, wordBegin));
					wordEnd = wordBegin + 1;
					lineBegin = wordBegin + 1;
					wordBegin = -1;
					lineWidth = 0;
					continue;
				}
				// keep on hitting the breaks
				if(lastChar == '\n')
				{
					lines.addElement(text.substring(lineBegin, wordEnd));
					wordEnd++;
					lineBegin = wordEnd;
					wordBegin = -1;
					lineWidth = 0;
					continue;
				}
				wordBegin = wordEnd;
			}
			// advance width
			lineWidth += font.font.charWidth(lastChar);
			wordEnd++;
		}
		// write last line
		lines.addElement(text.substring(lineBegin));
		lineCount = lines.size();
		// words and lines are done now
		
		// grow the line text array if needed, keeping old entries
		String[] oldTexts = lineTexts;
		// lineTexts only grows. Entries past lineCount are stale, but paint reads only up to
		// lineCount.
		if (oldTexts == null || oldTexts.length < lineCount)
		{
			lineTexts = new String[lineCount];
			if (oldTexts != null)
				System.arraycopy(oldTexts, 0, lineTexts, 0, oldTexts.length);
		}
		lineX = SplashScreen.ensureCapacity(lineX, lineCount);
		lineChars = new int[lineCount][];
		
		maxLineWidth = 0;
		// Always false here, so every lineChars entry stays null and widths come from
		// font.textWidth.
		boolean useCharArrays = false;
		
		for(int l = 0; l < lineCount; ++l)
		{
			String text_line = (String)lines.elementAt(l);
			int lineLen = text_line.length();
			int[] charArray = null;
			
			// curr line's maximum width
			int currLineWidth = 0;
			// horizontal offset of the line
			int currLinex = 0;
			
			// get length of both, per char and wholesome
			if (useCharArrays)
			{
				charArray = new int[lineLen];
				for (int j = 0; j < lineLen; ++j)
				{
					char c = text_line.charAt(j);
					currLineWidth += font.font.charWidth(c);
					charArray[j] = c;
				}
			}
			else
			{
				currLineWidth = font.textWidth(text_line);
			}
			
			// adjust to alignment
			if ((flags & 8) != 0)
				currLinex = (wrapWidth - currLineWidth) >> 1;
			if ((flags & 16) != 0)
				currLinex = wrapWidth - currLineWidth;
			
			// apply computed geometry to data
			lineTexts[l] = text_line;
			lineX[l] = currLinex;
			lineChars[l] = charArray;
			
			// will probably grow bigger until end
			if (maxLineWidth < currLineWidth)
				maxLineWidth = currLineWidth;
		}
		totalHeight = (font.baseline + font.descent) * lineCount;
	}
	
	/**
	 * Requires a prior layout with a non-null font.
	 */
	public final void paint(Painter painter, int x, int y)
	{
		int lineHeight = font.baseline + font.descent;
		
		int clipTop = painter.getClipY();
		int clipBottom = clipTop + painter.getClipHeight();
		
		painter.setFont(font);
		
		for (int i = 0; i < lineCount; i++)
		{
			// draw only lines intersecting the clip region
			if (clipTop < y + lineHeight && y < clipBottom)
				painter.drawText(lineTexts[i], x + lineX[i], y, 36);
			y += lineHeight;
		}
	}
	
	private final Vector lines = new Vector();
	private TextFont font = null;
	private String text = null;
	
	public int wrapWidth = 0;
	private int flags = 0;
	private int lineCount = 0;
	
	private String[] lineTexts = null;
	private int[] lineX = null;
	private int[][] lineChars = null;
	
	public int maxLineWidth = 0;
	public int totalHeight = 0;
}
