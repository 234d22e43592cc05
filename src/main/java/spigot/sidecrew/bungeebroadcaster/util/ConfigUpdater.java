/*
 * Migrates an older config.yml to the layout identified by configVersion 2, moving message text
 * out of each broadcast into a shared messages section. update loads the file, stops if it is
 * missing or already at version 2, and otherwise rewrites every broadcast. Each old message entry
 * gets its own key under messages, and the broadcast keeps only a list of those keys. The version
 * and file are written only when the messages section did not exist yet.
 */
package spigot.sidecrew.bungeebroadcaster.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import spigot.sidecrew.bungeebroadcaster.Broadcaster;

public class ConfigUpdater {
    private final Broadcaster plugin;
    private final int configVersion = 2;

    public ConfigUpdater(Broadcaster main) {
        this.plugin = main;
    }

    public void update() {
        try {
            File file = new File(this.plugin.getDataFolder(), "config.yml");

            // No file means there is nothing to migrate.
            if (!file.exists()) return;

            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            if (config.contains("configVersion")) {
                if (config.getInt("configVersion") == configVersion) {
                    return;
                }
            }

            BungeeCord.getInstance().getLogger().warning("[SCAutoBroadcaster] Old configuration file detected. Updating config...");

            // If a messages section already exists, the warning above is still logged, but nothing
            // is changed or saved.
            if (!config.contains("messages")) {
                config.getSection("broadcast").getKeys().forEach(key -> {
                    List<String> newMessages = new ArrayList<>();
                    List<String> messages = config.getStringList("broadcast." + key + ".messages");
                    String processor = config.contains("broadcast." + key + ".processor") ? config.getString("broadcast." + key + ".processor") : "";

                    // An AtomicInteger is used because the counter changes inside a lambda, where
                    // a plain local variable could not be reassigned.
                    AtomicInteger nextId = new AtomicInteger(1);

                    messages.forEach(string -> {
                        // For a broadcast "main" holding "A%n%B" and "C", this gives
                        // messages.main1.content [A, B] and messages.main2.content [C], and
                        // broadcast.main.messages becomes [main1, main2].
                        List<String> lines = Lists.newArrayList(string.split("%n%"));
                        int id = nextId.getAndIncrement();
                        String newKey = key + id;

                        if (!processor.isEmpty()) {
                            config.set("messages." + newKey + ".processor", processor);
                        }

                        config.set("messages." + newKey + ".content", lines);
                        newMessages.add(newKey);
                    });

                    // Setting the value to null removes the broadcast-level processor, since it is
                    // now stored on each message that was moved.
                    config.set("broadcast." + key + ".processor", null);
                    config.set("broadcast." + key + ".messages", newMessages);
                });

                config.set("configVersion", configVersion);

                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);

                BungeeCord.getInstance().getLogger().info("[SCAutoBroadcaster] Config update completed");
            }

        } catch (IOException ex) {
            // I/O failures are logged and the config is left as is; they are not passed on to the
            // caller.
            BungeeCord.getInstance().getLogger().warning("Can't update configuration. See an error below:");
            ex.printStackTrace();
        }
    }
}
