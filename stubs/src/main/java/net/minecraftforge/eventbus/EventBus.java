// Stand-in for Forge's EventBus: calls the @SubscribeEvent methods whose parameter type the event is an instance of, by priority
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Method method, SubscribeEvent info) {}
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        for (Method method : (statics ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method with the wrong static-ness or not exactly one parameter is
            // skipped silently here, where Forge's bus throws an IllegalArgumentException.
            if (info == null || Modifier.isStatic(method.getModifiers()) != statics || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            listeners.add(new Listener(target, method, info));
        }
        listeners.sort(Comparator.comparing(listener -> listener.info().priority()));
    }

    @Override public void unregister(Object target) { listeners.removeIf(listener -> listener.owner() == target); }

    @Override public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event) || event.isCanceled() && !listener.info().receiveCanceled()) continue;
            try {
                listener.method().invoke(listener.owner() instanceof Class<?> ? null : listener.owner(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException cause) throw cause;
                if (e.getCause() instanceof Error cause) throw cause;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
