package nutzen.photopuzzle.core.domain;

/**
 * Lazily created single instance that holds the game configuration.
 */
public class Configuration
{
	private static Configuration instance = null;
	private BaseGameConfiguration config = new BaseGameConfiguration();

	public static Configuration getInstance()
	{
		if (instance == null)
			instance = new Configuration();
		return instance;
	}

	public BaseGameConfiguration getConfig()
	{
		return config;
	}
}
