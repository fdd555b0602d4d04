// Stand-in for Minecraft's LevelTicks: scheduled ticks by position and type, run in due order.
package net.minecraft.world.ticks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final Map<Key<T>, Long> scheduled = new LinkedHashMap<>();

    public boolean hasScheduledTick(BlockPos pos, T type) { return scheduled.containsKey(new Key<>(pos, type)); }
    public void schedule(BlockPos pos, T type, long time) { scheduled.putIfAbsent(new Key<>(pos.immutable(), type), time); }

    /**
     * Due ticks run by time, then by scheduling order; Minecraft also orders them by priority.
     */
    public void tick(long time, BiConsumer<BlockPos, T> runner) {
        var due = scheduled.entrySet().stream().filter(e -> e.getValue() <= time).sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).toList();
        due.forEach(scheduled::remove);
        due.forEach(key -> runner.accept(key.pos(), key.type()));
    }

    private record Key<T>(BlockPos pos, T type) {}
}
