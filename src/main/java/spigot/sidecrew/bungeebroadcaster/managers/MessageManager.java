/*
 * Owns the running broadcasts and the state they share. The constructor asks each ProcessorFactory
 * constant for a processor and caches it under the constant's name only when one is returned and
 * its load() succeeds. load builds one AutoMessage per key under "broadcast" and schedules its
 * send on a repeating timer. messageTimestamps is shared by all AutoMessages so that sends to the
 * same server entry are spaced apart.
 */
package spigot.sidecrew.bungeebroadcaster.managers;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import spigot.sidecrew.bungeebroadcaster.AutoMessage;
import spigot.sidecrew.bungeebroadcaster.Broadcaster;
import spigot.sidecrew.bungeebroadcaster.processors.Processor;
import spigot.sidecrew.bungeebroadcaster.processors.ProcessorFactory;

public class MessageManager {

    private final HashMap<AutoMessage, ScheduledTask> autoMessages;
    private final HashMap<String, Long> messageTimestamps;
    private final HashMap<String, Processor> processors;
    private final Broadcaster plugin;

    public MessageManager(Broadcaster main) {
        plugin = main;
        this.autoMessages = new HashMap<>();
        this.messageTimestamps = new HashMap<>();
        this.processors = new HashMap<>();

        for (ProcessorFactory factory : ProcessorFactory.values()) {
            Optional<Processor> opt = factory.create();

            if (!opt.isPresent()) {
                continue;
            }

            Processor processor = opt.get();

            if (processor.load()) {
                processors.put(factory.name(), processor);
            }
        }
    }

    public Optional<Processor> getCachedProcessor(String name) {
        if (!processors.containsKey(name)) {
            return Optional.empty();
        }
        return Optional.of(processors.get(name));
    }

    public void load() {
        plugin.getConfigManager().getConfig().getSection("broadcast").getKeys().forEach(key -> {
            AutoMessage msg = new AutoMessage(key, plugin.getConfigManager().getConfig());
            // Both the first delay and the period equal the interval: with an interval of 60, the
            // first send comes after 60 seconds and then every 60 seconds.
            ScheduledTask task = ProxyServer.getInstance().getScheduler().schedule(plugin, () -> msg.send(), msg.getInterval(), msg.getInterval(), TimeUnit.SECONDS);
            autoMessages.put(msg, task);
        });
    }

    public HashMap<AutoMessage, ScheduledTask> getAutoMessages() {
        return autoMessages;
    }

    /**
     * Keys are the raw entries from a broadcast's servers list, such as "global", rather than
     * resolved server names, and the values are epoch seconds.
     */
    public HashMap<String, Long> getMessageTimestamps() {
        return messageTimestamps;
    }

    /**
     * Delayed retry tasks are cancelled before the repeating tasks. The processor cache is kept,
     * so a reload reuses the processors built at startup.
     */
    public void clear() {
        getAutoMessages().keySet().forEach(message -> {
            message.getScheduledTasks().forEach(task -> task.cancel());
            message.getScheduledTasks().clear();
        });
        this.autoMessages.values().forEach(task -> task.cancel());
        this.autoMessages.clear();
        this.messageTimestamps.clear();
    }

}
