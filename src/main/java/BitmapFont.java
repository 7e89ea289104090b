/*
 * Loads a bitmap-font description from a byte array and uses it to measure text and split it into
 * lines. The constructor reads glyph widths, spacing and a character list. buildLookup sorts those
 * characters alongside their glyph numbers so that findGlyph can binary-search them. measureRange
 * and measureIndices sum glyph widths, counting characters without a glyph as spaceWidth, and
 * splitGlyphs wraps at those unmapped glyphs using measureIndices. drawText draws no glyphs: it
 * lays the text out with WrappedText in the system font and reuses the last block while the text
 * range and position are unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Set from the system small font in the constructor.
	 */
	public final int lineHeight;
	public int spaceWidth;
	public int charSpacing;
	/**
	 * Pixel width of each glyph, indexed by glyph number; its length is the glyph count.
	 */
	private byte[] glyphWidths;
	/**
	 * x offset of each glyph within its row, filled by computeOffsets.
	 */
	private int[] glyphOffsets;
	private int cellHeight;
	private int cellWidth;
	/**
	 * sortedChars is kept in ascending order, and sortedIndices[i] holds the glyph number of
	 * sortedChars[i].
	 */
	private char[] sortedChars;
	private short[] sortedIndices;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Last layout built by drawText, reused while lastText, lastX and lastY match the request.
	 */
	public WrappedText textBlock;
	public String lastText = "";
	private int lastX;
	private int lastY;
	/**
	 * Scratch space for splitGlyphs, grown on demand.
	 */
	public int[] splitBuffer = new int[20];

	public BitmapFont(byte[] data) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);

		try {
			// Read order: an int that is skipped, the glyph count, one width byte per glyph, space
			// width, character spacing, a skipped byte, an image length and its bytes, cell width,
			// cell height, then one char per glyph.
			input.readInt();
			this.glyphWidths = new byte[input.readInt()];

			int i;
			for(i = 0; i < this.glyphWidths.length; ++i) {
				this.glyphWidths[i] = input.readByte();
			}

			this.spaceWidth = input.readByte();
			this.charSpacing = input.readByte();
			input.readByte();
			byte[] imageData = new byte[input.readInt()];

			for(i = 0; i < imageData.length; ++i) {
				imageData[i] = input.readByte();
			}

			Image.createImage(imageData, 0, imageData.length);
			this.cellWidth = input.readByte();
			this.cellHeight = input.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// The characters are read in a separate try, so an early end of data leaves the values
			// already read in place; buildLookup is then skipped and the lookup arrays stay null.
			char[] chars = new char[this.glyphWidths.length];

			for(int i = 0; i < chars.length; ++i) {
				chars[i] = input.readChar();
			}

			this.buildLookup(chars);
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.lineHeight = defaultFont.getHeight();
		// cellHeight is passed as the row length, so offsets restart every cellHeight glyphs.
		this.computeOffsets(this.cellWidth, this.cellHeight, this.glyphWidths);
	}

	// Fills the per-row x offsets of each glyph and returns the widest glyph
	private int computeOffsets(int columns, int rowLength, byte[] widths) {
		this.glyphOffsets = new int[this.glyphWidths.length];
		int offset = 0;
		byte widest = 0;

		for(int i = 0; i < this.glyphWidths.length; ++i) {
			// Example with widths {3, 4, 5, 2} and row length 2: offsets become {0, 3, 0, 5} and
			// the widest is 5.
			if (i % rowLength == 0) {
				offset = 0;
			}

			this.glyphOffsets[i] = offset;
			offset += this.glyphWidths[i];
			if (this.glyphWidths[i] > widest) {
				widest = this.glyphWidths[i];
			}
		}

		return widest;
	}

	// Sorts the characters (insertion sort) keeping their glyph indices alongside
	public final void buildLookup(char[] chars) {
		this.sortedChars = new char[chars.length];
		System.arraycopy(chars, 0, this.sortedChars, 0, chars.length);
		this.sortedIndices = new short[chars.length];

		for(int i = 0; i < this.sortedIndices.length; ++i) {
			this.sortedIndices[i] = (short)i;
		}

		// Each character moves left past larger ones, and its glyph number is swapped in step:
		// chars {'c','a','b'} give sortedChars {'a','b','c'} and sortedIndices {1, 2, 0}.
		for(int i = 1; i < this.sortedChars.length; ++i) {
			for(int j = i; j > 0 && this.sortedChars[j - 1] > this.sortedChars[j]; --j) {
				char ch = this.sortedChars[j];
				short index = this.sortedIndices[j];
				this.sortedChars[j] = this.sortedChars[j - 1];
				this.sortedIndices[j] = this.sortedIndices[j - 1];
				this.sortedChars[j - 1] = ch;
				this.sortedIndices[j - 1] = index;
			}
		}

	}

	public final void drawText(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
		// The wrapped block is rebuilt only when the drawn range of the text or its position
		// changes. Otherwise the previous block is redrawn, in a colour chosen by screen state 1000.
		String range = text.substring(offset, offset + length);
		if (!this.lastText.equals(range) || this.lastX != x || this.lastY != y) {
			this.lastText = range;
			this.lastX = x;
			this.lastY = y;

			g.setColor(16777215);
			// Wraps at a fixed width of 195 and starts later lines at x, the same as the first
			// line.
			textBlock = new WrappedText(range, 195, 138, x, y, x);
			if (GameScreen.screenState == 1000) {
				textBlock.drawLines(g, anchor, 15815695);
			} else {
				textBlock.drawLines(g, anchor, 16777215);
			}
		} else {
			if (GameScreen.screenState == 1000) {
				textBlock.drawLines(g, anchor, 15815695);
			} else {
				textBlock.drawLines(g, anchor, 16777215);
			}
		}
	}

	public final int measureText(String text) {
		return this.measureRange(text, 0, text.length());
	}

	/**
	 * Each character adds its glyph width, or spaceWidth when it has none, plus charSpacing. One
	 * spacing is taken off at the end because none follows the last character. Widths 5 and 3 with
	 * spacing 1 give 6 + 4 - 1 = 9, and an empty range gives -charSpacing.
	 */
	public final int measureRange(String text, int offset, int length) {
		int width = 0;
		int end = offset + length;

		for(int i = offset; i < end; ++i) {
			short glyph;
			if ((glyph = this.findGlyph(text.charAt(i))) != -1) {
				width += this.glyphWidths[glyph] + this.charSpacing;
			} else {
				width += this.spaceWidth + this.charSpacing;
			}
		}

		return width - this.charSpacing;
	}

	/**
	 * Same sum as measureRange but over glyph numbers already looked up, with -1 counted as
	 * spaceWidth.
	 */
	public final int measureIndices(short[] glyphs, int offset, int length) {
		int width = 0;
		int end = offset + length;

		for(int i = offset; i < end; ++i) {
			if (glyphs[i] != -1) {
				width += this.glyphWidths[glyphs[i]] + this.charSpacing;
			} else {
				width += this.spaceWidth + this.charSpacing;
			}
		}

		return width - this.charSpacing;
	}

	public final short[] toGlyphIndices(String text) {
		return this.toGlyphIndexRange(text, 0, text.length());
	}

	/**
	 * Each character is found by a linear scan of sortedChars, which ends at the first match by
	 * jumping j to the end; characters not in the font become -1.
	 */
	public final short[] toGlyphIndexRange(String text, int offset, int length) {
		char[] chars = text.toCharArray();
		short[] glyphs = new short[length];

		for(int i = 0; i < glyphs.length; ++i) {
			glyphs[i] = -1;

			for(int j = 0; j < this.sortedChars.length; ++j) {
				if (chars[offset + i] == this.sortedChars[j]) {
					glyphs[i] = this.sortedIndices[j];
					j = this.sortedChars.length;
				}
			}
		}

		return glyphs;
	}

	// Binary search in the sorted characters; -1 when the glyph is missing
	private short findGlyph(char ch) {
		// Needs at least one sorted character, because both ends are read before the search.
		short glyph = -1;
		int low = 0;
		int high = this.sortedChars.length - 1;
		int mid = this.sortedChars.length >> 1;
		boolean found = false;
		// Both ends are checked first because the loop below stops once low and high are adjacent
		// and never tests them.
		if (ch == this.sortedChars[0]) {
			found = true;
			glyph = this.sortedIndices[0];
		}

		if (ch == this.sortedChars[high]) {
			found = true;
			glyph = this.sortedIndices[high];
		}

		// Example with sortedChars {a, c, e, g}: for 'c', mid 2 holds 'e' so high becomes 2, then
		// mid 1 holds 'c' and it is found. For 'd', low becomes 1 at mid 1, and the loop stops
		// with high 2 and returns -1.
		while(!found && low != high && high - low != 1) {
			if (ch < this.sortedChars[mid]) {
				high = mid;
			} else if (ch > this.sortedChars[mid]) {
				low = mid;
			} else {
				glyph = this.sortedIndices[mid];
				found = true;
			}

			// Shift binds looser than addition, so this is (low + high) / 2.
			mid = low + high >> 1;
		}

		return glyph;
	}

	public final int[] splitIndices(String text, char delimiter, int maxWidth) {
		// A delimiter without a glyph maps to -1, the same value as every unmapped character, so
		// each of those then ends a line as a delimiter.
		return this.splitGlyphs(this.toGlyphIndices(text), this.findGlyph(delimiter), maxWidth);
	}

	// Returns pairs of (start, length) for each line of the wrapped glyphs
	public final int[] splitGlyphs(short[] glyphs, short delimiter, int maxWidth) {
		// Same wrapping as BaseCanvas.splitText, but break points are glyphs equal to -1 and
		// widths come from measureIndices.
		int lineStart = 0;
		int count = 0;
		// Two entries a line, and at most one line more than there are glyphs.
		if (this.splitBuffer.length < (glyphs.length + 1) * 2) {
			this.splitBuffer = new int[(glyphs.length + 1) * 2];
		}

		int lastBreak = 0;
		int width = 0;

		for(int pos = 0; pos < glyphs.length; ++pos) {
			// The delimiter test comes first, so a delimiter glyph forces a line end whatever the
			// width.
			if (glyphs[pos] == delimiter) {
				this.splitBuffer[count++] = lineStart;
				this.splitBuffer[count++] = pos - lineStart;
				lastBreak = pos;
				lineStart = pos + 1;
			} else if (glyphs[pos] == -1 || pos == glyphs.length - 1) {
				if ((width = this.measureIndices(glyphs, lineStart, pos - lineStart)) <= maxWidth && pos != glyphs.length - 1) {
					lastBreak = pos;
				} else {
					if (pos == glyphs.length - 1 && width <= maxWidth) {
						lastBreak = glyphs.length;
					}
					// A line with no break point yet ends after its first word, however wide.
					if (lastBreak <= lineStart) {
						lastBreak = pos == glyphs.length - 1 ? glyphs.length : pos;
					}

					// The break glyph itself is skipped: the next line starts one past lastBreak.
					this.splitBuffer[count++] = lineStart;
					this.splitBuffer[count++] = lastBreak - lineStart;
					lineStart = lastBreak + 1;
					if (pos == glyphs.length - 1 && lineStart < glyphs.length) {
						lastBreak = glyphs.length;
						this.splitBuffer[count++] = lineStart;
						this.splitBuffer[count++] = lastBreak - lineStart;
					}
				}
			}
		}

		// Trimmed copy, because splitBuffer is kept and reused across calls.
		int[] result = new int[count];
		System.arraycopy(this.splitBuffer, 0, result, 0, result.length);
		return result;
	}
}
