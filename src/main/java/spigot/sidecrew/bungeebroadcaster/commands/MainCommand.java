package spigot.sidecrew.bungeebroadcaster.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import spigot.sidecrew.bungeebroadcaster.Broadcaster;

public class MainCommand extends Command {

    public MainCommand() {
        super("scab", "", new String[0]);
    }

    @Override
    public void execute(CommandSender s, String[] args) {
        if (!s.hasPermission("scab.admin")) {
            s.sendMessage(new TextComponent(Broadcaster.color("&cYou don't have permission to do this!")));
            return;
        }

        if (args.length == 0) {
            s.sendMessage(new TextComponent(Broadcaster.color("&e=====================================")));
            s.sendMessage(new TextComponent(Broadcaster.color("&eSCAutoBroadcaster by &aexampledev")));
            s.sendMessage(new TextComponent(Broadcaster.color("&eCommands:")));
            s.sendMessage(new TextComponent(Broadcaster.color("&7- /scab reload - &ereload configuration")));
            s.sendMessage(new TextComponent(Broadcaster.color("&e=====================================")));
            return;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            s.sendMessage((Broadcaster.plugin.reload())
                    ? new TextComponent(Broadcaster.color("&aConfig was successfully reloaded"))
                    : new TextComponent(Broadcaster.color("&cConfig reloaded with error. Check your configuration file.")));
        } else {
            s.sendMessage(new TextComponent(Broadcaster.color("&cWrong command! Type /scab for help")));
        }
    }

}
