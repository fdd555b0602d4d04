// Stand-in for Forge's IEventBus: register listeners (a Class for its static methods, an object for its instance methods) and post events
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    void register(Object target);
    void unregister(Object target);
    boolean post(Event event);
}
