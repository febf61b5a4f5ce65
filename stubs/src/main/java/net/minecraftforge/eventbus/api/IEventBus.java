// Stand-in for Forge's IEventBus: listener registration and posting, for running the mod without the game.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // A Class registers its static @SubscribeEvent methods, an object its instance ones.
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    // Returns true when the event ended canceled.
    boolean post(Event event);
}
