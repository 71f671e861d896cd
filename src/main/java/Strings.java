/**
 * Holds up to five static string tables, decoded from byte data and read back with
 * getString(table, index). loadTable refuses an already-loaded slot. With offset data, the first
 * two bytes give the count and each later 16-bit value is a string's end one past its terminator,
 * so ends 6 and 10 give strings of 5 bytes at 0 and 3 bytes at 6. Without offset data, parseTable
 * splits on zero bytes. Text decodes as UTF-8 when GameScreen.hasExtendedSlots() is true, else as
 * ISO8859-1. An unloaded table or too-large index returns defaultString.
 */
final class Strings
{
	static String defaultString = "no string";

	static String[][] strings = new String[ 5 ][];

	static final boolean loadTable( final int TABLE, final byte[] STRINGDATA, final byte[] OFFSETDATA )
	{
		if ( TABLE >= 0 && TABLE < 5 && STRINGDATA != null )
		{
			if ( strings[ TABLE ] != null )
				return false;

			if ( OFFSETDATA != null )
			{
				final int STRINGCOUNT = ( OFFSETDATA[ 0 ] & 0xFF ) | ( ( OFFSETDATA[ 1 ] & 0xFF ) << 8 );

				strings[ TABLE ] = new String[ STRINGCOUNT ];

				for ( int i = 0; i < STRINGCOUNT; ++i )
				{
					int offset;
					int size;

					if ( i == 0 )
						offset = 0;
					else
						offset = ( OFFSETDATA[ ( ( i - 1 ) * 2 ) + 2 ] & 0xFF ) + ( ( OFFSETDATA[ ( ( i - 1 ) * 2 ) + 3 ] & 0xFF ) << 8 );

					size = ( OFFSETDATA[ ( i * 2 ) + 2 ] & 0xFF ) + ( ( OFFSETDATA[ ( i * 2 ) + 3 ] & 0xFF ) << 8 ) - offset - 1;

					try
					{
						if ( GameScreen.hasExtendedSlots() )
							strings[ TABLE ][ i ] = new String( STRINGDATA, offset, size, "UTF-8" );
						else
							strings[ TABLE ][ i ] = new String( STRINGDATA, offset, size, "ISO8859-1" );
					}
					catch ( final Exception e )
					{
					}
				}
			}
			else
				parseTable( TABLE, STRINGDATA );

			return true;
		}

		return false;
	}

	static final boolean unloadTable( final int TABLE )
	{
		if ( TABLE >= 0 && TABLE < 5 )
		{
			if ( strings[ TABLE ] == null )
				return false;

			strings[ TABLE ] = null;
			return true;
		}

		throw new IllegalArgumentException();
	}

	static final void parseTable( final int TABLE, final byte[] STRINGDATA )
	{
		int stringCount = 0;

		for ( int i = 0; i < STRINGDATA.length; ++i )
		{
			if ( STRINGDATA[ i ] == 0 )
				++stringCount;
		}

		strings[ TABLE ] = new String[ stringCount ];

		for ( int i = 0, start = 0, idx = 0; i < STRINGDATA.length; ++i )
		{
			if ( STRINGDATA[ i ] == 0 )
			{
				final int SIZE = i - start;

				try
				{
					if ( GameScreen.hasExtendedSlots() )
						strings[ TABLE ][ idx++ ] = new String( STRINGDATA, start, SIZE, "UTF-8" );
					else
						strings[ TABLE ][ idx++ ] = new String( STRINGDATA, start, SIZE, "ISO8859-1" );
				}
				catch ( final Exception e )
				{
				}

				start = i + 1;
			}
		}
	}

	static final String getString( final int TABLE, final int INDEX )
	{
		if ( TABLE >= 0 && TABLE < 5 && strings[ TABLE ] != null )
		{
			if ( INDEX >= strings[ TABLE ].length )
				return defaultString;

			return strings[ TABLE ][ INDEX ];
		}

		return defaultString;
	}
}
