/*
 * Holds the display settings and picks message processors. load copies five config values through
 * ConfigManager getters, which also fill missing keys from the bundled defaults; the constructor
 * runs it once and Broadcaster.reload runs it again. createProcessor turns a name into a
 * ProcessorFactory constant, while getDefaultProcessor only looks names up in MessageManager's
 * cache.
 */
package spigot.sidecrew.bungeebroadcaster;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.BungeeCord;

import spigot.sidecrew.bungeebroadcaster.processors.Processor;
import spigot.sidecrew.bungeebroadcaster.processors.ProcessorFactory;

public class SettingsStorage {

    private final Broadcaster plugin;
    
    /**
     * Public and read directly elsewhere; every load call overwrites all five.
     */
    public String messagePrefix;
    public String messageHeader;
    public String messageFooter;
    public boolean clickableUrls;
    public String clickableUrlHover;
    
    public SettingsStorage(Broadcaster main) {
        plugin = main;
        
        load();
    }
    
    public void load() {
        this.messagePrefix = plugin.getConfigManager().getString("settings.messagePrefix");
        this.messageHeader = plugin.getConfigManager().getString("settings.messageHeader");
        this.messageFooter = plugin.getConfigManager().getString("settings.messageFooter");
        this.clickableUrls = plugin.getConfigManager().getBoolean("settings.clickableUrls");
        this.clickableUrlHover = plugin.getConfigManager().getString("settings.clickableUrlHover");
    }
    
    /**
     * valueOf needs an exact, case-sensitive constant name, and an unknown name logs the list of
     * valid names. If create gives nothing or load() returns false, the thrown RuntimeException
     * reaches the general handler, so both paths fall through to DEFAULT.
     */
    public Processor createProcessor(String input) {
        try {
            Optional<Processor> opt = ProcessorFactory.valueOf(input).create();

            if (opt.isPresent() && opt.get().load()) {
                return opt.get();
            } else {
                throw new RuntimeException();
            }
        } catch (IllegalArgumentException ex) {
            BungeeCord.getInstance().getLogger().warning("You're using wrong message processor. Please use one of this: "
                    .concat(Stream.of(ProcessorFactory.values())
                    .map(value -> value.name())
                    .collect(Collectors.joining(", "))));
        } catch (Exception ex) {
            BungeeCord.getInstance().getLogger().warning("Can't load processor. Using default one.");
            ex.printStackTrace();
        }
        
        return ProcessorFactory.DEFAULT.create().get();
    }

    /**
     * Get default selected processor
     * @return default processor
     */
    public Processor getDefaultProcessor() {
        // Uses only processors that MessageManager cached at startup, which are those whose load()
        // succeeded. If the configured name is not among them, the cached "DEFAULT" entry is used,
        // so messageManager must already exist.
        Optional<Processor> opt = plugin.getMessageManager().getCachedProcessor(plugin.getConfigManager().getString("defaultProcessor"));
        
        if (!opt.isPresent()) {
            return plugin.getMessageManager().getCachedProcessor("DEFAULT").get();
        }
        return opt.get();
    }
}
