// Stand-in for the maker's log library: hands on to java.util.logging.
package de.bramezo.log;

import java.util.logging.Logger;

public class Log
{
	private final Logger logger;

	private Log(Logger logger)
	{
		this.logger = logger;
	}

	public static Log getLogger(Class<?> clazz)
	{
		return new Log(Logger.getLogger(clazz.getName()));
	}

	public void info(String message)
	{
		logger.info(message);
	}
}
