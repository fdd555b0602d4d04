// Stand-in for Forge's RenderHandEvent: fired before the first-person hand is drawn; cancelling hides it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderHandEvent extends Event {}
