// Stand-in for Minecraft's StateDefinition: every combination of an owner's property values, built once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<S> states;

    private StateDefinition(List<S> states) { this.states = states; }

    public S any() { return states.getFirst(); }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, S> all);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Minecraft rejects a duplicate or invalid property name; this stub adds properties
         * unchecked, and a repeated one duplicates every combination in the state list.
         */
        public Builder<O, S> add(Property<?>... added) { properties.addAll(List.of(added)); return this; }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = List.of(Map.of());
            for (Property<?> p : properties) combos = combos.stream().flatMap(c -> p.getPossibleValues().stream().map(v -> {
                Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(c);
                next.put(p, v);
                return next;
            })).toList();
            Map<Map<Property<?>, Comparable<?>>, S> all = new HashMap<>();
            List<S> states = new ArrayList<>();
            for (var values : combos) {
                S state = factory.create(owner, values, all);
                all.put(values, state);
                states.add(state);
            }
            return new StateDefinition<>(states);
        }
    }
}
