// Stand-in for Forge's ClientPlayerNetworkEvent: the client player's connection events.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * This stub carries no player or connection, unlike Forge's event.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
