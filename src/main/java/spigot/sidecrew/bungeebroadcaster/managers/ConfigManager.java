package spigot.sidecrew.bungeebroadcaster.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import spigot.sidecrew.bungeebroadcaster.Broadcaster;

/**
 * Configuration manager.
 */
public class ConfigManager {

    private Configuration config;

    public ConfigManager() {
        loadConfiguration();
    }

    /**
     * Load config.yml from plugin folder.
     */
    public void loadConfiguration() {
        // mkdir creates only the last directory level.
        if (!Broadcaster.plugin.getDataFolder().exists()) {
            Broadcaster.plugin.getDataFolder().mkdir();
        }

        try {
            File file = new File(Broadcaster.plugin.getDataFolder(), "config.yml");

            // On first run, the bundled config.yml is copied. An existing file is never
            // overwritten.
            if (!file.exists()) {
                InputStream in = Broadcaster.plugin.getResourceAsStream("config.yml");
                Files.copy(in, file.toPath());
            }

            // If an IOException occurs, config keeps its previous value, which is null on the
            // first run.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            BungeeCord.getInstance().getLogger().info("[SCAutoBroadcaster] Configuration successfully loaded");
        } catch (IOException ex) {
            BungeeCord.getInstance().getLogger().warning("[SCAutoBroadcaster] Can't load config");
            ex.printStackTrace();
        }
    }

    /**
     * Saves given configuration as config.yml in plugin folder.
     *
     * @param conf {@link Configuration} to save
     */
    public void save(Configuration conf) {
        try {
            // Rewrites config.yml entirely from the given in-memory configuration.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(conf, new File(Broadcaster.plugin.getDataFolder(), "config.yml"));
        } catch (IOException ex) {
            BungeeCord.getInstance().getLogger().warning("[SCAutoBroadcaster] Can't save config");
            ex.printStackTrace();
        }
    }

    /**
     * Gets config.
     *
     * @return config
     */
    public Configuration getConfig() {
        return this.config;
    }

    /**
     * Gets integer value from the config.
     *
     * @param section Section name.
     * @return int value from given section.
     */
    public int getInt(String section) {
        // A missing key is read from the bundled config.yml, stored in config, saved to disk, and
        // returned. Later calls then find it in config. Each miss reloads the jar resource.
        if (config.contains(section)) {
            return config.getInt(section);
        }

        InputStream is = Broadcaster.plugin.getResourceAsStream("config.yml");
        Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(is);
        config.set(section, conf.getInt(section));

        save(config);

        return conf.getInt(section);
    }

    /**
     * Gets string value from the config.
     *
     * @param section Section name.
     * @return string value from given section.
     */
    public String getString(String section) {
        // Same fallback as getInt: the default is copied from the bundled file and saved.
        if (config.contains(section)) {
            return config.getString(section);
        }

        InputStream is = Broadcaster.plugin.getResourceAsStream("config.yml");
        Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(is);
        config.set(section, conf.getString(section));

        save(config);

        return conf.getString(section);
    }

    /**
     * Gets boolean value from the config.
     *
     * @param section Section name.
     * @return boolean value from given section.
     */
    public boolean getBoolean(String section) {
        // Checks get() != null rather than contains, then uses the same default-and-save fallback.
        if (config.get(section) != null) {
            return config.getBoolean(section);
        }

        InputStream is = Broadcaster.plugin.getResourceAsStream("config.yml");
        Configuration conf = ConfigurationProvider.getProvider(YamlConfiguration.class).load(is);
        config.set(section, conf.getBoolean(section));

        save(config);

        return conf.getBoolean(section);
    }
}
