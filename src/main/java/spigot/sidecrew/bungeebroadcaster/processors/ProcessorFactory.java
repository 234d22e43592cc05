/*
 * Maps each processor kind to its class and builds a fresh instance on demand.
 */
package spigot.sidecrew.bungeebroadcaster.processors;

import java.util.Optional;

public enum ProcessorFactory {
    DEFAULT(DefaultProcessor.class),
    MINI_MESSAGE(MiniMessageProcessor.class);

    private Class<? extends Processor> clazz;

    ProcessorFactory(Class<? extends Processor> clazz) {
        this.clazz = clazz;
    }

    public Optional<Processor> create() {
        try {
            // Needs an accessible no-argument constructor; any reflective failure gives an empty
            // Optional instead of throwing.
            return Optional.of(clazz.newInstance());
        } catch (InstantiationException | IllegalAccessException ex) {
            return Optional.empty();
        }
    }
}
