/*
 * Holds one LODConfig per network (cache) name. A name asked for the first time gets a fresh
 * config with the defaults, which the user may then change before opening the network.
 */
package oracle.spatial.network.lod.config;

import java.util.HashMap;

public class ConfigManager
{
    private static final ConfigManager configManager = new ConfigManager();

    private HashMap<String, LODConfig> configs = new HashMap<String, LODConfig>();

    private ConfigManager()
    {
    }

    public static ConfigManager getConfigManager()
    { return configManager; }

    public synchronized LODConfig getConfig(String name)
    { return configs.computeIfAbsent(name, k -> new LODConfig()); }
}
