/*
 * Loads a packed binary font resource into byte tables of frame sizes, glyph module records and
 * palettised pixel data, then draws text from them with MIDP Graphics. load must run first.
 * cacheImages decodes frames through a palette into either one Image per frame or, in imageMode,
 * one atlas Image per palette whose cell layout buildAtlas computes. drawText maps each char
 * through the static charMap to a module of glyph 0 and draws it via drawGlyph and drawCell, which
 * read currentPalette and the static textStart/textEnd range shared with measureText and
 * drawMultiline. When disabled, or when GameScreen.hasExtendedSlots() is true, a system Font and a
 * color table are used instead.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont
{
	/**
	 * Used only by the fallback path; only the six-argument constructor sets it.
	 */
	Font font = null;

	/**
	 * When true, load and cacheImages return at once and text goes through the system font path.
	 */
	boolean disabled = false;

	int colorCount = 0;
	/**
	 * In the fallback path, colors[currentPalette] is the text color; a palette index at or above
	 * colorCount falls back to colors[0].
	 */
	int[] colors = null;

	/**
	 * Shared by every instance: decodePixels returns this same array, so its contents hold only
	 * until the next decode.
	 */
	static int[] pixelBuffer = new int[ 4500 ];

	/**
	 * Two unsigned bytes per frame, width then height, so the frame count is length >> 1.
	 */
	byte[] frameSizes;

	/**
	 * glyphModuleCounts[g] and glyphOffsets[g] give how many 4-byte module records glyph g has and
	 * at which record in glyphMetrics they start.
	 */
	byte[] glyphModuleCounts;
	short[] glyphOffsets;
	byte[] glyphData;

	/**
	 * Four bytes per module record: the low byte of the frame, a signed x offset, a signed y
	 * offset, and flags. Flag bits 0xC0 supply frame bits 8–9, 0x10 makes the frame field a glyph
	 * index that is drawn recursively, and 0x0F is XORed into the flip flags. glyphMetrics[1]
	 * doubles as the gap added after every char, and glyphMetrics[2] as the vertical shift in
	 * drawText.
	 */
	byte[] glyphMetrics;

	byte[] animIds;
	short[] animOffsets;

	/**
	 * Five bytes per record, copied as-is.
	 */
	byte[] frameRecords;

	/**
	 * When remapIndex >= 0, drawCell replaces each frame number by remapTable[remapIndex][frame];
	 * load sets remapIndex to -1.
	 */
	int[][] remapTable;
	private int remapIndex;

	/**
	 * Sixteen ARGB palette slots, of which load fills the first paletteCount; currentPalette picks
	 * the palette for decoding and the row of imageCache.
	 */
	int[][] palettes;
	int paletteCount;
	private int currentPalette;

	/**
	 * Format code tested by decodePixels; an unknown code leaves pixelBuffer as it was.
	 */
	short pixelFormat;

	byte[] pixelData;
	/**
	 * pixelOffsets[f] is where frame f starts in pixelData; it is read with & 0xFFFF, so offsets
	 * up to 65535 work despite the short type.
	 */
	short[] pixelOffsets;

	/**
	 * Indexed [palette][frame]; only the per-frame mode fills it with decoded images.
	 */
	Image[][] imageCache;

	public boolean imageMode = false;

	/**
	 * In imageMode: one atlas Image per palette, the top-left cell position of each frame, the
	 * atlas size, and the ARGB arrays the atlas Images are built from.
	 */
	Image[] images = null;
	int[] cellOffsetX = null;
	int[] cellOffsetY = null;
	int atlasWidth;
	int atlasHeight;
	int[][] atlasPixels = null;

	/**
	 * Static results of measureText; drawText reads them straight after measuring.
	 */
	public static int textWidth;
	public static int textHeight;

	/**
	 * Extra pixels added to each line height.
	 */
	private int lineSpacing = 0;

	/**
	 * Static char range [textStart, textEnd) that limits measureText and drawText; -1 means the
	 * string's start or end. drawMultiline sets it per line and resets it.
	 */
	static int textStart = -1;
	static int textEnd = -1;

	/**
	 * Maps a char value to a module index of glyph 0.
	 */
	static byte[] charMap;

	BitmapFont() {}

	BitmapFont( final boolean IMAGEMODE )
	{
		imageMode = IMAGEMODE;
	}

	BitmapFont( final boolean IMAGEMODE, final int FACE, final int STYLE, final int SIZE, final int COLORS, final int[] COLORARRAY )
	{
		imageMode = IMAGEMODE;

		font = Font.getFont( FACE, STYLE, SIZE );

		colorCount = COLORS;
		colors = COLORARRAY;
	}

	/**
	 * Reads the sections in a fixed order: six skipped bytes, then frame sizes, module records,
	 * glyph records, frame records and sequence records, each prefixed by a little-endian 16-bit
	 * count (bytes 0x10 0x00 mean 16 frames, so 32 size bytes). The palettes and pixels follow.
	 * Any exception, such as from truncated data, is swallowed and leaves the fields partly set.
	 */
	final void load( final byte[] DATA, int OFFSET )
	{
		if ( disabled )
			return;

		try
		{
			System.gc();

			//
			// skip over uninteresting information
			//
			OFFSET++; OFFSET++; OFFSET++; OFFSET++; OFFSET++; OFFSET++;

			int paletteSize = 0;

			//
			// read in frame sizes
			//
			short frameCount;
			// The count is cast to short, so a value above 32767 turns negative and its section is
			// skipped.
			if ( ( frameCount = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) ) ) > 0 )
			{
				frameSizes = new byte[ frameCount << 1 ];
				System.arraycopy( DATA, OFFSET, frameSizes, 0, frameSizes.length );
				OFFSET += frameSizes.length;
			}

			//
			// read in glyph metrics
			//
			short metricCount;
			if ( ( metricCount = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) ) ) > 0 )
			{
				glyphMetrics = new byte[ metricCount << 2 ];
				System.arraycopy( DATA, OFFSET, glyphMetrics, 0, glyphMetrics.length );
				OFFSET += glyphMetrics.length;
			}

			//
			// read in glyph records
			//
			short glyphCount;
			// Each glyph record is four bytes: module count, one skipped byte, and a 16-bit record
			// offset.
			if ( ( glyphCount = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) ) ) > 0 )
			{
				glyphModuleCounts = new byte[ glyphCount ];
				glyphOffsets = new short[ glyphCount ];

				for ( int i = 0; i < glyphCount; i++ )
				{
					glyphModuleCounts[ i ] = DATA[ OFFSET++ ];
					OFFSET++;
					glyphOffsets[ i ] = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) );
				}

				// A further glyphCount * 4 bytes are consumed here, and the stream moves past
				// them.
				final int DATASIZE = glyphCount << 2;

				glyphData = new byte[ DATASIZE ];
				for ( int j = 0; j < DATASIZE; j++ )
					glyphData[ j ] = DATA[ OFFSET++ ];
			}

			//
			// read in frame records
			//
			short frameRecordCount;
			if ( ( frameRecordCount = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) ) ) > 0 )
			{
				frameRecords = new byte[ frameRecordCount * 5 ];
				System.arraycopy( DATA, OFFSET, frameRecords, 0, frameRecords.length );
				OFFSET += frameRecords.length;
			}

			//
			// read in sequence records
			//
			short animCount;
			if ( ( animCount = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) ) ) > 0 )
			{
				animIds = new byte[ animCount ];
				animOffsets = new short[ animCount ];

				for ( int i = 0; i < animCount; i++ )
				{
					animIds[ i ] = DATA[ OFFSET++ ];
					OFFSET++;
					animOffsets[ i ] = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) );
				}
			}

			// exit early if no frames
			if ( frameCount <= 0 )
			{
				// A font without frames has no palette or pixel sections, so parsing stops here.
				System.gc();
				return;
			}

			//
			// read in palette format
			//
			final short paletteFormat = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) );

			//
			// read in palette count
			//
			paletteCount = DATA[ OFFSET++ ] & 0xFF;

			//
			// read in palette size
			//
			paletteSize = DATA[ OFFSET++ ] & 0xFF;

			// Slots past paletteCount stay null, and decodePixels returns null for them.
			palettes = new int[ 16 ][];

			for ( int p = 0; p < paletteCount; p++ )
			{
				palettes[ p ] = new int[ paletteSize ];

				switch ( paletteFormat )
				{
				// Format codes are read as signed shorts: -30584 is 0x8888 and 17476 is 0x4444.
				case -30584: // 32-bit A8R8G8B8
					{
						for ( int c = 0; c < paletteSize; c++ )
						{
							// Little-endian: the fourth byte lands in the top, alpha, byte of the
							// int.
							final int VALUE = ( DATA[ OFFSET++ ] & 0xFF ) +
								                 ( ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 )  +
								                 ( ( ( DATA[ OFFSET++ ] & 0xFF ) << 16 ) +
								                 ( ( ( DATA[ OFFSET++ ] & 0xFF ) << 24 ) ) ) ); 

							palettes[ p ][ c ] = VALUE;
						}
					}
					break;

				case 17476: // 16-bit A4R4G4B4
					{
						for ( int c = 0; c < paletteSize; c++ )
						{
							final int VALUE = ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 );

							// Each 4-bit channel fills both nibbles of its 8-bit channel, so
							// 0xF80C becomes 0xFF8800CC.
							palettes[ p ][ c ] =
								( ( VALUE & 0xF000 ) << 16 ) | ( ( VALUE & 0xF000 ) << 12 ) |
								( ( VALUE & 0x0F00 ) << 12 ) | ( ( VALUE & 0x0F00 ) << 8  ) |
								( ( VALUE & 0x00F0 ) << 8  ) | ( ( VALUE & 0x00F0 ) << 4  ) |
								( ( VALUE & 0x000F ) << 4  ) | ( ( VALUE & 0x000F ) );
						}
					}
					break;

				// For other formats the palette stays all zero.
				default:
					break;
				}
			}

			//
			// read in pixel format
			//
			pixelFormat = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) );

			//
			// read in frame pixels
			//
			if ( frameCount > 0 )
			{
				pixelOffsets = new short[ frameCount ];

				int totalSize = 0;

				// The first pass peeks at the sizes without moving OFFSET, to find each frame's
				// start and the total so pixelData is allocated once. Sizes 10 and 6 give offsets
				// 0 and 10 and a total of 16; the second pass copies the bytes.
				for ( int peek = OFFSET, f = 0; f < frameCount; f++ )
				{
					final short SIZE = ( short )( ( DATA[ peek++ ] & 0xFF ) + ( ( DATA[ peek++ ] & 0xFF ) << 8 ) );

					pixelOffsets[ f ] = ( short )totalSize;

					peek += SIZE;
					totalSize += SIZE;
				}

				pixelData = new byte[ totalSize ];

				for ( int f = 0; f < frameCount; f++ )
				{
					final short SIZE = ( short )( ( DATA[ OFFSET++ ] & 0xFF ) + ( ( DATA[ OFFSET++ ] & 0xFF ) << 8 ) );

					System.arraycopy( DATA, OFFSET, pixelData, pixelOffsets[ f ] & 0xFFFF, SIZE );
					OFFSET += SIZE;
				}
			}

			remapTable = new int[ 16 ][];
			remapIndex = -1;

			System.gc();
		}
		catch ( final Exception e )
		{
		}
	}

	/**
	 * Runs only in imageMode and only while images is null. Every cell is maxWidth by maxHeight,
	 * in rows at most 240 pixels wide. With 50 frames of at most 12×14: 240 / 12 = 20 cells per
	 * row, 50 / 20 = 2 with remainder 10, so 3 rows and a 240×42 atlas. Empty frames still get a
	 * cell.
	 */
	final void buildAtlas()
	{
		if ( !imageMode )
			return;

		if ( images == null )
		{
			images = new Image[ paletteCount ];
			atlasPixels = new int[ paletteCount ][];

			for ( int i = 0; i < paletteCount; ++i )
			{
				images[ i ] = null;
				atlasPixels[ i ] = null;
			}

			final int FRAMECOUNT = frameSizes.length >> 1;

			int maxWidth = 0;
			int maxHeight = 0;

			for ( int f = 0; f < FRAMECOUNT; ++f )
			{
				final int OFFSET = f << 1;

				final int CELLWIDTH = frameSizes[ OFFSET ] & 0xFF;
				final int CELLHEIGHT = frameSizes[ OFFSET + 1 ] & 0xFF;

				if ( CELLWIDTH <= 0 || CELLHEIGHT <= 0 )
					continue;

				if ( CELLWIDTH > maxWidth )
					maxWidth = CELLWIDTH;

				if ( CELLHEIGHT > maxHeight )
					maxHeight = CELLHEIGHT;
			}

			cellOffsetX = new int[ FRAMECOUNT ];
			cellOffsetY = new int[ FRAMECOUNT ];

			final int CELLSPERROW = 240 / maxWidth;
			final int ROWCOUNT = ( FRAMECOUNT / CELLSPERROW ) + ( ( FRAMECOUNT % CELLSPERROW != 0 ) ? 1 : 0 );

			atlasWidth = CELLSPERROW * maxWidth;
			atlasHeight = ROWCOUNT * maxHeight;

			int cellOffsetIntraX = 0;
			// It starts one row above 0, because the first pass through f % CELLSPERROW == 0 adds
			// maxHeight.
			int cellOffsetIntraY = -maxHeight;

			for ( int f = 0; f < FRAMECOUNT; ++f )
			{
				if ( f % CELLSPERROW == 0 )
				{
					cellOffsetIntraX = 0;
					cellOffsetIntraY += maxHeight;
				}

				cellOffsetX[ f ] = cellOffsetIntraX;
				cellOffsetY[ f ] = cellOffsetIntraY;

				cellOffsetIntraX += maxWidth;
			}
		}
	}

	/**
	 * Copies a decoded frame row by row into its cell, moving dst by atlasWidth for each row. The
	 * palette's atlas array is allocated on first use, and exceptions are swallowed.
	 */
	final void writeAtlasCell( final int PALETTE, final int FRAME, final int[] PIXELS )
	{
		if ( !imageMode )
			return;

		try
		{
			final int OFFSET = FRAME << 1;

			final int CELLWIDTH = frameSizes[ OFFSET ] & 0xFF;
			final int CELLHEIGHT = frameSizes[ OFFSET + 1 ] & 0xFF;

			if ( atlasPixels[ PALETTE ] == null )
				atlasPixels[ PALETTE ] = new int[ atlasWidth * atlasHeight ];

			int dst = ( cellOffsetX[ FRAME ] + ( cellOffsetY[ FRAME ] * atlasWidth ) );
			int src = 0;

			for ( int y = 0; y < CELLHEIGHT; ++y )
			{
				for ( int x = 0; x < CELLWIDTH; ++x )
					atlasPixels[ PALETTE ][ dst + x ] = PIXELS[ src++ ];

				dst += atlasWidth;
			}
		}
		catch ( final Exception e )
		{
		}
	}

	/**
	 * Outside imageMode each frame is its own image, so its region starts at 0.
	 */
	final int getCellX( final int PALETTE, final int FRAME )
	{
		if ( !imageMode )
			return 0;

		return cellOffsetX[ FRAME ];
	}

	final int getCellY( final int PALETTE, final int FRAME )
	{
		if ( !imageMode )
			return 0;

		return cellOffsetY[ FRAME ];
	}

	/**
	 * Outside imageMode the caller's per-frame image is passed back unchanged.
	 */
	final Image getImage( final int PALETTE, final Image IMAGEARG )
	{
		if ( !imageMode )
			return IMAGEARG;

		return images[ PALETTE ];
	}

	/**
	 * FULLALPHA becomes the processAlpha argument of createRGBImage.
	 */
	final void createImage( final int PALETTE, final boolean FULLALPHA )
	{
		if ( imageMode )
			images[ PALETTE ] = Image.createRGBImage( atlasPixels[ PALETTE ], atlasWidth, atlasHeight, FULLALPHA );
	}

	/**
	 * ENDFRAME -1 means the last frame. A REUSEPALETTE >= 0 shares that palette's cached Image
	 * references instead of decoding. Otherwise currentPalette is swapped to PALETTE so
	 * decodePixels uses it, then restored. fullAlpha turns true when any pixel in the range has
	 * alpha other than 0xFF, and currentFullAlpha does the same for one frame. createImage runs at
	 * the end in both branches.
	 */
	final void cacheImages( final int PALETTE, int STARTFRAME, int ENDFRAME, final int REUSEPALETTE )
	{
		if ( disabled )
			return;

		buildAtlas();

		boolean fullAlpha = false;

		if ( frameSizes == null )
			return;

		if ( ENDFRAME == -1 )
			ENDFRAME = ( frameSizes.length >> 1 ) - 1;

		if ( imageCache == null )
			imageCache = new Image[ paletteCount ][];

		if ( imageCache[ PALETTE ] == null )
			imageCache[ PALETTE ] = new Image[ frameSizes.length >> 1 ];

		if ( REUSEPALETTE >= 0 )
		{
			for ( int f = STARTFRAME; f <= ENDFRAME; f++ )
				imageCache[ PALETTE ][ f ] = imageCache[ REUSEPALETTE ][ f ];
		}
		else
		{
			final int OLDPALETTE = currentPalette;

			currentPalette = PALETTE;
			System.gc();

			for ( int f = STARTFRAME; f <= ENDFRAME; f++ )
			{
				final int OFFSET = f << 1;

				final int CELLWIDTH = frameSizes[ OFFSET ] & 0xFF;
				final int CELLHEIGHT = frameSizes[ OFFSET + 1 ] & 0xFF;

				if ( CELLWIDTH <= 0 || CELLHEIGHT <= 0 )
					continue;

				final int[] PIXELS = decodePixels( f, 0 );

				if ( PIXELS == null )
					continue;

				boolean currentFullAlpha = false;
				final int PIXELCOUNT = CELLWIDTH * CELLHEIGHT;

				// Only the cell's own pixels are scanned, since the shared buffer can hold
				// leftovers past them.
				for ( int i = 0; i < PIXELCOUNT; ++i )
				{
					if ( ( PIXELS[ i ] & 0xFF000000 ) != 0xFF000000 )
					{
						currentFullAlpha = true;
						fullAlpha = true;
						break;
					}
				}

				if ( !imageMode )
				{
					imageCache[ PALETTE ][ f ] = Image.createRGBImage( PIXELS, CELLWIDTH, CELLHEIGHT, currentFullAlpha );
				}
				else
				{
					writeAtlasCell( PALETTE, f, PIXELS );
				}
			}

			currentPalette = OLDPALETTE;
		}

		createImage( PALETTE, fullAlpha );

		System.gc();
	}

	/**
	 * glyphModuleCounts[INDEX] is the number of modules glyph INDEX draws.
	 */
	final void drawGlyphs( final Graphics g, final int INDEX, final int X, final int Y, final int flags, final int TRANSCOLOR, final int BLENDCOLOR )
	{
		final byte MODULECOUNT = glyphModuleCounts[ INDEX ];

		for ( int f = 0; f < MODULECOUNT; f++ )
			drawGlyph( g, INDEX, f, X, Y, flags, TRANSCOLOR, BLENDCOLOR );
	}

	/**
	 * The record sits at (glyphOffsets[INDEX] + MODULEINDEX) * 4. Frame byte 0x05 with flags 0x40
	 * gives frame 0x105 = 261. Flip bit 0x01 subtracts the x offset and, for cells, the cell
	 * width, so the cell mirrors around X; bit 0x02 does the same vertically. The width is
	 * subtracted only after the 0x10 check, because a nested glyph applies its own offsets.
	 */
	final void drawGlyph( final Graphics g, final int INDEX, final int MODULEINDEX, final int X, final int Y, final int flags, final int TRANSCOLOR, final int BLENDCOLOR )
	{
		final int OFFSET = ( glyphOffsets[ INDEX ] + MODULEINDEX ) << 2;

		final int MODULEFLAGS = glyphMetrics[ OFFSET + 3 ] & 0xFF;

		int FRAME;
		FRAME = glyphMetrics[ OFFSET ] & 0xFF;
		FRAME |= ( MODULEFLAGS & 0xC0 ) << 2;

		int CELLX;
		int CELLY;

		if ( ( flags & 0x01 ) != 0 )
			CELLX = X - glyphMetrics[ OFFSET + 1 ];
		else
			CELLX = X + glyphMetrics[ OFFSET + 1 ];

		if ( ( flags & 0x02 ) != 0 )
			CELLY = Y - glyphMetrics[ OFFSET + 2 ];
		else
			CELLY = Y + glyphMetrics[ OFFSET + 2 ];

		if ( ( MODULEFLAGS & 0x10 ) != 0 )
		{
			drawGlyphs( g, FRAME, CELLX, CELLY, flags ^ ( MODULEFLAGS & 0x0F ), TRANSCOLOR, BLENDCOLOR );
			return;
		}

		if ( ( flags & 0x01 ) != 0 )
			CELLX -= frameSizes[ FRAME << 1 ] & 0xFF;
			
		if ( ( flags & 0x02 ) != 0 )
			CELLY -= frameSizes[ ( FRAME << 1 ) + 1 ] & 0xFF;

		drawCell( g, FRAME, CELLX, CELLY, flags ^ ( MODULEFLAGS & 0x0F ) );
	}

	/**
	 * Uses the cached per-frame image if there is one, otherwise decodes just this frame. In
	 * imageMode a null atlas makes every frame be cached for the current palette. Flag 0x01 alone
	 * mirrors, 0x02 alone uses TRANS_MIRROR_ROT180, which flips vertically, and both together
	 * rotate 180°. Anchor 0 counts as TOP | LEFT in MIDP.
	 */
	final void drawCell( final Graphics g, int FRAME, final int X, final int Y, final int flags )
	{
		if ( remapIndex >= 0 )
			FRAME = remapTable[ remapIndex ][ FRAME ];
	
		final int OFFSET = FRAME << 1;

		final int CELLWIDTH = frameSizes[ OFFSET ] & 0xFF;
		final int CELLHEIGHT = frameSizes[ OFFSET + 1 ] & 0xFF;
		
		if ( CELLWIDTH <= 0 || CELLHEIGHT <= 0 )
			return;

		Image image = null;

		if ( imageCache != null && currentPalette < imageCache.length && imageCache[ currentPalette ] != null )
			image = imageCache[ currentPalette ][ FRAME ];

		if ( image == null && !imageMode )
		{
			cacheImages( currentPalette, FRAME, FRAME, -1 );
			image = imageCache[ currentPalette ][ FRAME ];
		}

		final int RECTX = getCellX( currentPalette, FRAME );
		final int RECTY = getCellY( currentPalette, FRAME );

		Image image2 = getImage( currentPalette, image );

		if ( image2 == null )
		{
			cacheImages( currentPalette, 0, -1, -1 );
			image2 = getImage( currentPalette, image2 );

			System.out.println( "GetOneImage( " + currentPalette + ", null);" );
		}

		if ( ( flags & 0x01 ) != 0 )
		{
			if ( ( flags & 0x02 ) != 0 )
				g.drawRegion( image2, RECTX, RECTY, CELLWIDTH, CELLHEIGHT, Sprite.TRANS_ROT180, X, Y, 0 );
			else
				g.drawRegion( image2, RECTX, RECTY, CELLWIDTH, CELLHEIGHT, Sprite.TRANS_MIRROR, X, Y, 0 );
		}
		else
		{
			if ( ( flags & 0x02 ) != 0 )
				g.drawRegion( image2, RECTX, RECTY, CELLWIDTH, CELLHEIGHT, Sprite.TRANS_MIRROR_ROT180, X, Y, 0 );
			else
				g.drawRegion( image2, RECTX, RECTY, CELLWIDTH, CELLHEIGHT, Sprite.TRANS_NONE, X, Y, 0 );
		}
	}

	/**
	 * Expands frame indexes through palettes[currentPalette] into pixelBuffer, most significant
	 * bits first. Packed formats write whole bytes, so a 10×3 frame in 1-bit writes 32 entries for
	 * its 30 pixels.
	 */
	private int[] decodePixels( final int FRAME, final int TRANSCOLOR )
	{
		if ( pixelData == null || pixelOffsets == null )
			return null;

		final int OFFSET = FRAME << 1;

		final int CELLWIDTH = frameSizes[ OFFSET ] & 0xFF;
		final int CELLHEIGHT = frameSizes[ OFFSET + 1 ] & 0xFF;

		final int[] BUFFER = pixelBuffer;

		int[] PALETTE = palettes[ currentPalette ];
		if ( PALETTE == null )
			return null;

		if ( pixelFormat == 0x200 ) // 1-bit
		{
			final byte[] PIXELARY = pixelData;

			int idx = pixelOffsets[ FRAME ] & 0xFFFF;
			int dst = 0;

			final int TOTALPIXELS = CELLWIDTH * CELLHEIGHT;

			while ( dst < TOTALPIXELS )
			{
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 7 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 6 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 5 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 4 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 3 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 2 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 1 ) & 0x01 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx++ ] ) & 0x01 ];
			}
		}
		else if ( pixelFormat == 0x400 ) // 2-bit
		{
			final byte[] PIXELARY = pixelData;

			int idx = pixelOffsets[ FRAME ] & 0xFFFF;
			int dst = 0;

			final int TOTALPIXELS = CELLWIDTH * CELLHEIGHT;

			while ( dst < TOTALPIXELS )
			{
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 6 ) & 0x03 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 4 ) & 0x03 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 2 ) & 0x03 ];
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx++ ] ) & 0x03 ];
			}
		}
		else if ( pixelFormat == 0x1600 ) // 4-bit
		{
			final byte[] PIXELARY = pixelData;

			int idx = pixelOffsets[ FRAME ] & 0xFFFF;
			int dst = 0;

			final int TOTALPIXELS = CELLWIDTH * CELLHEIGHT;

			while ( dst < TOTALPIXELS )
			{
				BUFFER[ dst++ ] = PALETTE[ ( PIXELARY[ idx ] >> 4 ) & 0x0F ];
				BUFFER[ dst++ ] = PALETTE[ PIXELARY[ idx++ ] & 0x0F ];
			}
		}
		else if ( pixelFormat == 0x5602 ) // 8-bit
		{
			final byte[] PIXELARY = pixelData;

			int idx = pixelOffsets[ FRAME ] & 0xFFFF;
			int dst = 0;

			final int TOTALPIXELS = CELLWIDTH * CELLHEIGHT;

			while ( dst < TOTALPIXELS )
				BUFFER[ dst++ ] = PALETTE[ PIXELARY[ idx++ ] & 0xFF ];
		}
		else if ( pixelFormat == 0x27F1 ) // RLE
		{
			final byte[] PIXELARY = pixelData;

			int idx = pixelOffsets[ FRAME ] & 0xFFFF;
			int dst = 0;

			final int TOTALPIXELS = CELLWIDTH * CELLHEIGHT;

			while ( dst < TOTALPIXELS )
			{
				// A byte above 0x7F is a run: its low 7 bits are the count and the next byte is
				// the palette index, so 0x85 0x03 writes five pixels of PALETTE[3]. Any other byte
				// is one pixel with that palette index.
				int ACTION = PIXELARY[ idx++ ] & 0xFF;

				if ( ACTION > 0x7F )
				{
					final int COLOR = PALETTE[ PIXELARY[ idx++ ] & 0xFF ];
					ACTION -= 0x80;

					while ( ( ACTION-- ) > 0 )
						BUFFER[ dst++ ] = COLOR;
				}
				else
					BUFFER[ dst++ ] = PALETTE[ ACTION ];
			}
		}

		return BUFFER;
	}

	final void setPalette( final int INDEX )
	{
		currentPalette = INDEX;
	}

	final void setSpacing( final int SPACINGARG )
	{
		lineSpacing = SPACINGARG;
	}

	/**
	 * For bitmap text the spacing is half the height of frame 0, so height 15 gives 7; otherwise
	 * it is 1.
	 */
	final void computeSpacing()
	{
		if ( !disabled && !GameScreen.hasExtendedSlots() )
			lineSpacing = ( frameSizes[ 1 ] & 0xFF ) >> 1;
		else
			lineSpacing = 1;
	}

	/**
	 * Writes static textWidth and textHeight for the range textStart to textEnd. In the bitmap
	 * path each char advances by its frame width plus its module's x offset plus glyphMetrics[1].
	 * A space advances by frame 0's width plus glyphMetrics[1]. The trailing gap is removed once:
	 * with glyphMetrics[1] = 1 and two glyphs 6 wide with offset 0, the width is 7 + 7 - 1 = 13.
	 */
	final void measureText( final String STRING )
	{
		if ( STRING == null )
			return;

		if ( !disabled && !GameScreen.hasExtendedSlots() )
		{
			if ( glyphMetrics == null )
				return;

			if ( frameSizes == null )
				return;

			textWidth = 0;
			// The first line adds only the frame height; each '\n' then adds lineSpacing plus that
			// height.
			textHeight = frameSizes[ 1 ] & 0xFF;

			int lineWidth = 0;

			final int FIRST = textStart >= 0 ? textStart : 0;
			final int LAST = textEnd >= 0 ? textEnd : STRING.length();

			for ( int i = FIRST; i < LAST; ++i )
			{
				char c;

				switch ( c = STRING.charAt( i ) )
				{
				case ' ':
					lineWidth += ( frameSizes[ 0 ] & 0xFF ) + glyphMetrics[ 1 ];
					break;

				case '\n':
					if ( lineWidth > textWidth )
						textWidth = lineWidth;

					lineWidth = 0;
					textHeight += lineSpacing + ( frameSizes[ 1 ] & 0xFF );
					break;

				default:
					{
						int index;

						// 0x01 is followed by a palette char, 0x02 by a raw glyph index
						if ( c < 32 )
						{
							if ( c == 1 )
							{
								++i;
								continue;
							}
							else if ( c != 2 )
								continue;

							index = STRING.charAt( ++i );
						}
						else
							index = BitmapFont.charMap[ c ];

						// glyphModuleCounts[0], the module count of glyph 0, bounds the index. Larger
						// values, and modules with an out-of-range frame, fall back to module 0.
						if ( index >= glyphModuleCounts[ 0 ] )
							index = 0;

						int sizeI = ( glyphMetrics[ index << 2 ] & 0xFF ) << 1;
						if ( sizeI >= frameSizes.length )
						{
							sizeI = 0;
							index = 0;
						}

						lineWidth += ( frameSizes[ sizeI ] & 0xFF ) + glyphMetrics[ ( index << 2 ) + 1 ] + glyphMetrics[ 1 ];
					}
					break;
				}
			}

			if ( lineWidth > textWidth )
				textWidth = lineWidth;

			if ( textWidth > 0 )
				textWidth -= glyphMetrics[ 1 ];
		}
		else
		{
			// The system font path splits lines only on "\r\n", measuring each with
			// substringWidth, and every line adds lineSpacing plus the font height, the last line
			// included.
			final int STR_HEIGHT = font.getHeight();

			final int FIRST = textStart >= 0 ? textStart : 0;
			final int LAST = textEnd >= 0 ? textEnd : STRING.length();

			textWidth = textHeight = 0;

			int paragraphStart = FIRST;

			for ( int i = FIRST; i < LAST; ++i )
			{
				char CHAR1 = STRING.charAt( i );
				char CHAR2 = ( char )-1;

				if ( i < LAST - 1 )
					CHAR2 = STRING.charAt( i + 1 );

				int lineWidth;

				if ( CHAR1 == '\r' && CHAR2 == '\n' )
				{
					if ( ( lineWidth = font.substringWidth( STRING, paragraphStart, i - paragraphStart ) ) > textWidth )
						textWidth = lineWidth;

					textHeight += lineSpacing + STR_HEIGHT;
					paragraphStart = i + 2;
				}
			}

			int lineWidth;

			if ( paragraphStart < LAST && ( lineWidth = font.substringWidth( STRING, paragraphStart, LAST - paragraphStart ) ) > textWidth )
				textWidth = lineWidth;

			textHeight += lineSpacing + STR_HEIGHT;
		}
	}

	final void drawStringId( final Graphics g, final int ID, final int X, final int Y, final int ANCHOR )
	{
		drawText( g, Strings.getString( 0, ID ), X, Y, ANCHOR );
	}

	/**
	 * In the bitmap path y is first raised by glyphMetrics[2]. Only RIGHT, HCENTER, VCENTER and
	 * BOTTOM need measuring; HCENTER with width 13 moves x left by 6.
	 */
	final void drawText( final Graphics g, final String STRING, final int X, final int Y, final int ANCHOR )
	{
		if ( STRING == null )
			return;

		int x = X;
		int y = Y;
		int savedPalette;

		if ( !disabled && !GameScreen.hasExtendedSlots() )
		{
			if ( glyphMetrics == null )
				System.out.println( "fmodules is null" );

			if ( frameSizes == null )
				System.out.println( "_modules is null" );

			y -= glyphMetrics[ 2 ];
		}

		if ( ( ANCHOR & ( Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM ) ) != 0 )
		{
			measureText( STRING );

			if ( ( ANCHOR & Graphics.RIGHT ) != 0 )
				x -= textWidth;
			else if ( ( ANCHOR & Graphics.HCENTER ) != 0 )
				x -= textWidth >> 1;

			if ( ( ANCHOR & Graphics.BOTTOM ) != 0 )
				y -= textHeight;
			else if ( ( ANCHOR & Graphics.VCENTER ) != 0 )
				y -= textHeight >> 1;
		}

		int dx = x;
		int dy = y;

		// Saved because 0x01 codes change currentPalette partway through the string; it is
		// restored after the loop.
		savedPalette = currentPalette;

		final int FIRST = textStart >= 0 ? textStart : 0;
		final int LAST = textEnd >= 0 ? textEnd : STRING.length();

		if ( !disabled && !GameScreen.hasExtendedSlots() )
		{
			for ( int i = FIRST; i < LAST; ++i )
			{
				char c;

				switch ( c = STRING.charAt( i ) )
				{
				case ' ':
					dx += ( frameSizes[ 0 ] & 0xFF ) + glyphMetrics[ 1 ];
					break;

				case '\n':
					dx = x;
					dy += lineSpacing + ( frameSizes[ 1 ] & 0xFF );
					break;

				default:
					{
						int index;

						// 0x01 selects the palette given by the next char, 0x02 takes the next char as a raw glyph index
						if ( c < 32 )
						{
							if ( c == 1 )
							{
								currentPalette = STRING.charAt( ++i );
								continue;
							}
							else if ( c != 2 )
								continue;

							index = STRING.charAt( ++i );
						}
						else
							index = BitmapFont.charMap[ c ];

						if ( index >= glyphModuleCounts[ 0 ] )
							index = 0;

						int sizeI = ( glyphMetrics[ index << 2 ] & 0xFF ) << 1;
						if ( sizeI >= frameSizes.length )
						{
							sizeI = 0;
							index = 0;
						}

						// Every char is drawn as module index of glyph 0, unflipped.
						drawGlyph( g, 0, index, dx, dy, 0, 0, 0 );
						dx += ( frameSizes[ sizeI ] & 0xFF ) + glyphMetrics[ ( index << 2 ) + 1 ] + glyphMetrics[ 1 ];
					}
					break;
				}
			}

			currentPalette = savedPalette;
		}
		else
		{
			// Control codes are not read here; the only styling is the color chosen by
			// currentPalette, and the anchor has already been applied to x and y.
			final int savedColor = g.getColor();

			g.setColor( colors[ currentPalette < colorCount ? currentPalette : 0 ] );

			g.setFont( font );
			g.drawString( STRING.substring( FIRST, LAST ), x, y, Graphics.TOP | Graphics.LEFT );

			g.setColor( savedColor );
		}
	}

	private static int mapChar( final int C )
	{
		return charMap[ C ];
	}

	final void drawMultilineId( final Graphics g, final int ID, final int X, final int Y, final int ANCHOR )
	{
		drawMultiline( g, Strings.getString( 0, ID ), X, Y, ANCHOR );
	}

	/**
	 * Records where each line ends, in an array of 100 entries. The bitmap path splits on '\n', so
	 * the next line starts 1 char later; the fallback path splits on "\r\n", so it starts 2 later.
	 * BOTTOM or VCENTER moves the first line up by all or half of (lineCount - 1) line heights: 3
	 * lines of height 10 with VCENTER start at Y - 10. Each line is then drawn with the same
	 * ANCHOR.
	 */
	final void drawMultiline( final Graphics g, final String STRING, final int X, final int Y, final int ANCHOR )
	{
		if ( STRING == null )
			return;

		// split string into lines
		int lineCount = 0;

		final int STR_LENGTH = STRING.length();
		final int[] NEWLINE_IDX = new int[ 100 ];

		if ( !disabled && !GameScreen.hasExtendedSlots() )
		{
			for ( int i = 0; i < STR_LENGTH; ++i )
			{
				if ( STRING.charAt( i ) == '\n' )
					NEWLINE_IDX[ lineCount++ ] = i;
			}

			NEWLINE_IDX[ lineCount++ ] = STR_LENGTH;
		}
		else
		{
			for ( int i = 0; i < STR_LENGTH - 1; ++i )
			{
				if ( STRING.charAt( i ) == '\r' && STRING.charAt( i + 1 ) == '\n' )
					NEWLINE_IDX[ lineCount++ ] = i;
			}

			NEWLINE_IDX[ lineCount++ ] = STR_LENGTH;
		}

		final int STR_LINE_HEIGHT = lineSpacing + ( !disabled && !GameScreen.hasExtendedSlots() ? ( frameSizes[ 1 ] & 0xFF ) : font.getHeight() );
		int Z = Y;

		if ( ( ANCHOR & Graphics.BOTTOM ) != 0 )
			Z -= STR_LINE_HEIGHT * ( lineCount - 1 );
		else if ( ( ANCHOR & Graphics.VCENTER ) != 0 )
			Z -= ( STR_LINE_HEIGHT * ( lineCount - 1 ) ) >> 1;

		// draw lines
		for ( int i = 0; i < lineCount; ++i )
		{
			if ( !disabled && !GameScreen.hasExtendedSlots() )
				textStart = i > 0 ? NEWLINE_IDX[ i - 1 ] + 1 : 0;
			else
				textStart = i > 0 ? NEWLINE_IDX[ i - 1 ] + 2 : 0;

			textEnd = NEWLINE_IDX[ i ];
			drawText( g, STRING, X, Z + ( i * STR_LINE_HEIGHT ), ANCHOR );
		}

		// Reset so that later calls cover whole strings again.
		textStart = textEnd = -1;
	}
}
