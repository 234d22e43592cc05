/*
 * Turns configured message lines into chat components using legacy color codes, making words that
 * look like web addresses clickable when the settings allow it. For each line, process builds a
 * prefix component and a message component. If URLs are enabled and found, it splits the text into
 * words, adding each as a separate extra. Otherwise, if the line has color codes, it splits it the
 * same way without links. moveColor carries the color codes of each word onto the next word, so
 * colors stay continuous across these split pieces.
 */
package spigot.sidecrew.bungeebroadcaster.processors;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import spigot.sidecrew.bungeebroadcaster.AutoMessage;
import spigot.sidecrew.bungeebroadcaster.Broadcaster;

/**
 * Default message processor.
 */
public class DefaultProcessor extends Processor {
    @Override
    public boolean load() {
        return true;
    }

    @Override
    public List<BaseComponent[]> process(AutoMessage msg, List<String> messages) {
        // Header and footer are added around every individual line, so two lines with a non-empty
        // header and footer give six entries: header, line, footer, header, line, footer.
        List<BaseComponent[]> messageList = new ArrayList<>();

        String header = Broadcaster.color(Broadcaster.plugin.getSettings().messageHeader);
        String footer = Broadcaster.color(Broadcaster.plugin.getSettings().messageFooter);

        messages.forEach(messageLine -> {
            boolean isClickableLink = false;

            if (!header.isEmpty())
                messageList.add(TextComponent.fromLegacyText(header));

            TextComponent prefixedMessage = new TextComponent(Broadcaster.color(Broadcaster.plugin.getSettings().messagePrefix));
            TextComponent message = new TextComponent(Broadcaster.color(messageLine));

            // The contains check is only a cheap pre-filter; a word becomes a link only if its
            // color-stripped text starts with the marker.
            if (Broadcaster.plugin.getSettings().clickableUrls && (message.getText().contains("http") || message.getText().contains("www."))) {
                String[] wordsArray = message.getText().split(" ");
                // The text is cleared because the words are re-added below as extras; keeping it
                // would show the line twice.
                message.setText("");
                String previousWord = "";

                for (int j = 0; j < wordsArray.length; j++) {
                    String word = wordsArray[j];
                    String strippedWord = ChatColor.stripColor(word);

                    // Done before the link check so link words also inherit the running color.
                    String coloredWord = moveColor(previousWord, word);
                    if (strippedWord.startsWith("http") || strippedWord.startsWith("www.")) {
                        isClickableLink = true;

                        TextComponent messageComponent = new TextComponent(coloredWord);
                        messageComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(Broadcaster.color(Broadcaster.plugin.getSettings().clickableUrlHover)).create()));

                        // A bare www address gets an https scheme so the client can open it; the
                        // stripped word is used so color codes never end up in the URL.
                        if (strippedWord.startsWith("www")) {
                            messageComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://".concat(strippedWord)));
                        } else {
                            messageComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, strippedWord));
                        }
                        message.addExtra(messageComponent);
                    } else {
                        message.addExtra(coloredWord);
                    }

                    // Splitting on single spaces dropped them, so they are put back between words
                    // but not after the last.
                    if (j < wordsArray.length - 1) {
                        message.addExtra(" ");
                    }
                    previousWord = coloredWord;
                }
            }
            // Colored lines without links are split per word as well, so the same color carry-over
            // applies to them.
            if (!isClickableLink) {
                if (hasColor(Broadcaster.color(messageLine))) {
                    String[] wordsArray = message.getText().split(" ");
                    message.setText("");
                    String previousWord = "";
                    for (int j = 0; j < wordsArray.length; j++) {
                        String coloredWord = moveColor(previousWord, wordsArray[j]);
                        message.addExtra(coloredWord);
                        if (j < wordsArray.length - 1) {
                            message.addExtra(" ");
                        }
                        previousWord = coloredWord;
                    }
                }
            }

            prefixedMessage.addExtra(message);

            messageList.add(new BaseComponent[]{prefixedMessage});

            if (!footer.isEmpty())
                messageList.add(TextComponent.fromLegacyText(footer));
        });

        return messageList;
    }

    /**
     * Treats any section sign as a color or format code marker.
     */
    private boolean hasColor(String s) {
        return s.contains("§");
    }

    /**
     * Each word is its own component, so a code inside one word's text would not reach the next
     * word; this re-prefixes it. Given from "§a§lHi" and to "there", it appends the code after the
     * first sign (a), then the code after the last sign (l), giving "§a§lthere". Words that
     * already start with a code are left as they are.
     */
    private String moveColor(String from, String to) {
        if (!from.isEmpty() && hasColor(from) && !to.startsWith("§")) {

            StringBuilder sb = new StringBuilder();

            try {
                // The first code is only added when there are at least two signs, so a single code
                // is not added twice.
                if (from.indexOf("§") < from.lastIndexOf("§"))
                    sb.append(ChatColor.getByChar(from.charAt(from.indexOf("§") + 1)));

                // Skips a sign that is the final character, since no code letter follows it.
                if (from.lastIndexOf("§") + 1 <= from.length() - 1) {
                    sb.append(ChatColor.getByChar(from.charAt(from.lastIndexOf("§") + 1)));
                }
            } catch (Exception ex) {
                BungeeCord.getInstance().getLogger().warning("[SCAutoBroadcaster] Error occured while parsing color for message ".concat(from));
                ex.printStackTrace();
            }

            return sb.append(to).toString();
        } else {
            return to;
        }
    }
}
