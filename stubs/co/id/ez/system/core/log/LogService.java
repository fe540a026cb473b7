/* Stand-in for the maker's core library (not served): trace lines through java.util.logging. */
package co.id.ez.system.core.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogService
{
	private final Logger logger;

	private LogService(Logger pLogger)
	{
		logger = pLogger;
	}

	public static LogService getInstance(Object pOwner)
	{
		return new LogService(Logger.getLogger(pOwner.getClass().getName()));
	}

	public LogService trace()
	{
		return this;
	}

	public void log(String pText)
	{
		logger.log(Level.FINE, pText);
	}
}
