/**
 * Keeps the first exception passed to recordError; later ones and FUNCTION are ignored.
 */
final class ErrorReporter
{
	private static Exception firstError;

	static final void recordError( final Exception E, final String FUNCTION )
	{
		if ( firstError == null )
			firstError = E;
	}
}
