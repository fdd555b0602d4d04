// Stand-in for Minecraft's DataComponentMap: an immutable map of item stack components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    static Builder builder() { return new Builder(); }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new HashMap<>();

        Builder() {}

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public DataComponentMap build() {
            var copy = Collections.unmodifiableMap(new HashMap<>(map));
            // Two built maps with equal contents are not equal in this stub, unlike Minecraft's
            // built map, a record compared by its contents.
            return new DataComponentMap() {
                @Override public <T> T get(DataComponentType<? extends T> type) { return (T) copy.get(type); }
                @Override public Set<DataComponentType<?>> keySet() { return copy.keySet(); }
            };
        }
    }
}
