package spigot.sidecrew.bungeebroadcaster;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;

import spigot.sidecrew.bungeebroadcaster.managers.MessageManager;
import spigot.sidecrew.bungeebroadcaster.processors.Processor;

/**
 * Representation of broadcasted message.
 * Holds on information about all servers and broadcasted messages processed by {@link Processor}.
 * Exact same object may hold multiple Processors, one per configured message.
 */

public class AutoMessage {

    /**
     * One entry per message id that passed the checks below, in config order, so it can be shorter
     * than the configured id list. getNextMessage indexes into it.
     */
    private List<List<BaseComponent[]>> msgs;
    private final List<ScheduledTask> scheduledTasks;
    private final int interval;
    private final List<String> servers;
    private final List<String> blacklistedServers;
    private final boolean randomMessages;
    private int nextMessageId;

    private Map<String, Processor> processors;

    /**
     * Creates a new instance of {@link AutoMessage} and initializes it.
     * Loads messages from configuration and pass those message to {@link Processor} based on rules defined in config.
     *
     * @param key      Unique broadcast key. Contains broadcast name, which is used to get information from configuration files.
     * @param config   {@link Configuration} containing main configuration
     */
    public AutoMessage(String key, Configuration config) {
        Configuration section = config.getSection("broadcast." + key);
        this.randomMessages = section.getBoolean("randomMessages", true);
        this.interval = section.getInt("interval");
        this.servers = section.getStringList("servers");
        this.processors = new HashMap<>();
        this.nextMessageId = 0;
        // Filled from the '-' prefixed entries of servers, with only the first '-' removed
        // ("-lobby" becomes "lobby"). The prefixed entries also stay in servers.
        this.blacklistedServers = new ArrayList<>();
        this.msgs = new ArrayList<>();
        // Synchronized because send() runs from scheduler tasks and both adds to and clears this
        // list.
        this.scheduledTasks = Collections.synchronizedList(new ArrayList<>());
        servers.stream()
                .filter(serverName -> serverName.startsWith("-"))
                .forEach(serverName -> blacklistedServers.add(serverName.replaceFirst("-", "")));
        List<String> messageIds = section.getStringList("messages");
        Configuration messagesSection = config.getSection("messages");
        messageIds.forEach(id -> {
            // An unknown id is logged and skipped. An id without content is skipped silently.
            if (!messagesSection.contains(id)) {
                BungeeCord.getInstance().getLogger().warning("[SCAutoBroadcaster] Message with id " + id + " for section " + key + " not found! Skipped.");
                return;
            }

            if (!messagesSection.contains(id + ".content")) {
                return;
            }

            Optional<Processor> opt = Broadcaster.plugin.getMessageManager().getCachedProcessor(messagesSection.getString(id + ".processor"));
            // Uses the named processor if it is in the cache, and the default processor when the
            // name is unknown or no processor key is set.
            Processor processor = messagesSection.contains(id + ".processor") ? (opt.isPresent() ? opt.get() : Broadcaster.plugin.getSettings().getDefaultProcessor()) : Broadcaster.plugin.getSettings().getDefaultProcessor();

            processors.put(id, processor);

            List<String> messages = messagesSection.getStringList(id + ".content");

            // The processor receives this AutoMessage along with the raw lines.
            msgs.add(processor.process(this, messages));
        });
    }

    /**
     * Get Interval for this AutoMessage.
     *
     * @return Interval in seconds for this message.
     */
    public int getInterval() {
        return this.interval;
    }

    /**
     * Get all servers in which this message will be send.
     *
     * @return {@link List} of all Minecraft server names.
     * Name list may contain whitelisted servers, blacklisted servers blacklisted servers name prefix is '-'
     */
    public List<String> getServers() {
        return servers;
    }

    /**
     * Get blacklisted servers.
     * It's not possible to receive automatic broadcasts on blacklisted server.
     *
     * @return List of all blacklisted servers, which will not receive automatic broadcasts.
     */
    public List<String> getBlacklistedServers() {
        return blacklistedServers;
    }

    /**
     * Checks if this autmessage has blacklisted servers enabled
     *
     * @return true if autmessage has blacklisted servers
     */
    public boolean hasBlacklistedServers() {
        return !blacklistedServers.isEmpty();
    }

    /**
     * Gets list of scehduled tasks for sending this autoomessage delayed.
     *
     * @return list of scheduled auto messages
     */
    public List<ScheduledTask> getScheduledTasks() {
        return scheduledTasks;
    }

    /**
     * Send next message to players on the configured servers.
     * If a server received an auto message less than 30 seconds ago, sending is rescheduled.
     */
    public void send() {
        List<BaseComponent[]> messages = getNextMessage();

        // Returns before pending retries are cancelled. In sequential mode, nextMessageId has
        // already advanced.
        if (messages.isEmpty() || getServers().isEmpty()) {
            return;
        }

        MessageManager manager = Broadcaster.plugin.getMessageManager();
        // Only the newest set of delayed retries survives. Each retry calls send() again, which
        // draws a new message and walks every server entry.
        scheduledTasks.forEach(task -> task.cancel());
        scheduledTasks.clear();

        getServers().forEach(server -> {
            // The throttle applies only when interval is at least 20 s. Timestamps are in seconds
            // and keyed by the entry string ("global", "!sky", ...), not by the real server. They
            // are shared by all AutoMessages, so different broadcasts delay each other.
            if (interval >= 20 && manager.getMessageTimestamps().containsKey(server)) { // We need to schedule it, if this server already receive auto message
                long now = System.currentTimeMillis() / 1000;
                long diff = now - manager.getMessageTimestamps().get(server);

                if (diff < 30) {
                    // The retry delay is diff + 1 seconds. For example, a last send at 100 and now
                    // at 110 gives diff 10, so the retry comes in 11 s.
                    scheduledTasks.add(ProxyServer.getInstance().getScheduler().schedule(Broadcaster.plugin, () -> send(), diff + 1, TimeUnit.SECONDS));
                    return;
                }
            }
            // A set, so a player matched twice within one entry gets the message once.
            Set<ProxiedPlayer> targets = new HashSet<>();

            // "global" reaches every player, or, when a blacklist exists, only players on
            // non-blacklisted servers.
            if (server.equals("global")) {
                if (hasBlacklistedServers()) {
                    BungeeCord.getInstance().getServers().entrySet().stream()
                            .filter(entry -> !getBlacklistedServers().contains(entry.getKey()) && entry.getValue() != null)
                            .forEach(entry -> targets.addAll(entry.getValue().getPlayers()));
                } else {
                    targets.addAll(BungeeCord.getInstance().getPlayers());
                }
            } else if (server.contains("!")) {
                // A '!' entry matches by substring. The server name is lowercased, while the
                // pattern is used as written with every '!' removed. For example, "!sky" matches
                // "SkyBlock1".
                BungeeCord.getInstance().getServers().keySet().stream()
                        .filter(serverName -> !getBlacklistedServers().contains(serverName))
                        .forEach(serverName -> {
                            if (serverName.toLowerCase().contains(server.replaceAll("!", ""))) {
                                ServerInfo info = ProxyServer.getInstance().getServerInfo(serverName);
                                if (info == null) {
                                    return;
                                }
                                
                                targets.addAll(info.getPlayers());
                            }
                        });
            } else if (!getBlacklistedServers().contains(server) && ProxyServer.getInstance().getServerInfo(server) != null) {
                targets.addAll(ProxyServer.getInstance().getServerInfo(server).getPlayers());
            }

            targets.forEach(p -> {
                if (p == null || !p.isConnected()) {
                    return;
                }
                messages.forEach(message -> p.sendMessage(message));
            });

            // Recorded even when no player was reached.
            manager.getMessageTimestamps().put(server, System.currentTimeMillis() / 1000);
        });
    }

    /**
     * Get next message to process.
     *
     * @return next message to process
     */
    private List<BaseComponent[]> getNextMessage() {
        if (msgs.isEmpty()) {
            return new ArrayList<>();
        }

        // Random mode can pick the same message twice in a row.
        if (randomMessages) {
            SecureRandom rand = new SecureRandom();
            int randMsg = rand.nextInt(msgs.size());

            return msgs.get(randMsg);
        } else {
            // Wraps before reading, so sequential mode cycles 0..size-1 indefinitely.
            if (nextMessageId >= msgs.size()) {
                nextMessageId = 0;
            }

            return msgs.get(nextMessageId++);
        }
    }
}
