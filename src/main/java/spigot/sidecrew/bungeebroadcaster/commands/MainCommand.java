/*
 * Handles the /scab command for holders of scab.admin. With no arguments it prints a help block,
 * "reload" in any case triggers Broadcaster.reload and reports the outcome, and any other first
 * argument gets an error message.
 */
package spigot.sidecrew.bungeebroadcaster.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import spigot.sidecrew.bungeebroadcaster.Broadcaster;

public class MainCommand extends Command {

    public MainCommand() {
        // The permission passed here is empty, so the proxy lets everyone run it and execute does
        // the scab.admin check, sending a message on denial.
        super("scab", "");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("scab.admin")) {
            sender.sendMessage(new TextComponent(Broadcaster.color("&cYou don't have permission to do this!")));
            return;
        }

        if (args.length == 0) {
            sender.sendMessage(new TextComponent(Broadcaster.color("&e=====================================")));
            sender.sendMessage(new TextComponent(Broadcaster.color("&eSCAutoBroadcaster by &aexampledev")));
            sender.sendMessage(new TextComponent(Broadcaster.color("&eCommands:")));
            sender.sendMessage(new TextComponent(Broadcaster.color("&7- /scab reload - &ereload configuration")));
            sender.sendMessage(new TextComponent(Broadcaster.color("&e=====================================")));
            return;
        }

        // Only the first argument is checked, so extra arguments after "reload" are ignored.
        if (args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage((Broadcaster.plugin.reload())
                    ? new TextComponent(Broadcaster.color("&aConfig was successfully reloaded"))
                    : new TextComponent(Broadcaster.color("&cConfig reloaded with error. Check your configuration file.")));
        } else {
            sender.sendMessage(new TextComponent(Broadcaster.color("&cWrong command! Type /scab for help")));
        }
    }

}
