/*
 * Static log entry point with no instances; log returns without using its text.
 */
package nutzen.photopuzzle.core.manager;

public final class LogManager
{
	private LogManager()
	{
	}

	public static void log(String text) 
	{
	}
}
