/*
 * Contract for message processors: load reports whether the processor can run here, and process
 * turns lines into broadcastable component arrays.
 */
package spigot.sidecrew.bungeebroadcaster.processors;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

import spigot.sidecrew.bungeebroadcaster.AutoMessage;

public abstract class Processor {
    public abstract boolean load();

    public abstract List<BaseComponent[]> process(AutoMessage msg, List<String> messages);
}
