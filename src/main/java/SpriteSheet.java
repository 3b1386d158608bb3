/*
 * Parses a packed little-endian sprite resource into bitmap images, parts that place those images,
 * composite frames built from parts, and timed animation sequences, then paints them with flip
 * transforms onto an LCDUI Graphics. Palette-indexed pixel runs are expanded into ARGB through one
 * of up to 16 palettes (layers) and can be cached as Images. The same composite frames also serve
 * as a bitmap font: setCharMap maps character codes to frames, and computeLineBreaks, measureText
 * and drawText measure, wrap and draw strings that carry inline layer-switching codes. Bounds are
 * found by running the paint path with a null Graphics while the static drawMode is 1, which
 * collects into the static minX..maxY. Text results land in static fields and in the static
 * lineBreaks array, which every instance shares.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private static byte[] png_sig = {-119, 80, 78, 71, 13, 10, 26, 10};
	private static byte[] png_ihdr = new byte[]{73, 72, 68, 82};
	private static byte[] png_plte = new byte[]{80, 76, 84, 69};
	private static byte[] png_trns = new byte[]{116, 82, 78, 83};
	private static byte[] png_idat = new byte[]{73, 68, 65, 84};
	private static byte[] png_ihdr_indexed = new byte[]{8, 3, 0, 0, 0};
	private static byte[] png_iend_chunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	private static byte[] png_zlib_header = new byte[]{120, -100, 1};
	private static int[] crctbl = new int[256];
	/**
	 * Width and height left by the last measureText call; they are static, so every instance
	 * shares them.
	 */
	static int textWidth;
	static int textHeight;
	/**
	 * Maps a character code 0..255 to the composite frame that draws it; set by setCharMap and
	 * null until then.
	 */
	private byte[] charMap = null;
	/**
	 * Extra gap added to lineHeight between lines; setCharMap sets it to half the height of image
	 * 0, so the line pitch is halfWidth + lineHeight.
	 */
	private int halfWidth;
	private int spaceWidth;
	private int letterSpacing;
	private int lineHeight;
	/**
	 * Scratch result of computeBoundsAt for one glyph: minX, minY, maxX, maxY.
	 */
	private int[] glyphBounds = new int[4];
	/**
	 * Shared result of computeLineBreaks: slot 0 holds the line count, then line i has its end
	 * index at 2i+1 and its pixel width at 2i+2, so 100 slots hold at most 49 lines.
	 */
	static short[] lineBreaks = new short[100];
	/**
	 * When not -1, the character range [textStart, textEnd) that measureText and drawTextInternal
	 * process; drawLines sets it for each line and resets both to -1 afterwards.
	 */
	private static int textStart = -1;
	private static int textEnd = -1;
	/**
	 * Layer to return to after inline layer changes in drawn text.
	 */
	private int savedLayer;
	/**
	 * Palette entry formats read by loadFrames after the paletted-data flag: 16-bit 4444 ARGB,
	 * 16-bit with an opacity bit and 5-bit channels, and 16-bit 565 with a colour key.
	 */
	private static final int F_PNG_TO_SHORT_ALPHA = 17476;
	private static final int F_PNG_TO_SHORT_RGB565 = 21781;
	private static final int F_PNG_TO_SHORT_RGB = 25861;
	/**
	 * Flag bit marking that palettes and pixel runs follow the frame tables; without it no bitmap
	 * image is drawn.
	 */
	private static final int F_HT_PALETTEDDATA = 16777216;
	/**
	 * Pixel encodings that decodePixels understands, selected by rleMode.
	 */
	private static final int F_HT_PDPIX_RLE = 25840;
	private static final int F_HT_PDPIX_RLE_RGB = 22258;
	private static final int F_HT_PDPIX_RLE_565 = 10225;
	private static final int F_HT_PDPIX_RLE_4444 = 5632;
	private static final int F_HT_PDPIX_RLE_2BIT = 1024;
	private static final int F_HT_PDPIX_RLE_1BIT = 512;
	/**
	 * Opaque alpha mask; an entry whose top byte differs from it has some transparency.
	 */
	private static final int PAL_BLACK = -16777216;
	PicFont glyphs;
	static final int[][] palettes = new int[][]{{-16777216, -1}, {-16777216, -4531098}, {-65281, -16777216}, {-16777216, -2570611}, {-16777216, -65536}, {-16777216, -5714211}, {-16777216, -2492419}, {-16777216, -1788502}, {-16777216, -334108}, {-16777216, -5384584}, {-16777216, -2622584}, {-16777216, -2383496}, {-16777216, -601187}, {0, -5185806}, {0, -2492419}, {0, -10519422}};
	static final int[][] smallPalette = new int[][]{{-16777216, -3293542}, {-16777216, -1055852}, {-16777216, -1660257}, {-16777216, -5582607}, {-16777216, -4591097}, {-16777216, -1258347}, {-16777216, -1865217}};
	static final int[][] largePalette = new int[][]{{-16777216, -3293542}, {-16777216, -1055852}, {-16777216, -1660257}, {-16777216, -5582607}, {-16777216, -4591097}, {-16777216, -1258347}, {-16777216, -1865217}, {-16777216, -5858446}};
	static final int[][] singlePalette = new int[][]{{-16777216, -1}};
	private static int recordCount = -1;
	private static int pendingIndex = -1;
	/**
	 * 0 paints; 1 makes drawFrameImage only grow the static bounds box instead of drawing.
	 */
	private static int drawMode = 0;
	/**
	 * One decode buffer shared by all instances, allocated on first use with 42000 entries; each
	 * decode overwrites it.
	 */
	private static int[] pixelBuffer = null;
	/**
	 * Number of bitmap images (the entries addressed by frameWidth, frameType and pixelOffsets),
	 * as distinct from composite frames.
	 */
	private int frameCount;
	/**
	 * Per-image offsets, allocated when flags has any bit of 34 set but filled only for bitmap
	 * images when bit 32 is set.
	 */
	private short[] frameOffsetX;
	private short[] frameOffsetY;
	/**
	 * Per-image size in pixels, read back as unsigned bytes, so 0..255.
	 */
	private byte[] frameWidth;
	private byte[] frameHeight;
	/**
	 * Per composite frame: how many parts it has and where its run of parts starts in the part
	 * arrays.
	 */
	private byte[] partCount;
	private short[] frameFirstPart;
	/**
	 * Four bytes per composite frame; getAnchorX and getAnchorY read the third and fourth.
	 */
	private byte[] frameAnchors;
	/**
	 * Per part: the low 8 bits of the image index, its offset from the frame origin, and a flag
	 * byte whose top two bits extend the image index and whose low four bits are XORed into the
	 * transform.
	 */
	private byte[] partIndex;
	private short[] partX;
	private short[] partY;
	private byte[] partFlags;
	/**
	 * Per sequence: number of steps, and the index of its first step in the sequence-step arrays
	 * below.
	 */
	private byte[] sequenceLength;
	private short[] sequenceStart;
	/**
	 * Per sequence step: composite frame, delay, signed x/y offset and transform bits.
	 */
	private byte[] sequenceFrame;
	private byte[] sequenceDelay;
	private byte[] sequenceOffsetX;
	private byte[] sequenceOffsetY;
	private byte[] sequenceTransform;
	/**
	 * Up to 16 rows that remap an image index to the image actually drawn; currentSequence picks
	 * the row, and -1 disables remapping.
	 */
	short[][] frameOrder;
	private int currentSequence;
	/** The part setSubFrame picks for the next frame painted, or -1 for all its parts. */
	private int subPart = -1;
	private byte[] pixelData;
	private int[] pixelOffsets;
	private int flags;
	/**
	 * One ARGB palette per layer, at most 16; currentLayer picks the palette used when decoding.
	 */
	private int[][] layerPalettes;
	int layerCount;
	private int paletteSize;
	private int currentLayer;
	private int stepSize = 0;
	/**
	 * Set once any palette entry read is not fully opaque; passed as the alpha flag when images
	 * are built at draw time.
	 */
	private boolean hasAlpha;
	/**
	 * Pixel encoding of the image data, one of the F_HT_PDPIX_* values or 22018.
	 */
	private short rleMode;
	/**
	 * For F_HT_PDPIX_RLE: the bit mask of the palette index inside a run byte, and the shift that
	 * leaves the run count.
	 */
	private int indexMask;
	private int indexShift;
	private static DirectGraphics directGraphics = null;
	/**
	 * Translates the low three transform bits into the transform argument passed to
	 * Graphics.drawRegion.
	 */
	private static int[] midp2_flags = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
	/**
	 * Cached Images indexed by layer, then by image index; built by createFrameImages.
	 */
	private Image[][] frameImages;
	static boolean isLoaded = false;
	static boolean isBusy = false;
	/**
	 * 0 is a bitmap, 1 an outlined rectangle, 2 a filled rectangle, and 5 an area with no pixels
	 * that getClipRegions reports.
	 */
	private byte[] frameType;
	/**
	 * Colour used for rectangle types 1 and 2.
	 */
	private int[] frameColor;
	/**
	 * Bounding box gathered while drawMode is 1; maxX and maxY are exclusive.
	 */
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	/**
	 * Layer shift applied by backslash escapes in drawn text; drawLines resets it.
	 */
	private int escapeOffset;
	private static int[] scratchBounds = new int[4];

	static
	{
		byte[] png_iend = {73, 69, 78, 68};
		byte[] png_ihdr_truecolor = {8, 6, 0, 0, 0};
		int[] midp2_pallete = {0, 8192, 16384, 24576, 270, 8282, 16474, 90};
	}

	/**
	 * Reads the whole resource from the start of data: two skipped bytes, the 32-bit flags, then
	 * the image table, part table, composite-frame table, sequence steps and sequences, and, when
	 * flags has F_HT_PALETTEDDATA, palettes and pixel runs. Each table is optional: a 16-bit count
	 * of zero or less skips it and leaves its arrays null. Any exception, such as a read past the
	 * end, is printed and leaves only the tables read so far, with frameOrder unset.
	 */
	final void loadFrames(byte[] data, int offset)
	{
		int pos = 0;
		try
		{
			++pos;
			++pos;
			// The flags are 32-bit little-endian; e.g. bytes 01 00 00 01 give 0x01000001, which
			// has F_HT_PALETTEDDATA set.
			this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
			// Cast to short, so a count of 32768 or more becomes negative and no images are read.
			this.frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			if (this.frameCount > 0)
			{
				if ((this.flags & 34) != 0)
				{
					this.frameOffsetX = new short[this.frameCount];
					this.frameOffsetY = new short[this.frameCount];
				}
				this.frameWidth = new byte[this.frameCount];
				this.frameHeight = new byte[this.frameCount];
				this.frameType = new byte[this.frameCount];
				this.frameColor = new int[this.frameCount];
				for (int i = 0; i < this.frameCount; ++i)
				{
					// A leading marker byte of 255, 254 or 253 selects a non-bitmap type and is
					// consumed; any other value is the first byte of a bitmap entry and stays
					// unread.
					if ((data[pos] & 255) == 255)
					{
						++pos;
						this.frameType[i] = 1;
						this.frameColor[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
					}
					else if ((data[pos] & 255) == 254)
					{
						++pos;
						this.frameType[i] = 2;
						this.frameColor[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
					}
					else if ((data[pos] & 255) == 253)
					{
						++pos;
						this.frameType[i] = 5;
					}
					else
					{
						this.frameType[i] = 0;
					}
					// Only bitmap images carry an offset, and only when flag bit 32 is set.
					if (this.frameType[i] == 0 && (this.flags & 32) != 0)
					{
						this.frameOffsetX[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						this.frameOffsetY[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					}
					// Width and height bytes follow for every type.
					this.frameWidth[i] = data[pos++];
					this.frameHeight[i] = data[pos++];
				}
			}
			short partTotal;
			if ((partTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0)
			{
				this.partIndex = new byte[partTotal];
				this.partX = new short[partTotal];
				this.partY = new short[partTotal];
				this.partFlags = new byte[partTotal];
				for (int i = 0; i < partTotal; ++i)
				{
					this.partIndex[i] = data[pos++];
					// Without flag bit 1024, coordinates are signed bytes (-128..127); with it
					// they are 16-bit values, also signed after the short cast.
					if ((this.flags & 1024) == 0)
					{
						this.partX[i] = (short)data[pos++];
						this.partY[i] = (short)data[pos++];
					}
					else
					{
						this.partX[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						this.partY[i] = (short)(((data[pos++] & 255) + ((data[pos++] & 255) << 8)));
					}
					this.partFlags[i] = data[pos++];
				}
			}
			short frameTotal;
			if ((frameTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0)
			{
				this.partCount = new byte[frameTotal];
				this.frameFirstPart = new short[frameTotal];
				for (int i = 0; i < frameTotal; ++i)
				{
					this.partCount[i] = data[pos++];
					// One byte is skipped between each record's part count and its first-part
					// index.
					++pos;
					this.frameFirstPart[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
				// Four anchor bytes per composite frame follow all the frame records.
				this.frameAnchors = new byte[frameTotal << 2];
				for (int i = 0; i < this.frameAnchors.length; ++i)
				{
					this.frameAnchors[i] = data[pos++];
				}
			}
			short sequenceFrameTotal;
			// Five bytes per step: frame, delay, x offset, y offset, transform.
			if ((sequenceFrameTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0)
			{
				this.sequenceFrame = new byte[sequenceFrameTotal];
				this.sequenceDelay = new byte[sequenceFrameTotal];
				this.sequenceOffsetX = new byte[sequenceFrameTotal];
				this.sequenceOffsetY = new byte[sequenceFrameTotal];
				this.sequenceTransform = new byte[sequenceFrameTotal];
				for (int i = 0; i < sequenceFrameTotal; ++i)
				{
					this.sequenceFrame[i] = data[pos++];
					this.sequenceDelay[i] = data[pos++];
					this.sequenceOffsetX[i] = data[pos++];
					this.sequenceOffsetY[i] = data[pos++];
					this.sequenceTransform[i] = data[pos++];
				}
			}
			short sequenceTotal;
			if ((sequenceTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0)
			{
				this.sequenceLength = new byte[sequenceTotal];
				this.sequenceStart = new short[sequenceTotal];
				for (int i = 0; i < sequenceTotal; ++i)
				{
					this.sequenceLength[i] = data[pos++];
					// The byte between length and start index is skipped.
					++pos;
					this.sequenceStart[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
			}
			// With no images there is nothing to decode; this early return also leaves frameOrder
			// null.
			if (this.frameCount <= 0)
			{
				return;
			}
			if ((this.flags & 16777216) != 0)
			{
				// format of the palette entries that follow
				short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				this.layerCount = data[pos++] & 255;
				this.paletteSize = data[pos++] & 255;
				// A size byte of 0 means 256 entries.
				if (this.paletteSize == 0)
				{
					this.paletteSize = 256;
				}
				// The 16 slots are allocated only once, so loading again reuses them and replaces
				// the first layerCount palettes.
				if (this.layerPalettes == null)
				{
					this.layerPalettes = new int[16][];
				}
				for (int layer = 0; layer < this.layerCount; ++layer)
				{
					this.layerPalettes[layer] = new int[this.paletteSize];
					// Four-byte little-endian ARGB entries, taken as they are.
					if (paletteFormat == -30584)
					{
						for (int i = 0; i < this.paletteSize; ++i)
						{
							int color;
							if (((color = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & -16777216) != PAL_BLACK)
							{
								this.hasAlpha = true;
							}
							this.layerPalettes[layer][i] = color;
						}
					}
					else if (paletteFormat == F_PNG_TO_SHORT_ALPHA)
					{
						for (int i = 0; i < this.paletteSize; ++i)
						{
							short argb;
							if (((argb = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) & 61440) != 61440)
							{
								this.hasAlpha = true;
							}
							// Each 4-bit channel is repeated to fill a byte; e.g. 0xF80C gives
							// 0xFF8800CC.
							this.layerPalettes[layer][i] = (argb & 61440) << 16 | (argb & 61440) << 12 | (argb & 3840) << 12 | (argb & 3840) << 8 | (argb & 240) << 8 | (argb & 240) << 4 | (argb & 15) << 4 | argb & 15;
						}
					}
					else if (paletteFormat == F_PNG_TO_SHORT_RGB565)
					{
						for (int i = 0; i < this.paletteSize; ++i)
						{
							int color;
							short rgb = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
							// Bit 15 set means opaque and clear gives alpha 0; the three 5-bit
							// fields move to the top of the red, green and blue bytes, e.g. 0xFC00
							// gives 0xFFF80000.
							if ((rgb & 32768) != 32768)
							{
								color = 0;
								this.hasAlpha = true;
							}
							else
							{
								color = PAL_BLACK;
							}
							this.layerPalettes[layer][i] = color | (rgb & 31744) << 9 | (rgb & 992) << 6 | (rgb & 31) << 3;
						}
					}
					else if (paletteFormat == F_PNG_TO_SHORT_RGB)
					{
						for (int i = 0; i < this.paletteSize; ++i)
						{
							int color;
							short rgb = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
							// 0xF81F is the transparent color key
							if ((rgb & 0xFFFF) != 63519)
							{
								color = PAL_BLACK;
							}
							else
							{
								color = 0;
								this.hasAlpha = true;
							}
							// The 565 channels move to the top of each byte; e.g. 0x07E0 gives
							// 0xFF00FC00.
							this.layerPalettes[layer][i] = color | (rgb & 63488) << 8 | (rgb & 2016) << 5 | (rgb & 31) << 3;
						}
					}
				}
				this.rleMode = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				// Finds the number of bits needed for the largest palette index. E.g. paletteSize
				// 16 gives n = 15, four loop turns, indexMask 15 and indexShift 4, so a run byte
				// holds the index in its low 4 bits and the run count above them. A one-entry
				// palette gives mask 0 and shift 0.
				if (this.rleMode == F_HT_PDPIX_RLE)
				{
					int n = this.paletteSize - 1;
					this.indexMask = 1;
					this.indexShift = 0;
					while (n != 0)
					{
						n >>= 1;
						this.indexMask <<= 1;
						++this.indexShift;
					}
					--this.indexMask;
				}
				if (this.frameCount > 0)
				{
					this.pixelOffsets = new int[this.frameCount];
					// The first pass walks the length-prefixed blocks, one for each image of every
					// type, summing their sizes and recording where each block starts in
					// pixelData. The second pass copies them into that single array and drops the
					// prefixes.
					int totalSize = 0;
					int offset_tmp = pos;
					for (int i = 0; i < this.frameCount; ++i)
					{
						short lineLen = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						this.pixelOffsets[i] = totalSize;
						totalSize += lineLen;
						pos += lineLen;
					}
					pos = offset_tmp;
					this.pixelData = new byte[totalSize];
					for (int i = 0; i < this.frameCount; ++i)
					{
						short lineLen = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i], lineLen);
						pos += lineLen;
					}
				}
			}
			// Rows are built on demand by setFrameOrder; -1 draws images without remapping.
			this.frameOrder = new short[16][];
			this.currentSequence = -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds row layer of frameOrder as the identity map on first use, then applies data as pairs
	 * of 16-bit little-endian values (image, replacement); e.g. bytes 03 00 07 00 make image 3
	 * draw image 7. Null data only makes sure the row exists. This needs loadFrames to have
	 * allocated frameOrder.
	 */
	final void setFrameOrder(int layer, byte[] data)
	{
		if (this.frameOrder[layer] == null)
		{
			this.frameOrder[layer] = new short[this.frameCount];
			for (int i = 0; i < this.frameCount; ++i)
			{
				this.frameOrder[layer][i] = (short)i;
			}
		}
		if (data == null)
		{
			return;
		}
		int c = 0;
		while (c < data.length)
		{
			int from = (data[c++] & 255) + ((data[c++] & 255) << 8);
			int to = (data[c++] & 255) + ((data[c++] & 255) << 8);
			this.frameOrder[layer][from] = (short)to;
		}
	}

	/**
	 * Selects the frameOrder row that getFrameWidth, getFrameHeight and drawFrameImage remap
	 * through; the row must already exist, or the value must be -1 for no remapping.
	 */
	final void setSequence(int value)
	{
		this.currentSequence = value;
	}

	final int getSequence()
	{
		return this.currentSequence;
	}

	/**
	 * The steps of a sequence are stored one after another from sequenceStart, so step frame of
	 * sequence s is entry sequenceStart[s] + frame; the delay is read unsigned, 0..255.
	 */
	final int getSequenceDelay(int sequence, int frame)
	{
		return this.sequenceDelay[this.sequenceStart[sequence] + frame] & 0xFF;
	}

	final int getSequenceLength(int sequence)
	{
		return this.sequenceLength[sequence] & 0xFF;
	}

	final int getPartCount(int frame)
	{
		return this.partCount[frame] & 0xFF;
	}

	/**
	 * Size of an image after remapping through the current frameOrder row, so it matches the image
	 * that drawFrameImage will draw.
	 */
	private int getFrameWidth(int frame)
	{
		if (this.currentSequence >= 0)
		{
			frame = this.frameOrder[this.currentSequence][frame];
		}
		return this.frameWidth[frame] & 0xFF;
	}

	private int getFrameHeight(int frame)
	{
		if (this.currentSequence >= 0)
		{
			frame = this.frameOrder[this.currentSequence][frame];
		}
		return this.frameHeight[frame] & 0xFF;
	}

	/**
	 * Anchor bytes sit four per frame at frame*4; these read offsets 2 and 3, unsigned.
	 */
	final int getAnchorX(int frame)
	{
		return this.frameAnchors[(frame << 2) + 2] & 0xFF;
	}

	final int getAnchorY(int frame)
	{
		return this.frameAnchors[(frame << 2) + 3] & 0xFF;
	}

	/**
	 * Full image index of a part: the top two flag bits become bits 8 and 9 above the index byte,
	 * e.g. flags 0x40 with index 5 gives 261.
	 */
	final int getPartImage(int frame, int part)
	{
		int frt;
		return (frt = (this.partFlags[this.frameFirstPart[frame] + part] & 255) & 192) << 2 | this.partIndex[this.frameFirstPart[frame] + part] & 255;
	}

	final int getPartX(int frame, int part)
	{
		return this.partX[this.frameFirstPart[frame] + part];
	}

	final int getPartY(int frame, int part)
	{
		return this.partY[this.frameFirstPart[frame] + part];
	}

	final int getSequenceFrame(int sequence, int frame)
	{
		return this.sequenceFrame[this.sequenceStart[sequence] + frame] & 255;
	}

	/**
	 * Runs the sequence-step paint path with a null Graphics and drawMode 1, so each part's box
	 * only extends the static min/max, then stores (minX, minY, maxX, maxY) in coords. A step
	 * whose frame has no parts leaves the MAX_VALUE/MIN_VALUE start values. Rectangle-type images
	 * count too, since they are drawn only when a Graphics is given.
	 */
	final void computeBounds(int[] coords, int sequence, int frame, int offsetX, int offsetY, int transform)
	{
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
		drawMode = 1;
		this.paintSequenceFrame(null, sequence, frame, offsetX, offsetY, transform);
		drawMode = 0;
		coords[0] = minX;
		coords[1] = minY;
		coords[2] = maxX;
		coords[3] = maxY;
	}

	/**
	 * The same box for one composite frame, measured at the origin with no transform; the text
	 * methods use maxX - minX as a glyph's width.
	 */
	private void computeBoundsAt(int[] coords, int frame, int offsetX, int offsetY, int transform)
	{
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
		drawMode = 1;
		this.paintFrame(null, frame, 0, 0, 0);
		drawMode = 0;
		coords[0] = minX;
		coords[1] = minY;
		coords[2] = maxX;
		coords[3] = maxY;
	}

	final Image getFrameImage(int frame, int layer)
	{
		// Returns null for any index out of range, or for a layer that was never built.
		if (this.frameImages == null || layer < 0 || layer >= this.frameImages.length || this.frameImages[layer] == null || frame < 0 || frame >= this.frameImages[layer].length)
		{
			return null;
		}
		return this.frameImages[layer][frame];
	}

	final int getFrameCount()
	{
		return this.frameCount;
	}

	/**
	 * Collects, as a flat x,y array, the offsets of the frame's parts that point at a type-5 image
	 * and do not have part flag bit 16 set. It makes two passes so the array is sized exactly, and
	 * returns null when there are none. The offsets are the raw part offsets, with no transform
	 * applied.
	 */
	final int[] getClipRegions(int frame)
	{
		int n = this.getPartCount(frame);
		int total = 0;
		for (int i = 0; i < n; ++i)
		{
			int pf = this.partFlags[this.frameFirstPart[frame] + i] & 255;
			int index = this.partIndex[this.frameFirstPart[frame] + i] & 255;
			if ((pf & 16) == 0 && this.frameType[index] == 5)
			{
				++total;
			}
		}
		if (total > 0)
		{
			int[] clips = new int[total << 1];
			int index = 0;
			for (int i = 0; i < n; ++i)
			{
				int k;
				int pf = this.partFlags[k = this.frameFirstPart[frame] + i] & 255;
				int pi = this.partIndex[k] & 255;
				if ((pf & 16) == 0 && this.frameType[pi] == 5)
				{
					clips[index] = this.getPartX(frame, i);
					clips[index + 1] = this.getPartY(frame, i);
					index += 2;
				}
			}
			return clips;
		}
		return null;
	}

	final void paintSequenceFrame(Graphics g, int sequenceIndex, int frameIndex, int offsetX, int offsetY, int transform)
	{
		this.paintSequenceFrameOffset(g, sequenceIndex, frameIndex, offsetX, offsetY, transform, 0, 0);
	}

	/**
	 * Draws step frameIndex of a sequence. The step's offset is added to the position when the
	 * axis is unflipped and subtracted when it is flipped, which mirrors it: with offsetX 100 and
	 * a step offset of 5, an unflipped step draws at 105 and an X-flipped one at 95.
	 */
	final void paintSequenceFrameOffset(Graphics g, int sequenceIndex, int frameIndex, int offsetX, int offsetY, int transform, int remapX, int remapY)
	{
		int gridIndex = this.sequenceStart[sequenceIndex] + frameIndex;
		int dotsIndex = this.sequenceFrame[gridIndex] & 255;
		int offX = 0;
		if ((transform & 1) != 0)
		{
			offX += this.sequenceOffsetX[gridIndex];
		}
		else
		{
			offX -= this.sequenceOffsetX[gridIndex];
		}
		int offY = 0;
		if ((transform & 2) != 0)
		{
			offY += this.sequenceOffsetY[gridIndex];
		}
		else
		{
			offY -= this.sequenceOffsetY[gridIndex];
		}
		// The & binds before the ^, so only the step's low four transform bits are XORed into the
		// caller's.
		this.paintFrameParts(g, dotsIndex, offsetX - offX, offsetY - offY, transform ^ this.sequenceTransform[gridIndex] & 15, offX, offY);
	}

	final void paintFrame(Graphics g, int frameIndex, int offsetX, int offsetY, int transform)
	{
		this.paintFrameParts(g, frameIndex, offsetX, offsetY, transform, 0, 0);
	}

	/**
	 * The next frame painted shows only its part 0 and its sub-frame, part 2 + subFrame (the
	 * table's hole cards: the card, then parts 1..13 one per rank; callers pass the rank - 1,
	 * so -1, a deuce, picks part 1 and 11, an ace, part 13).
	 */
	final void setSubFrame(int subFrame)
	{
		this.subPart = 2 + subFrame;
	}

	/**
	 * Paints the frame's parts in stored order, so later parts cover earlier ones. If setSubFrame
	 * armed a part, this call consumes the request and paints only part 0 and that part, whichever
	 * frame this is.
	 */
	final void paintFrameParts(Graphics g, int frameIndex, int offsetX, int offsetY, int transform, int remapX, int remapY)
	{
		if (this.subPart >= 0)
		{
			int part = this.subPart;
			this.subPart = -1;
			this.paintPart(g, frameIndex, 0, offsetX, offsetY, transform, remapX, remapY);
			this.paintPart(g, frameIndex, part, offsetX, offsetY, transform, remapX, remapY);
			return;
		}
		int parts = this.partCount[frameIndex] & 255;
		for (int i = 0; i < parts; ++i)
		{
			this.paintPart(g, frameIndex, i, offsetX, offsetY, transform, remapX, remapY);
		}
	}

	/**
	 * Places a part relative to the frame origin. On an X flip the part's span is mirrored about
	 * the origin: partX 3 and width 10 at offsetX 50 give x = 53 normally but 50 - 13 = 37 when
	 * flipped. The part's low four flag bits are XORed into the transform passed on.
	 */
	final void paintPart(Graphics g, int frameIndex, int partIndex, int offsetX, int offsetY, int transform, int remapX, int remapY)
	{
		int index = this.frameFirstPart[frameIndex] + partIndex;
		int flags = this.partFlags[index] & 255;
		int compressedIndex;
		int i = compressedIndex = (flags & 192) << 2 | this.partIndex[index] & 255;
		int x;
		if ((transform & 1) != 0)
		{
			x = offsetX - (this.partX[index] + this.getFrameWidth(i));
		}
		else
		{
			x = offsetX + this.partX[index];
		}
		int y;
		if ((transform & 2) != 0)
		{
			y = offsetY - (this.partY[index] + this.getFrameHeight(i));
		}
		else
		{
			y = offsetY + this.partY[index];
		}
		this.drawFrameImage(g, compressedIndex, x, y, transform ^ flags & 15);
	}

	/**
	 * Decodes bitmap images startFrame..endFrame (an endFrame of -1 means the last) with layer's
	 * palette and caches them as Images. decodePixels reads currentLayer, so it is switched for
	 * the loop and restored after. Each Image is marked transparent only if some pixel's alpha is
	 * not 0xFF. Nothing is built without F_HT_PALETTEDDATA, and layer must be below layerCount,
	 * the size of the cache array made on the first call.
	 */
	final void createFrameImages(int layer, int startFrame, int endFrame, int transform)
	{
		if (this.frameImages == null)
		{
			this.frameImages = new Image[this.layerCount][];
		}
		if (this.frameCount == 0)
		{
			return;
		}
		if (endFrame == -1)
		{
			endFrame = this.frameCount - 1;
		}
		if ((this.flags & F_HT_PALETTEDDATA) != 0)
		{
			if (this.frameImages[layer] == null)
			{
				this.frameImages[layer] = new Image[this.frameCount];
			}
			int origLayer = this.currentLayer;
			this.currentLayer = layer;
			for (int frame = startFrame; frame <= endFrame; ++frame)
			{
				if (this.frameType[frame] == 0)
				{
					int width = this.frameWidth[frame] & 0xFF;
					int height = this.frameHeight[frame] & 0xFF;
					int[] rgb;
					if (width > 0 && height > 0 && (rgb = this.decodeFramePixels(frame)) != null)
					{
						boolean hasTrans = false;
						int pixelCount = width * height;
						for (int i = 0; i < pixelCount; ++i)
						{
							if ((rgb[i] & -16777216) != PAL_BLACK)
							{
								hasTrans = true;
								break;
							}
						}
						this.frameImages[layer][frame] = Image.createRGBImage(rgb, width, height, hasTrans);
					}
				}
			}
			this.currentLayer = origLayer;
		}
	}

	/**
	 * A frame of -1 drops the whole layer; otherwise one cached Image is dropped, and
	 * drawFrameImage then decodes it again on demand.
	 */
	final void clearFrameImage(int layer, int frame)
	{
		if (this.frameImages != null && layer < this.frameImages.length)
		{
			if (frame == -1)
			{
				this.frameImages[layer] = null;
				return;
			}
			if (this.frameImages[layer] != null)
			{
				this.frameImages[layer][frame] = null;
			}
		}
	}

	/**
	 * After this, images that have no cached Image can no longer be decoded, and drawFrameImage
	 * skips them.
	 */
	final void clearPixelCache()
	{
		this.pixelData = null;
		this.pixelOffsets = null;
	}

	/**
	 * Draws one image at x, y after frameOrder remapping. With a Graphics, rectangle types draw in
	 * their colour and type 5 draws nothing. With a null Graphics in bounds mode, every type only
	 * extends the box. Bitmaps outside the clip are skipped; otherwise the cached Image for
	 * currentLayer is used, or the pixels are decoded into a fresh Image on every call.
	 */
	final void drawFrameImage(Graphics g, int frame, int x, int y, int transform)
	{
		if (this.currentSequence >= 0)
		{
			frame = this.frameOrder[this.currentSequence][frame];
		}
		if (this.frameType[frame] != 0 && g != null)
		{
			g.setColor(this.frameColor[frame]);
			switch (this.frameType[frame])
			{
				case 1:
				{
					g.drawRect(x, y, this.frameWidth[frame] & 0xFF, this.frameHeight[frame] & 0xFF);
				}
				break;
				case 2:
				{
					g.fillRect(x, y, this.frameWidth[frame] & 0xFF, this.frameHeight[frame] & 0xFF);
				}
			}
			return;
		}
		int originalTrans = transform;
		int frm = frame;
		int w = this.frameWidth[frm] & 0xFF;
		int h = this.frameHeight[frm] & 0xFF;
		if (drawMode == 1)
		{
			if (x < minX)
			{
				minX = x;
			}
			if (y < minY)
			{
				minY = y;
			}
			if (x + w > maxX)
			{
				maxX = x + w;
			}
			if (y + h > maxY)
			{
				maxY = y + h;
			}
			return;
		}
		if (w <= 0 || h <= 0)
		{
			return;
		}
		if (g != null)
		{
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// Rejects an image lying wholly left of, above, right of or below the clip; an image
			// that ends exactly at the clip's left or top edge is still drawn.
			if (x + w < cx || y + h < cy || x >= cx + cw || y >= cy + ch)
			{
				return;
			}
		}
		Image img = null;
		if ((this.flags & F_HT_PALETTEDDATA) != 0)
		{
			if (this.frameImages != null && this.frameImages[this.currentLayer] != null)
			{
				img = this.frameImages[this.currentLayer][frm];
			}
			if (img == null)
			{
				int[] pixels;
				if ((pixels = this.decodeFramePixels(frm)) == null)
				{
					return;
				}
				img = Image.createRGBImage(pixels, w, h, this.hasAlpha);
			}
			w = img.getWidth();
			h = img.getHeight();
			transform = midp2_flags[originalTrans & 7];
			boolean drawNow;
			if (drawMode == 0)
			{
				drawNow = true;
			}
			else
			{
				if (drawMode == 2)
				{
					// drawMode is only ever 0 or 1, so this recording branch never runs
					((Object[])null)[recordCount] = img;
					((short[])null)[recordCount] = (short)x;
					((short[])null)[recordCount] = (short)y;
					((short[])null)[recordCount] = (short)w;
					((short[])null)[recordCount] = (short)h;
					((int[])null)[recordCount] = transform;
					++recordCount;
				}
				drawNow = false;
			}
			if (drawNow)
			{
				if (g == null)
				{
					System.out.println("g is null");
				}
				if (midp2_flags == null)
				{
					System.out.println("midp2_flags is null");
				}
				if (img == null)
				{
					System.out.println("img_image is null");
				}
				// Copies the whole image with the mapped transform, anchored top-left (anchor 0)
				// at x, y; paintPart has already moved x for flips, so the transform only mirrors
				// pixels inside the box.
				g.drawRegion(img, 0, 0, w, h, midp2_flags[originalTrans & 7], x, y, 0);
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * Returns null when pixel data was never loaded or clearPixelCache dropped it; otherwise
	 * returns the shared pixelBuffer, which stays valid only until the next decode.
	 */
	private int[] decodeFramePixels(int frame)
	{
		if (this.pixelOffsets == null)
		{
			return null;
		}
		if (this.pixelData == null)
		{
			return null;
		}
		this.decodePixels(this.pixelData, this.pixelOffsets[frame], this.frameWidth[frame] & 0xFF, this.frameHeight[frame] & 0xFF);
		return pixelBuffer;
	}

	/**
	 * Expands one image's pixel block, starting at data[offset], into pixelBuffer as width*height
	 * ARGB values, looking up palette indices in the current layer's palette. A run or a byte
	 * group can write past count, so width*height plus that overshoot must fit in the 42000
	 * entries. An unknown rleMode leaves the buffer as it was.
	 */
	private void decodePixels(byte[] data, int offset, int width, int height)
	{
		int pos = 0;
		int count = width * height;
		int n;
		if (pixelBuffer == null)
		{
			pixelBuffer = new int[42000];
		}
		int temp = 0;
		if (this.layerPalettes == null)
		{
			return;
		}
		int[] palette = this.layerPalettes[this.currentLayer];
		int color = 0;
		if (this.rleMode == F_HT_PDPIX_RLE)
		{
			// Each byte is one run: its low indexShift bits index the palette and the rest give
			// the length minus one; e.g. with shift 4, byte 0x35 writes palette[5] four times.
			while (pos < count)
			{
				temp = data[offset++] & 255;
				color = palette[temp & this.indexMask];
				n = temp >> this.indexShift;
				for (int j = n; j >= 0; --j)
				{
					pixelBuffer[pos++] = color;
				}
			}
		}
		else if (this.rleMode == F_HT_PDPIX_RLE_565)
		{
			// A byte above 127 starts a run of byte - 128 copies of the palette entry named by the
			// next byte, e.g. 0x83 0x07 writes palette[7] three times; a byte up to 127 is itself
			// one literal index.
			while (pos < count)
			{
				if ((temp = data[offset++] & 255) > 127)
				{
					color = palette[data[offset++] & 255];
					n = temp - 128;
					for (int j = n; j > 0; --j)
					{
						pixelBuffer[pos++] = color;
					}
				}
				else
				{
					color = palette[temp];
					pixelBuffer[pos++] = color;
				}
			}
		}
		else if (this.rleMode == F_HT_PDPIX_RLE_RGB)
		{
			// The reverse scheme: a byte above 127 is followed by byte - 128 literal indices, e.g.
			// 0x82 0x01 0x02, while a byte up to 127 repeats the next index that many times.
			while (pos < count)
			{
				if ((temp = data[offset++] & 255) > 127)
				{
					temp -= 128;
					for (int j = temp; j > 0; --j)
					{
						color = palette[data[offset++] & 255];
						pixelBuffer[pos++] = color;
					}
				}
				else
				{
					color = palette[data[offset++] & 255];
					for (n = temp; n > 0; --n)
					{
						pixelBuffer[pos++] = color;
					}
				}
			}
		}
		else if (this.rleMode == F_HT_PDPIX_RLE_4444)
		{
			// Two 4-bit indices per byte, high nibble first; the & 15 masks undo the sign
			// extension of the byte.
			while (pos < count)
			{
				temp = data[offset++];
				pixelBuffer[pos++] = palette[temp >> 4 & 15];
				pixelBuffer[pos++] = palette[temp & 15];
			}
		}
		else if (this.rleMode == F_HT_PDPIX_RLE_2BIT)
		{
			// Four 2-bit indices per byte, most significant first.
			while (pos < count)
			{
				temp = data[offset++];
				pixelBuffer[pos++] = palette[temp >> 6 & 3];
				pixelBuffer[pos++] = palette[temp >> 4 & 3];
				pixelBuffer[pos++] = palette[temp >> 2 & 3];
				pixelBuffer[pos++] = palette[temp & 3];
			}
		}
		else if (this.rleMode == F_HT_PDPIX_RLE_1BIT)
		{
			// Eight 1-bit indices per byte, most significant first.
			while (pos < count)
			{
				temp = data[offset++];
				pixelBuffer[pos++] = palette[temp >> 7 & 1];
				pixelBuffer[pos++] = palette[temp >> 6 & 1];
				pixelBuffer[pos++] = palette[temp >> 5 & 1];
				pixelBuffer[pos++] = palette[temp >> 4 & 1];
				pixelBuffer[pos++] = palette[temp >> 3 & 1];
				pixelBuffer[pos++] = palette[temp >> 2 & 1];
				pixelBuffer[pos++] = palette[temp >> 1 & 1];
				pixelBuffer[pos++] = palette[temp & 1];
			}
		}
		else if (this.rleMode == 22018)
		{
			// One byte per pixel, read as a plain palette index.
			while (pos < count)
			{
				temp = data[offset++];
				pixelBuffer[pos++] = palette[temp & 255];
			}
		}
	}

	static int getTextWidth()
	{
		return textWidth;
	}

	static int getTextHeight()
	{
		return textHeight;
	}

	final void setCharMap(byte[] data)
	{
		this.charMap = data;
		this.halfWidth = this.getFrameHeight(0) >> 1;
		this.spaceWidth = this.getFrameWidth(0);
		this.lineHeight = this.getFrameHeight(0);
		this.letterSpacing = this.partX[0];
	}

	final int getHalfWidth()
	{
		return this.halfWidth;
	}

	final void setHalfWidth(int value)
	{
		this.halfWidth = value;
	}

	final int getFirstFrameHeight()
	{
		return this.frameHeight[0] & 0xFF;
	}

	final int getSpaceWidth()
	{
		return this.spaceWidth;
	}

	final int getLineHeight()
	{
		return this.lineHeight;
	}

	/**
	 * Scans text once, adding each character's width to the current line, and fills lineBreaks
	 * with an (end index, width) pair for each line, entry 0 being the line count. A line breaks
	 * at a newline, or after the last breakable space once the width passes maxWidth; a word with
	 * no earlier space on its line is never split.
	 */
	final short[] computeLineBreaks(String text, int maxWidth)
	{
		int len = text.length();
		short lineWidth = 0;
		int pos = 0;
		short lineCount = 1;
		int startPos = 0;
		short spaceFound = 0;
		short wordWidth = 0;
		for (int i = 0; i < len; ++i)
		{
			Rng.charCodeAt(text, i);
		}
		for (pos = 0; pos < len; ++pos)
		{
			int c = Rng.charCodeAt(text, pos);
			boolean keep = Rng.isBitmapChar((char)c);
			int c1 = -1;
			int c2 = -1;
			if (pos < len - 1)
			{
				c1 = Rng.charCodeAt(text, pos + 1);
			}
			if (pos < len - 2)
			{
				c2 = Rng.charCodeAt(text, pos + 2);
			}
			// A space is a break point unless the next character is ?, !, % or :, which keeps that
			// mark on the word's line; startPos 1 records that a break point exists.
			if (c == 32)
			{
				lineWidth += this.spaceWidth;
				if (c1 != 63 && c1 != 33 && c1 != 37 && c1 != 58)
				{
					spaceFound = (short)pos;
					startPos = 1;
					wordWidth = 0;
				}
			}
			else if (c == 226 && c1 == 152 && c2 == 186)
			{
				// This three-code sequence adds only a space width and is not a break point.
				lineWidth += this.spaceWidth;
			}
			else if (c == 92)
			{
				// Escapes take no width: backslash-G skips three more characters, and any other
				// backslash skips one.
				if (c1 == 71)
				{
					pos += 3;
				}
				else
				{
					++pos;
				}
			}
			else if (c == 194 && (c1 == 129 || c1 == 141 || c1 == 143 || c1 == 144))
			{
				// These two-code sequences count as a fixed 13 pixels.
				++pos;
				lineWidth += 13;
			}
			else if (c == 10)
			{
				// A newline ends the line at its own index.
				lineBreaks[lineCount++] = (short)pos;
				lineBreaks[lineCount++] = lineWidth;
				lineWidth = 0;
				wordWidth = 0;
			}
			else
			{
				if (c >= 32)
				{
					if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
					{
						// Multi-byte UTF-8 codes are combined before the charMap lookup. A lone
						// continuation byte or 192/193 is skipped, 194..223 joins the next code,
						// 224..239 joins the next two, and 240 and up is skipped; e.g. 195 169
						// gives 233.
						if (c >= 128 && c <= 191 || c >= 192 && c <= 193)
						{
							continue;
						}
						if (c >= 194 && c <= 223)
						{
							if (c1 < 128)
							{
								continue;
							}
							++pos;
							c = (c & 31) << 6 | c1 & 63;
							// Code 283 is looked up as 135.
							if (c == 283)
							{
								c = 135;
							}
						}
						else if (c >= 224 && c <= 239)
						{
							if (c1 < 128 || c2 < 128)
							{
								continue;
							}
							pos += 2;
							c = (c - 224 << 12) | (c1 - 128 << 6) | c2 - 128;
						}
						else if (c >= 240)
						{
							continue;
						}
						c = this.mapChar(c);
					}
				}
				else if (c == 1)
				{
					// Code 1 and the character after it take no width.
					++pos;
					continue;
				}
				else if (c == 2)
				{
					// Code 2 makes the next character a frame index, used directly without
					// charMap.
					++pos;
					c = Rng.charCodeAt(text, pos);
				}
				else
				{
					continue;
				}
				int w;
				if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
				{
					// A glyph's width is its frame's bounding width plus letterSpacing.
					this.computeBoundsAt(this.glyphBounds, c, 0, 0, 0);
					w = this.glyphBounds[2] - this.glyphBounds[0];
					w += this.letterSpacing;
				}
				else
				{
					// Characters not marked by Rng.isBitmapChar take their width from glyphs when
					// the glyph font is enabled and set.
					w = this.glyphs.getWidth((char)c);
				}
				wordWidth += w;
				lineWidth += w;
				// When over width with a break point, trailing spaces before the break are taken
				// off the width, the line ends just after spaceFound with width lineWidth -
				// wordWidth, and the scan resumes after spaceFound with lineWidth 0. startPos then
				// goes to 0, so a further break needs another space.
				if (lineWidth > maxWidth && startPos != 0)
				{
					startPos = 0;
					int t = spaceFound;
					while (t >= 0 && Rng.charCodeAt(text, t) == 32)
					{
						--t;
						lineWidth -= this.spaceWidth;
					}
					lineBreaks[lineCount++] = (short)(spaceFound + 1);
					lineBreaks[lineCount++] = (short)(lineWidth - wordWidth);
					lineWidth = 0;
					pos = spaceFound;
				}
			}
		}
		// The last line gets an entry only if it has width, so text ending in a newline adds no
		// empty line.
		if (lineWidth != 0)
		{
			lineBreaks[lineCount++] = (short)len;
			lineBreaks[lineCount++] = lineWidth;
		}
		// lineCount is one past the last slot written, so halving it counts the pairs; e.g. three
		// pairs leave lineCount 7 and give entry 0 = 3.
		lineBreaks[0] = (short)(lineCount / 2);
		return lineBreaks;
	}

	/**
	 * Rebuilds text with a newline between the line slices from computeLineBreaks, each slice
	 * ending at its recorded end index; this overwrites the shared lineBreaks array.
	 */
	final String wrapText(String text, int maxWidth)
	{
		int p = 0;
		String buff = "";
		short[] breaks = this.computeLineBreaks(text, maxWidth);
		for (int i = 0; i < breaks[0]; ++i)
		{
			if (p != 0)
			{
				buff = new StringBuffer().append(buff).append("\n").toString();
			}
			buff = new StringBuffer().append(buff).append(text.substring(p, breaks[(i << 1) + 1])).toString();
			p = breaks[(i << 1) + 1];
		}
		return buff;
	}

	/**
	 * Draws the lines of a computeLineBreaks result from line start onward, up to count of them
	 * (-1 for all), one line pitch apart. For each line it sets textStart/textEnd so
	 * drawTextInternal draws only that slice, skips a leading newline, and aligns the line itself
	 * from the stored width, passing anchor 0. Inline layer changes carry from line to line; the
	 * layer is restored and the slice reset at the end.
	 */
	final void drawLines(Graphics g, String text, short[] breaks, int x, int y, int start, int count, int anchor)
	{
		int lines = breaks[0];
		int x2 = x;
		int y2 = y;
		if (count == -1)
		{
			count = lines + 1;
		}
		// Graphics.BOTTOM (0x20) raises the block by all but one line pitch, and VCENTER (2) by
		// half of that; e.g. 3 lines with a pitch of 18 rise 36 or 18.
		if ((anchor & 0x20) != 0)
		{
			y2 -= (this.halfWidth + this.lineHeight) * (lines - 1);
		}
		else if ((anchor & 2) != 0)
		{
			y2 -= (this.halfWidth + this.lineHeight) * (lines - 1) >> 1;
		}
		this.savedLayer = this.currentLayer;
		this.escapeOffset = 0;
		for (int i = start, n = 0; i < lines && n <= count - 1; ++i, ++n)
		{
			textStart = i > 0 ? breaks[(i - 1 << 1) + 1] : 0;
			textEnd = breaks[(i << 1) + 1];
			if (textStart < text.length() && Rng.charCodeAt(text, textStart) == 10)
			{
				++textStart;
			}
			int nX = x2;
			int nY = y2 + n * (this.halfWidth + this.lineHeight);
			// 43 tests BOTTOM, RIGHT, VCENTER and HCENTER. breaks[(i+1)*2] is line i's width, so
			// RIGHT puts the line's end at x and HCENTER centres it; the vertical anchors also
			// lift the line by image 1's height, or by half of it.
			if ((anchor & 43) != 0)
			{
				if ((anchor & 8) != 0)
				{
					nX = x2 - breaks[i + 1 << 1];
				}
				else if ((anchor & 1) != 0)
				{
					nX = x2 - (breaks[i + 1 << 1] >> 1);
				}
				if ((anchor & 0x20) != 0)
				{
					nY -= this.getFrameHeight(1);
				}
				else if ((anchor & 2) != 0)
				{
					nY -= this.getFrameHeight(1) >> 1;
				}
			}
			this.drawTextInternal(g, text, nX, nY, 0, false);
		}
		textStart = -1;
		textEnd = -1;
		this.currentLayer = this.savedLayer;
	}

	/**
	 * Frame index for a code; codes above 255, or any code before setCharMap is called, give frame
	 * 0.
	 */
	private int mapChar(int c)
	{
		if (c > 255)
		{
			return 0;
		}
		if (this.charMap == null)
		{
			return 0;
		}
		return this.charMap[c] & 0xFF;
	}

	/**
	 * Sets the static textWidth to the widest line and textHeight to lineHeight plus one pitch per
	 * newline, over the textStart/textEnd slice or over the whole string. Backslash escapes, and
	 * code 1 with its argument, take no width; a code of 128 or above joins the next character as
	 * a two-byte UTF-8 pair; code 2 takes the next character as a frame. The letterSpacing left
	 * after the last glyph is removed at the end.
	 */
	final void measureText(String text)
	{
		this.textWidth = 0;
		this.textHeight = this.lineHeight;
		int lineWidth = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length();
		for (int i = start; i < end; ++i)
		{
			int c = Rng.charCodeAt(text, i);
			boolean keep = Rng.isBitmapChar((char)c);
			int c1 = -1;
			int c2 = -1;
			if (i < end - 1)
			{
				c1 = Rng.charCodeAt(text, i + 1);
			}
			if (i < end - 2)
			{
				c2 = Rng.charCodeAt(text, i + 2);
			}
			// This three-code sequence is measured as one space.
			if (c == 226 && c1 == 152 && c2 == 186)
			{
				c = 32;
				i += 2;
			}
			if (c == 92)
			{
				if (c1 == 71)
				{
					i += 3;
				}
				else
				{
					++i;
				}
			}
			else if (c > 32)
			{
				if (Rng.isGlyphFontEnabled() && this.glyphs != null && !keep)
				{
					;
				}
				else if (c < 128)
				{
					c = this.mapChar(c);
				}
				else
				{
					++i;
					if (i >= end)
					{
						break;
					}
					c = (c & 31) << 6 | text.charAt(i) & 63;
					if (c == 283)
					{
						c = 135;
					}
					c = this.mapChar(c);
				}
				if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
				{
					this.computeBoundsAt(this.glyphBounds, c, 0, 0, 0);
					lineWidth += this.glyphBounds[2] - this.glyphBounds[0];
					lineWidth += this.letterSpacing;
				}
				else
				{
					lineWidth += this.glyphs.getWidth((char)c);
				}
			}
			else if (c == 32)
			{
				lineWidth += this.spaceWidth;
			}
			else if (c == 10)
			{
				if (lineWidth > this.textWidth)
				{
					this.textWidth = lineWidth;
				}
				lineWidth = 0;
				this.textHeight += this.halfWidth + this.lineHeight;
			}
			else if (c == 1)
			{
				++i;
			}
			else if (c == 2)
			{
				++i;
				c = Rng.charCodeAt(text, i);
				if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
				{
					this.computeBoundsAt(this.glyphBounds, c, 0, 0, 0);
					lineWidth += this.glyphBounds[2] - this.glyphBounds[0];
					lineWidth += this.letterSpacing;
				}
				else
				{
					lineWidth += this.glyphs.getWidth((char)c);
				}
			}
		}
		if (lineWidth > this.textWidth)
		{
			this.textWidth = lineWidth;
		}
		if (this.textWidth > 0)
		{
			this.textWidth -= this.letterSpacing;
		}
	}

	final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		// Draws one string placed by Graphics anchor bits and restores the layer afterwards;
		// escapeOffset is not reset here, so a negating escape uses the offset left by the
		// previous text drawn.
		this.drawTextInternal(g, text, x, y, anchor, true);
	}

	/**
	 * Draws the text left to right from x, with y moved up by part 0's y offset. When any of the
	 * anchor bits in 43 is set, the text is measured first and shifted left by its width or half
	 * of it, and up by its height or half of it. A space advances by spaceWidth, and a newline
	 * returns to the starting x one pitch lower. saveFont restores the starting layer at the end;
	 * drawLines passes false and restores the layer itself.
	 */
	private void drawTextInternal(Graphics g, String text, int x, int y, int anchor, boolean saveFont)
	{
		int x2 = x;
		int y2 = y - this.partY[0];
		if ((anchor & 43) != 0)
		{
			this.measureText(text);
			if ((anchor & 8) != 0)
			{
				x2 = x - this.textWidth;
			}
			else if ((anchor & 1) != 0)
			{
				x2 = x - (this.textWidth >> 1);
			}
			if ((anchor & 0x20) != 0)
			{
				y2 = y2 - this.textHeight;
			}
			else if ((anchor & 2) != 0)
			{
				y2 = y2 - (this.textHeight >> 1);
			}
		}
		int x2_base = x2;
		int y2_base = y2;
		if (saveFont)
		{
			this.savedLayer = this.currentLayer;
		}
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length();
		for (int i = start; i < end; ++i)
		{
			int c = Rng.charCodeAt(text, i);
			boolean keep = Rng.isBitmapChar((char)c);
			int c1 = -1;
			int c2 = -1;
			if (i < end - 1)
			{
				c1 = Rng.charCodeAt(text, i + 1);
			}
			if (i < end - 2)
			{
				c2 = Rng.charCodeAt(text, i + 2);
			}
			if (c == 226 && c1 == 152 && c2 == 186)
			{
				c = 32;
				i += 2;
			}
			// Backslash escapes shift the layer. Backslash-G00 or backslash-0 negate escapeOffset;
			// backslash-G followed by other characters, or backslash-1..9, set it to stepSize; the
			// offset is then added to currentLayer. E.g. with stepSize 2 on layer 1, backslash-1
			// moves to layer 3 and backslash-0 moves back to 1.
			if (c == 92)
			{
				++i;
				if (Rng.charCodeAt(text, i) == 71)
				{
					if (Rng.charCodeAt(text, i + 1) == 48 && Rng.charCodeAt(text, i + 2) == 48)
					{
						this.escapeOffset = -this.escapeOffset;
					}
					else
					{
						this.escapeOffset = this.stepSize;
					}
					i += 2;
				}
				else
				{
					int cc = Rng.charCodeAt(text, i) & 255;
					if (cc >= 48 && cc <= 57)
					{
						if (cc - 48 == 0)
						{
							this.escapeOffset = -this.escapeOffset;
						}
						else
						{
							this.escapeOffset = this.stepSize;
						}
					}
				}
				this.setCurrentLayer(this.currentLayer + this.escapeOffset);
			}
			else
			{
				if (c > 32)
				{
					// A code of 128 or more is joined with the next character as a two-byte UTF-8
					// pair, so three-byte sequences are not decoded here.
					if ((!Rng.isGlyphFontEnabled() || this.glyphs == null || keep) && c >= 128)
					{
						++i;
						if (i >= end)
						{
							break;
						}
						c = (c & 31) << 6 | text.charAt(i) & 63;
						if (c == 283)
						{
							c = 135;
						}
					}
					if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
					{
						c = this.mapChar(c);
					}
				}
				else if (c == 32)
				{
					x2 += this.spaceWidth;
					continue;
				}
				else if (c == 10)
				{
					y2 += this.halfWidth + this.lineHeight;
					x2 = x2_base;
					continue;
				}
				else if (c == 1)
				{
					// Code 1 selects the layer given by the next character when it is below
					// layerCount; 255 returns to savedLayer.
					++i;
					if (Rng.charCodeAt(text, i) < this.layerCount)
					{
						this.currentLayer = text.charAt(i);
					}
					if (Rng.charCodeAt(text, i) == 255)
					{
						this.currentLayer = this.savedLayer;
					}
					continue;
				}
				else if (c == 2)
				{
					++i;
					c = Rng.charCodeAt(text, i);
				}
				else
				{
					continue;
				}
				if (!Rng.isGlyphFontEnabled() || this.glyphs == null || keep)
				{
					// Paints the glyph's composite frame, then advances by its bounding width plus
					// letterSpacing, with 2 more pixels for frames 145..148.
					this.paintFrameParts(g, c, x2, y2, 0, 0, 0);
					this.computeBoundsAt(this.glyphBounds, c, 0, 0, 0);
					x2 = x2 + (this.glyphBounds[2] - this.glyphBounds[0]);
					if (c >= 145 && c <= 148)
					{
						x2 += 2;
					}
					x2 += this.letterSpacing;
				}
				else
				{
					// Glyph-font characters draw through glyphs with the current layer and advance
					// by its width, with no letterSpacing.
					this.glyphs.drawChar(g, (char)c, x2, y2, this.currentLayer);
					x2 = x2 + this.glyphs.getWidth((char)c);
				}
			}
		}
		if (saveFont)
		{
			this.currentLayer = this.savedLayer;
		}
	}

	/**
	 * Values at or above layerCount are ignored.
	 */
	final void setCurrentLayer(int value)
	{
		if (value < this.layerCount)
		{
			this.currentLayer = value;
		}
	}

	/**
	 * Takes a target layer and stores its distance above currentLayer as the escape step, but only
	 * when the target is above the current layer and the distance is below layerCount; e.g.
	 * current layer 2, value 5 and 8 layers give a step of 3.
	 */
	final void setStepSize(int value)
	{
		if (value - this.currentLayer < this.layerCount && value > this.currentLayer)
		{
			this.stepSize = value - this.currentLayer;
		}
	}

	/**
	 * Restores a step of one layer.
	 */
	final void resetStepSize()
	{
		this.stepSize = 1;
	}

	final int getStepSize()
	{
		return this.stepSize;
	}

	final int getCurrentLayer()
	{
		return this.currentLayer;
	}

	/**
	 * The tables stay null and frameCount stays 0 until loadFrames is called.
	 */
	SpriteSheet()
	{
	}
}
