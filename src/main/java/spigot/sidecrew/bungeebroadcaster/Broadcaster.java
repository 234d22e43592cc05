/*
 * Acts as the proxy plugin entry point and the hub that shared state hangs off: other classes
 * reach the config, settings and message managers through the static plugin field. onEnable
 * registers the listener and the scab command, updates the config file, then builds the managers
 * in dependency order and starts the broadcasts, while reload tears them down and rebuilds them
 * from the file.
 */
package spigot.sidecrew.bungeebroadcaster;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

import spigot.sidecrew.bungeebroadcaster.commands.MainCommand;
import spigot.sidecrew.bungeebroadcaster.managers.ConfigManager;
import spigot.sidecrew.bungeebroadcaster.managers.MessageManager;
import spigot.sidecrew.bungeebroadcaster.util.ConfigUpdater;

public class Broadcaster extends Plugin implements Listener {

    public static Broadcaster plugin;
    
    private ConfigManager configManager;
    private MessageManager messageManager;
    private SettingsStorage settings;

    @Override
    public void onEnable() {
        // Set first because ConfigManager and AutoMessage read Broadcaster.plugin while they are
        // being constructed.
        plugin = this;
        
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new MainCommand());
        new ConfigUpdater(this).update();

        // SettingsStorage reads through getConfigManager in its constructor, and load builds
        // AutoMessage objects that call getSettings and getMessageManager, so all three fields
        // must be set before load runs.
        configManager = new ConfigManager();
        settings = new SettingsStorage(this);
        messageManager = new MessageManager(this);
        messageManager.load();
    }

    @Override
    public void onDisable() {
        messageManager.getAutoMessages().values()
                .forEach(task -> ProxyServer.getInstance().getScheduler().cancel(task));
    }
    
    public ConfigManager getConfigManager() {
        return this.configManager;
    }
    
    public MessageManager getMessageManager() {
        return this.messageManager;
    }
    
    public SettingsStorage getSettings() {
        return this.settings;
    }
    
    /**
     * Old tasks and timestamps are dropped before the file is re-read; any exception is printed
     * and reported as false, which MainCommand turns into an error message.
     */
    public boolean reload() {
        try {
            messageManager.clear();
            configManager.loadConfiguration();
            settings.load();
            messageManager.load();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String color(String str) {
        return ChatColor.translateAlternateColorCodes('&', str);
    }
}
