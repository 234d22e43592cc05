package spigot.sidecrew.bungeebroadcaster;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plug-in's jobs, run as the proxy runs them: the stand-in BungeeCord loads the packaged jar from plugins/,
 * with the servers lobby (Alice), survival (Bob) and hub (Carol).
 */
public class BroadcasterIT {

    private static final PrintStream STDOUT = System.out;
    private static final Pattern WORD = Pattern.compile("\"text\":\"(\\w+)\"");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private BungeeCord proxy;
    private Path config;

    @After
    public void stop() {
        if (proxy != null) {
            proxy.stop();
        }
        System.setOut(STDOUT);
    }

    @Test
    public void startWritesTheBundledConfigAndBroadcastsIt() throws Exception {
        start(null);

        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(config));
        assertTrue(command(proxy.getConsole(), "scab").contains("SCAutoBroadcaster by exampledev"));
        assertTrue(Pattern.compile("Carol@hub: .*Welcome").matcher(broadcast()).find());
    }

    @Test
    public void broadcastsReachTheirServersInOrder() throws Exception {
        start("configVersion: 2\n"
                + "broadcast:\n"
                + "  ordered: {interval: 10, randomMessages: false, servers: [global, -hub], messages: [one, missing, two]}\n"
                + "  everyone: {interval: 10, servers: [global], messages: [every]}\n"
                + "  partial: {interval: 10, servers: [surv!], messages: [surv]}\n"
                + "  exact: {interval: 10, servers: [lobby], messages: [lob]}\n"
                + "messages: {one: {content: [First]}, two: {content: [Second]}, every: {content: [Everyone]},"
                + " surv: {content: [Survival]}, lob: {content: [Lobby]}}\n");
        assertTrue(output().contains("Message with id missing for section ordered not found! Skipped."));

        String first = broadcast();
        assertEquals(asList("Everyone", "First", "Lobby"), received(first, "Alice"));
        assertEquals(asList("Everyone", "First", "Survival"), received(first, "Bob"));
        assertEquals(asList("Everyone"), received(first, "Carol"));
        assertEquals(asList("Everyone", "Lobby", "Second"), received(broadcast(), "Alice"));
        assertEquals(asList("Everyone", "First", "Lobby"), received(broadcast(), "Alice"));
    }

    @Test
    public void aServerThatJustGotABroadcastWaitsWhenTheIntervalIsLong() throws Exception {
        start("configVersion: 2\n"
                + "broadcast: {b: {interval: 20, servers: [lobby], messages: [m]}}\n"
                + "messages: {m: {content: [Hello]}}\n");

        assertEquals(asList("Hello"), received(broadcast(), "Alice"));
        assertEquals(emptyList(), received(broadcast(), "Alice"));
    }

    @Test
    public void defaultProcessorAddsPrefixHeaderFooterColoursAndLinks() throws Exception {
        String yaml = "configVersion: 2\n"
                + "settings: {messagePrefix: '&6[B] ', messageHeader: '&7---', messageFooter: '&7***',"
                + " clickableUrls: true, clickableUrlHover: Open}\n"
                + "broadcast: {b: {interval: 10, servers: [lobby], messages: [m]}}\n"
                + "messages: {m: {content: ['&aSee www.example.com now']}}\n";
        start(yaml);

        String[] lines = broadcast().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("\"text\":\"---\""));
        assertTrue(lines[1].contains("\"text\":\"§6[B] \""));
        assertTrue(lines[1].contains("{\"action\":\"open_url\",\"value\":\"https://www.example.com\"}"));
        assertTrue(lines[1].contains("\"text\":\"Open\""));
        assertTrue(lines[1].contains("\"text\":\"§anow\""));
        assertTrue(lines[2].contains("\"text\":\"***\""));

        write(yaml.replace("clickableUrls: true", "clickableUrls: false"));
        command(proxy.getConsole(), "scab reload");
        String message = broadcast().split("\n")[1];
        assertFalse(message.contains("open_url"));
        assertTrue(message.contains("\"text\":\"§anow\""));
    }

    @Test
    public void miniMessageIsUsedWhereAMessageOrTheDefaultNamesIt() throws Exception {
        String yaml = "configVersion: 2\n"
                + "defaultProcessor: DEFAULT\n"
                + "settings: {messagePrefix: ''}\n"
                + "broadcast: {mini: {interval: 10, servers: [lobby], messages: [mini]},"
                + " unknown: {interval: 10, servers: [survival], messages: [unknown]},"
                + " none: {interval: 10, servers: [hub], messages: [none]}}\n"
                + "messages: {mini: {processor: MINI_MESSAGE, content: ['<red>Red']},"
                + " unknown: {processor: NOPE, content: ['<blue>Blue']}, none: {content: ['<green>Green']}}\n";
        start(yaml);

        String output = broadcast();
        assertEquals(asList("Red"), received(output, "Alice"));
        assertTrue(output.contains("\"color\":\"red\""));
        assertEquals(emptyList(), received(output, "Bob"));
        assertEquals(emptyList(), received(output, "Carol"));

        write(yaml.replace("defaultProcessor: DEFAULT", "defaultProcessor: MINI_MESSAGE"));
        command(proxy.getConsole(), "scab reload");
        output = broadcast();
        assertEquals(asList("Blue"), received(output, "Bob"));
        assertEquals(asList("Green"), received(output, "Carol"));
        assertTrue(output.contains("\"color\":\"blue\"") && output.contains("\"color\":\"green\""));
    }

    @Test
    public void scabCommandAnswersReloadsAndRefusesPlayers() throws Exception {
        String yaml = "configVersion: 2\n"
                + "broadcast: {b: {interval: 10, servers: [lobby], messages: [m]}}\n"
                + "messages: {m: {content: [Old]}}\n";
        start(yaml);
        CommandSender console = proxy.getConsole();

        assertTrue(command(console, "scab").contains("/scab reload - reload configuration"));
        assertTrue(command(console, "scab nonsense").contains("Wrong command! Type /scab for help"));
        assertTrue(command(proxy.getServerInfo("lobby").getPlayers().iterator().next(), "scab reload")
                .contains("You don\\u0027t have permission to do this!"));

        write(yaml.replace("Old", "New"));
        assertTrue(command(console, "scab reload").contains("Config was successfully reloaded"));
        assertEquals(asList("New"), received(broadcast(), "Alice"));

        write("broadcast: [");
        assertTrue(command(console, "scab reload").contains("Config reloaded with error"));
    }

    @Test
    public void aVersionOneConfigIsMigratedAndBroadcast() throws Exception {
        start("broadcast:\n"
                + "  old: {interval: 10, randomMessages: false, processor: MINI_MESSAGE, servers: [lobby],"
                + " messages: ['<red>One%n%Two', Three]}\n");

        Configuration migrated = written();
        assertEquals(2, migrated.getInt("configVersion"));
        assertEquals(asList("old1", "old2"), migrated.getStringList("broadcast.old.messages"));
        assertFalse(migrated.contains("broadcast.old.processor"));
        assertEquals(asList("<red>One", "Two"), migrated.getStringList("messages.old1.content"));
        assertEquals("MINI_MESSAGE", migrated.getString("messages.old2.processor"));
        String output = broadcast();
        assertEquals(asList("One", "Two"), received(output, "Alice"));
        assertTrue(output.contains("\"color\":\"red\""));
    }

    @Test
    public void aMissingSettingIsTakenFromTheBundledConfigAndWrittenBack() throws Exception {
        start("configVersion: 2\n"
                + "broadcast: {b: {interval: 10, servers: [lobby], messages: [m]}}\n"
                + "messages: {m: {content: [Hello]}}\n");

        Configuration written = written();
        assertEquals("&8[&6Broadcast&8] &r", written.getString("settings.messagePrefix"));
        assertTrue(written.getBoolean("settings.clickableUrls"));
        assertTrue(broadcast().contains("\"text\":\"§8[§6Broadcast§8] §r\""));
    }

    @Test
    public void noBroadcastRunsAfterDisable() throws Exception {
        start("configVersion: 2\n"
                + "broadcast: {b: {interval: 1, servers: [lobby], messages: [m]}}\n"
                + "messages: {m: {content: [Tick]}}\n");
        for (int i = 0; i < 30 && !out.toString("UTF-8").contains("Alice@"); i++) {
            Thread.sleep(100);
        }
        assertTrue(output().contains("Alice@"));

        proxy.getPluginManager().getPlugin("SCAutoBroadcaster").onDisable();
        output();
        Thread.sleep(1500);
        assertEquals(emptyList(), received(output(), "Alice"));
    }

    /** Starts the proxy with the plug-in jar in plugins/ and, unless {@code yaml} is null, that config.yml. */
    private void start(String yaml) throws Exception {
        Path plugins = folder.getRoot().toPath().resolve("plugins");
        config = plugins.resolve("SCAutoBroadcaster/config.yml");
        Files.createDirectories(config.getParent());
        Files.copy(Paths.get(System.getProperty("pluginJar")), plugins.resolve("SCAutoBroadcaster.jar"));
        if (yaml != null) {
            write(yaml);
        }
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Field instance = ProxyServer.class.getDeclaredField("instance"); // one proxy a JVM: clear the last test's
        instance.setAccessible(true);
        instance.set(null, null);
        proxy = new BungeeCord(plugins.toFile(), "lobby:Alice", "survival:Bob", "hub:Carol");
        proxy.start();
    }

    private void write(String yaml) throws Exception {
        Files.write(config, yaml.getBytes(UTF_8));
    }

    /** The plug-in's config.yml as it is now. */
    private Configuration written() throws Exception {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(config.toFile());
    }

    /** What was printed since the last call. */
    private String output() throws Exception {
        String printed = out.toString("UTF-8");
        out.reset();
        return printed;
    }

    private String command(CommandSender sender, String line) throws Exception {
        proxy.getPluginManager().dispatchCommand(sender, line);
        return output();
    }

    /** Runs each scheduled broadcast once, as the scheduler does, and returns what was printed. */
    @SuppressWarnings("unchecked")
    private String broadcast() throws Exception {
        output();
        Plugin plugin = proxy.getPluginManager().getPlugin("SCAutoBroadcaster");
        Object manager = plugin.getClass().getMethod("getMessageManager").invoke(plugin);
        ((Map<?, ScheduledTask>) manager.getClass().getMethod("getAutoMessages").invoke(manager)).values()
                .forEach(task -> task.getTask().run());
        return output();
    }

    /** The plain words of the messages that {@code player} received, sorted. */
    private static List<String> received(String output, String player) {
        List<String> words = new ArrayList<>();
        for (String line : output.split("\n")) {
            Matcher word = WORD.matcher(line);
            while (line.startsWith(player + "@") && word.find()) {
                words.add(word.group(1));
            }
        }
        Collections.sort(words);
        return words;
    }
}
