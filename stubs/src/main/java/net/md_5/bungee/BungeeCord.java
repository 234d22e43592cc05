/*
 * Stand-in for the BungeeCord proxy, which no registry serves: not BungeeCord, just enough host to run a plug-in.
 * It loads the plug-ins in plugins/ with the api's own PluginManager, runs their scheduled tasks for real, has the
 * servers and players named on its command line (each player prints what it receives) and a console on standard input.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getAnonymousLogger();
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Scheduler scheduler = new Scheduler();
    /**
     * The console answers only hasPermission, which is always true, and sendMessage, which prints
     * the message as plain text with colour codes stripped.
     */
    private final CommandSender console = standIn(CommandSender.class, "CONSOLE", (method, args) -> {
        switch (method) {
            case "hasPermission": return true;
            case "sendMessage": System.out.println(ChatColor.stripColor(BaseComponent.toPlainText(components(args)))); return null;
            default: throw new UnsupportedOperationException(method);
        }
    });
    private final ProxyConfig config = standIn(ProxyConfig.class, "config", (method, args) -> {
        // The stub answers a fixed false for every call, where BungeeCord reads log_commands from
        // its config.yml.
        if (method.equals("isLogCommands")) {
            return false;
        }
        throw new UnsupportedOperationException(method);
    });
    private final PluginManager pluginManager;

    /**
     * Creates the proxy.
     *
     * @param pluginsFolder folder the plug-in jars are loaded from
     * @param serverArgs    servers with their players, each as {@code name:Player1,Player2}
     */
    public BungeeCord(File pluginsFolder, String... serverArgs) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        // This logger prints each record to standard output only; BungeeCord's logger also writes
        // the proxy's log files.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (String arg : serverArgs) {
            String[] parts = arg.split(":", 2);
            String server = parts[0];
            Set<ProxiedPlayer> players = new LinkedHashSet<>();
            for (String name : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                players.add(standIn(ProxiedPlayer.class, name, (method, args) -> {
                    switch (method) {
                        case "isConnected": return true;
                        // Players here hold no permission at all, where BungeeCord grants them the
                        // permissions of their configured groups.
                        case "hasPermission": return false;
                        case "sendMessage":
                            // Each message becomes a printed JSON line starting with
                            // player@server, not a chat packet sent to a client.
                            System.out.println(name + "@" + server + ": " + ComponentSerializer.toString(components(args)));
                            return null;
                        default: throw new UnsupportedOperationException(method);
                    }
                }));
            }
            servers.put(server, standIn(ServerInfo.class, server, (method, args) -> {
                if (method.equals("getPlayers")) {
                    return Collections.unmodifiableSet(players);
                }
                throw new UnsupportedOperationException(method);
            }));
        }
        pluginManager = new PluginManager(this);
    }

    /**
     * Starts the proxy from the current folder: the servers and players come from the arguments, the console
     * from standard input; {@code end} or the end of input stops it.
     *
     * @param args servers with their players, each as {@code name:Player1,Player2}
     * @throws Exception when standard input can't be read
     */
    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord(new File("plugins"), args);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            if (!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line)) {
                proxy.getConsole().sendMessage(new TextComponent("Unknown command: " + line));
            }
        }
        proxy.stop();
        System.exit(0);
    }

    /**
     * Gets the running proxy.
     *
     * @return the proxy
     */
    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /**
     * Makes this the running proxy, then loads and enables the plug-ins in the plugins folder.
     */
    public void start() {
        ProxyServer.setInstance(this);
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Disables every plug-in, then shuts the scheduler down.
     */
    @Override
    public void stop() {
        pluginManager.getPlugins().forEach(Plugin::onDisable);
        // This stop leaves the JVM running, where BungeeCord's stop also disconnects the players
        // and exits the process.
        scheduler.executor.shutdownNow();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return servers.values().stream().flatMap(server -> server.getPlayers().stream()).collect(Collectors.toList());
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, where BungeeCord returns the disabled commands from its config.
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    /** The members of an api interface that a stand-in answers; the others throw {@link UnsupportedOperationException}. */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /** A stand-in for an api interface, named {@code name} and equal only to itself. */
    private static <T> T standIn(Class<T> type, String name, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return answer.answer(method.getName(), args);
            }
        }));
    }

    /** The components a {@code sendMessage} call was given, one or several. */
    private static BaseComponent[] components(Object[] args) {
        Object last = args[args.length - 1];
        return last instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) last} : (BaseComponent[]) last;
    }

    /** Runs each task in the background, once after its delay and then every period, until it is cancelled. */
    private static final class Scheduler implements TaskScheduler {
        /**
         * This single thread runs every task in turn, where BungeeCord runs each task on its
         * owning plug-in's executor.
         */
        private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        private final AtomicInteger ids = new AtomicInteger();

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return new Task(ids.incrementAndGet(), owner, task, executor.schedule(printErrors(task), delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return new Task(ids.incrementAndGet(), owner, task, executor.scheduleAtFixedRate(printErrors(task), delay, period, unit));
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override
        public void cancel(int id) {
            // Throws here, where BungeeCord cancels the task with that id.
            throw new UnsupportedOperationException();
        }

        @Override
        public int cancel(Plugin owner) {
            // Throws here, where BungeeCord cancels all of the plug-in's tasks and returns how
            // many it cancelled.
            throw new UnsupportedOperationException();
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            // Throws here, where BungeeCord runs the task once, straight away, in the background.
            throw new UnsupportedOperationException();
        }

        @Override
        public Unsafe unsafe() {
            throw new UnsupportedOperationException();
        }

        private static Runnable printErrors(Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (RuntimeException | Error ex) {
                    // The stack trace goes to standard error, where BungeeCord logs the failure at
                    // SEVERE on the proxy logger.
                    ex.printStackTrace();
                }
            };
        }
    }

    /** A scheduled task; cancelling it stops its future runs. */
    private static final class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private final ScheduledFuture<?> future;

        Task(int id, Plugin owner, Runnable task, ScheduledFuture<?> future) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.future = future;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            future.cancel(false);
        }
    }

    // The rest of the proxy is not part of this stand-in.

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyServer.Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
