/*
 * Builds chat components from message lines written in MiniMessage markup, for use only when the
 * Adventure library is on the classpath. load checks for the library by class name, so the
 * processor can be rejected before process ever touches Adventure types. Each line is parsed as
 * MiniMessage, appended to the legacy-colored prefix, and converted to BungeeCord components. The
 * header and footer are placed around every line, as in the default processor.
 */
package spigot.sidecrew.bungeebroadcaster.processors;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import spigot.sidecrew.bungeebroadcaster.AutoMessage;
import spigot.sidecrew.bungeebroadcaster.Broadcaster;

/**
 * MiniMessage message processor.
 *
 * @apiNote This processor will only work if Adventure framework is present.
 */
public class MiniMessageProcessor extends Processor {
    @Override
    public boolean load() {
        try {
            // Reflection avoids linking to Adventure directly, so a missing library gives false
            // instead of an error.
            Class.forName("net.kyori.adventure.Adventure");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public List<BaseComponent[]> process(AutoMessage msg, List<String> messages) {
        List<BaseComponent[]> messageList = new ArrayList<>();

        String header = Broadcaster.color(Broadcaster.plugin.getSettings().messageHeader);
        String footer = Broadcaster.color(Broadcaster.plugin.getSettings().messageFooter);

        messages.forEach(messageLine -> {
            if (!header.isEmpty())
                messageList.add(TextComponent.fromLegacyText(header));

            String prefix = Broadcaster.color(Broadcaster.plugin.getSettings().messagePrefix);
            MiniMessage miniMessage = MiniMessage.miniMessage();

            Component prefixComponent = Component.text(prefix);
            // The line itself does not go through legacy color translation; only the prefix does,
            // and the prefix is wrapped as plain text.
            Component component = prefixComponent.append(miniMessage.deserialize(messageLine));

            // A single MiniMessage line may serialize to several components, which are kept
            // together as one array entry.
            messageList.add(BungeeComponentSerializer.get().serialize(component));

            if (!footer.isEmpty())
                messageList.add(TextComponent.fromLegacyText(footer));
        });

        return messageList;
    }
}
