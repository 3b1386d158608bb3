/*
 * Loads a bitmap font from a resource and draws its glyphs as ARGB pixels. load reads a header
 * (cell size, glyph count, row-width flag), then the character codes, packed row bitmaps and
 * per-glyph widths, and attaches the result to the sheet's glyphs field. While outlined is set,
 * each row is widened to two bits per pixel so a one-pixel outline can be drawn around every
 * glyph. drawChar finds a glyph by linear search, fills the shared buffer with the chosen color
 * pair and hands it to drawRGB; it draws nothing until load has read all row data.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font loaded from a binary resource.
 */
final class PicFont
{
	private char[] chars;
	private byte[] widths;

	private short[] shortRows;
	private int[] intRows;
	private int[] maskRows;
	private long[] longRows;

	private boolean twoByte, loaded;
	private int[] buffer;

	private boolean ready = false;
	private boolean outlined = true;
	private int cellSize;

	/** Color pairs (outline, fill) selectable per drawn character. */
	private int[][] offsetTable;

	/**
	 * Read or set outside this class only; nothing here changes it.
	 */
	int length = 0;

	/**
	 * Loads a font from the given resource into the sheet's glyphs.
	 */
	public static void load(String string, SpriteSheet sheet, int[][] offsets)
	{
		InputStream stream = null;

		try
		{
			stream = "".getClass().getResourceAsStream(string);
			sheet.glyphs = new PicFont();

			try
			{
				sheet.glyphs.cellSize = readInt(stream);
				int numGlyphs = readInt(stream);
				sheet.glyphs.twoByte = stream.read() == 1;
				sheet.glyphs.chars = new char[numGlyphs];

				for (int i = 0; i < numGlyphs; i++)
				{
					sheet.glyphs.chars[i] = readChar(stream);
				}

				// Each glyph has cellSize rows of 4 bytes, or 2 bytes in two-byte mode; with
				// cellSize 16 and two-byte rows that is 32 bytes per glyph.
				int bytes = sheet.glyphs.cellSize * 4;

				if (sheet.glyphs.twoByte)
				{
					bytes /= 2;
				}
				byte[] array = new byte[numGlyphs * bytes];
				// loaded is true only when one read fills the whole array; otherwise the row
				// arrays and widths stay null.
				sheet.glyphs.loaded = stream.read(array) == array.length;

				if (sheet.glyphs.loaded)
				{
					if (sheet.glyphs.twoByte)
					{
						short[] tempShortArray = new short[array.length >> 1];

						for (int i = 0; i < array.length - 1; i += 2)
						{
							// Rows are stored big-endian, so the first byte of each pair is the
							// high byte.
							tempShortArray[i >> 1] = (short) ((array[(i + 0)] & 0xFF) << 8 | array[(i + 1)] & 0xFF);
						}

						sheet.glyphs.shortRows = tempShortArray;
					}
					else
					{
						int[] tempIntArray = new int[array.length >> 2];

						for (int i = 0; i < array.length - 1; i += 4)
						{
							tempIntArray[i >> 2] = (array[(i + 0)] & 0xFF) << 24 | (array[(i + 1)] & 0xFF) << 16 | (array[(i + 2)] & 0xFF) << 8 | array[(i + 3)] & 0xFF;
						}

						sheet.glyphs.intRows = tempIntArray;
					}

					if (sheet.glyphs.outlined)
					{
						if (sheet.glyphs.twoByte)
						{
							short[] tempShortArray = sheet.glyphs.shortRows;
							sheet.glyphs.shortRows = null;
							int[] tempIntArray = new int[tempShortArray.length];

							for (int i = 0; i < tempShortArray.length; i++)
							{
								for (int j = 0; j < sheet.glyphs.cellSize; j++)
								{
									// In the mask, column j uses bits 2j and 2j+1; a set pixel
									// gets both bits, marking fill.
									if ((tempShortArray[i] & 1 << j) != 0)
									{
										tempIntArray[i] |= 1 << (j << 1);

										tempIntArray[i] |= 1 << (j << 1) + 1;
									}
									else if (((j != 0) && ((tempShortArray[i] & 1 << j - 1) != 0)) || ((j != sheet.glyphs.cellSize - 1) && ((tempShortArray[i] & 1 << j + 1) != 0)) || ((i % sheet.glyphs.cellSize != 0) && ((tempShortArray[(i - 1)] & 1 << j) != 0)) || ((i % sheet.glyphs.cellSize != sheet.glyphs.cellSize - 1) && ((tempShortArray[(i + 1)] & 1 << j) != 0)))
									{
										// Reached for a clear pixel with a set left, right, upper
										// or lower neighbour; the i % cellSize tests keep the
										// upper and lower checks inside the same glyph. Only the
										// low bit is set, marking outline.
										tempIntArray[i] |= 1 << (j << 1);

										tempIntArray[i] |= 0 << (j << 1) + 1;
									}
								}
							}

							sheet.glyphs.maskRows = tempIntArray;
						}
						else
						{
							int[] tempIntArray = sheet.glyphs.intRows;
							sheet.glyphs.intRows = null;
							long[] tempLongArray = new long[tempIntArray.length];

							for (int i = 0; i < tempIntArray.length; i++)
							{
								for (int j = 0; j < sheet.glyphs.cellSize; j++)
								{
									if ((tempIntArray[i] & 1 << j) != 0)
									{
										tempLongArray[i] |= 1L << (j << 1);

										tempLongArray[i] |= 1L << (j << 1) + 1;
									}
									else if (((j != 0) && ((tempIntArray[i] & 1 << j - 1) != 0)) || ((j != sheet.glyphs.cellSize - 1) && ((tempIntArray[i] & 1 << j + 1) != 0)) || ((i % sheet.glyphs.cellSize != 0) && ((tempIntArray[(i - 1)] & 1 << j) != 0)) || ((i % sheet.glyphs.cellSize != sheet.glyphs.cellSize - 1) && ((tempIntArray[(i + 1)] & 1 << j) != 0)))
									{
										tempLongArray[i] |= 1L << (j << 1);

										tempLongArray[i] |= 0L << (j << 1) + 1;
									}
								}
							}

							sheet.glyphs.longRows = tempLongArray;
						}
					}
					// One glyph's pixels, reused by every drawChar call.
					sheet.glyphs.buffer = new int[sheet.glyphs.cellSize * sheet.glyphs.cellSize];
					sheet.glyphs.widths = new byte[numGlyphs];

					for (int i = 0; i < numGlyphs; i++)
					{
						sheet.glyphs.widths[i] = ((byte) stream.read());
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("PicFont load failed.");
				e.printStackTrace();
			}
			// Runs even after a failed inner read, so the color table is always attached once the
			// stream is open.
			PicFont tempFnt = sheet.glyphs;
			tempFnt.offsetTable = offsets;
			
			stream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception iox)
			{
				iox.printStackTrace();
			}
		}
	}

	/**
	 * Reads a big-endian 32-bit int.
	 */
	private static int readInt(InputStream stream)
	{
		int returnInt = 0;
		try
		{
			// Bytes are read most significant first.
			returnInt = stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return returnInt;
	}

	/**
	 * Read 8 + 8 = char
	 */
	private static char readChar(InputStream stream)
	{
		char returnChar = 0;
		try
		{
			returnChar = (char) (stream.read() << 8 | stream.read());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return returnChar;
	}

	/**
	 * Linear search over chars; an unknown character has width 0.
	 */
	public final int getWidth(char value)
	{
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == value)
			{
				return widths[i];
			}
		}

		return 0;
	}

	public final void drawChar(Graphics g, char ch, int x, int y, int offId)
	{
		if (!loaded)
		{
			return;
		}

		int offset = -1;

		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == ch)
			{
				offset = i;
				break;
			}
		}

		// Turns the glyph index into its first row index; glyph 3 with cellSize 12 starts at row
		// 36.
		if (offset > 0)
		{
			offset *= cellSize;
		}

		if (offset < 0)
		{
			return;
		}

		if (offId >= offsetTable.length)
		{
			offId = 0; // Fall back to the first color pair.
		}

		// Each color pair holds the outline color at index 0 and the fill color at index 1.
		int off = offsetTable[offId][0];
		int on = offsetTable[offId][1];

		int ri = 0;

		for (int i = offset; i < offset + cellSize; i++)
		{
			long row;

			if (outlined)
			{
				row = twoByte ? maskRows[i] : longRows[i];
			}
			else
			{
				row = twoByte ? shortRows[i] : intRows[i];
			}

			for (int j = 0; j < cellSize; j++)
			{
				int c;
				if (outlined)
				{
					// In mask rows the low bit of a column's pair says the pixel is drawn and the
					// high bit says it is fill rather than outline.
					c = j << 1;
				}
				else
				{
					c = j;
				}

				if ((row & 1L << c) != 0L)
				{
					if (outlined)
					{
						buffer[(ri + j)] = (((row & 1L << c + 1) == 0L) ? off : on);
					}
					else
					{
						buffer[(ri + j)] = on;
					}
				}
				else
				{
					// Zero is a transparent pixel, since drawRGB is called with alpha processing
					// on.
					buffer[(ri + j)] = 0;
				}
			}

			// Moves the buffer index to the next row of the cellSize-wide image.
			ri += cellSize;
		}

		g.drawRGB(buffer, 0, cellSize, x, y, cellSize, cellSize, true);
	}
}
