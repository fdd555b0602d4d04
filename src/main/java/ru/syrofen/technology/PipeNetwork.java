/*
 * Moves fluid each server tick from outputting endpoints to accepting endpoints through connected
 * pipes. tick floods out from a position to collect sources, then runs transfer once per source;
 * transfer repeatedly asks targets for breadth-first routes and pushes fluid along them, limited
 * by each pipe's remaining capacity. A per-level TickState, cleared when game time changes, holds
 * per-pipe usage, per-pipe fluid and handled sources for all calls in one tick, so sources share
 * pipe capacity.
 */
package ru.syrofen.technology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class PipeNetwork {
    /**
     * Caps how many positions one flood fill records, bounding work on large or looping networks.
     */
    private static final int SEARCH_LIMIT = 1024;
    /**
     * Most fluid a source can push in one tick, further capped by what it holds.
     */
    private static final int SOURCE_RATE = 40;
    /**
     * Weak keys let a level's state be dropped together with the level.
     */
    private static final WeakHashMap<ServerLevel, TickState> STATES = new WeakHashMap<>();

    private static final class TickState {
        /**
         * Starts at a value no game time matches, so the first lookup adopts the current tick.
         */
        long tick = Long.MIN_VALUE;
        final Map<BlockPos, Integer> used = new HashMap<>();
        final Map<BlockPos, FluidKind> fluids = new HashMap<>();
        /**
         * Sources already transferred this tick, so several pipes ticking in one network move each
         * source once.
         */
        final Set<BlockPos> handled = new HashSet<>();
    }

    /**
     * Pipes between source and receiver, ordered from the receiver side back toward the source,
     * excluding the source itself.
     */
    private record Target(BlockPos pos, List<BlockPos> path) {}

    private static TickState state(ServerLevel level) {
        var state = STATES.computeIfAbsent(level, ignored -> new TickState());
        if (state.tick != level.getGameTime()) {
            state.tick = level.getGameTime();
            state.used.clear();
            state.fluids.clear();
            state.handled.clear();
        }
        return state;
    }

    /**
     * Both sides must agree: an endpoint on either side must expose a port toward the other, and a
     * pipe on either side must be open toward the other; a block that is neither adds no
     * restriction.
     */
    private static boolean connected(ServerLevel level, BlockPos pos, Direction side) {
        var neighbor = pos.relative(side);
        if (!level.hasChunkAt(neighbor)) return false;
        if (level.getBlockEntity(pos) instanceof FluidEndpoint endpoint && !endpoint.fluidPort(side)) return false;
        if (level.getBlockEntity(neighbor) instanceof FluidEndpoint endpoint && !endpoint.fluidPort(side.getOpposite())) return false;
        return (!(level.getBlockState(pos).getBlock() instanceof PipeBlock) || PipeBlock.open(level, pos, side))
                && (!(level.getBlockState(neighbor).getBlock() instanceof PipeBlock) || PipeBlock.open(level, neighbor, side.getOpposite()));
    }

    public static void tick(ServerLevel level, BlockPos origin) {
        var state = state(level);
        if (state.handled.contains(origin)) return;

        var queue = new ArrayDeque<BlockPos>();
        var seen = new HashSet<BlockPos>();
        var sources = new ArrayList<BlockPos>();
        queue.add(origin);
        seen.add(origin);
        if (level.getBlockEntity(origin) instanceof FluidEndpoint endpoint && endpoint.outputsFluid()) sources.add(origin);

        // Only pipes are expanded; neighbouring endpoints that output fluid are recorded as
        // sources but not walked through.
        while (!queue.isEmpty() && seen.size() < SEARCH_LIMIT) {
            var pos = queue.removeFirst();
            for (var side : Direction.values()) {
                var next = pos.relative(side);
                if (!connected(level, pos, side) || !seen.add(next)) continue;
                if (level.getBlockState(next).getBlock() instanceof PipeBlock) {
                    queue.addLast(next);
                } else if (level.getBlockEntity(next) instanceof FluidEndpoint endpoint && endpoint.outputsFluid()) {
                    sources.add(next);
                }
            }
        }

        // The starting source rotates with the game time, so every tick begins one source later.
        sources.sort(Comparator.comparingLong(BlockPos::asLong));
        // With three sources at game time 7, first is 1, so the order is 1, 2, 0; max(1, ...)
        // avoids modulo by zero when no source was found.
        var first = Math.floorMod(level.getGameTime(), Math.max(1, sources.size()));
        for (int i = 0; i < sources.size(); i++) {
            var source = sources.get((first + i) % sources.size());
            if (state.handled.add(source)) transfer(level, source, state);
        }
    }

    private static int remaining(ServerLevel level, BlockPos pos, FluidKind fluid, TickState state) {
        // A pipe that rejects the fluid or already carried another fluid this tick has no room for
        // it.
        if (!(level.getBlockState(pos).getBlock() instanceof PipeBlock pipe) || !pipe.material.accepts(fluid)) return 0;
        if (state.fluids.containsKey(pos) && state.fluids.get(pos) != fluid) return 0;
        // A copper pipe with 4 units already routed this tick leaves 10 - 4 = 6.
        return pipe.material.perTick - state.used.getOrDefault(pos, 0);
    }

    private static List<Target> targets(ServerLevel level, BlockPos source, FluidKind fluid, TickState state) {
        var queue = new ArrayDeque<BlockPos>();
        var parents = new HashMap<BlockPos, BlockPos>();
        var endpoints = new HashSet<BlockPos>();
        var result = new ArrayList<Target>();
        queue.add(source);
        parents.put(source, null);
        // Breadth-first through pipes that still have room for this fluid, so each parent chain is
        // a fewest-hops path avoiding full pipes.
        while (!queue.isEmpty() && parents.size() < SEARCH_LIMIT) {
            var pos = queue.removeFirst();
            for (var side : Direction.values()) {
                var next = pos.relative(side);
                if (!connected(level, pos, side) || next.equals(source)) continue;
                if (level.getBlockState(next).getBlock() instanceof PipeBlock) {
                    if (!parents.containsKey(next) && remaining(level, next, fluid, state) > 0) {
                        parents.put(next, pos);
                        queue.addLast(next);
                    }
                } else if (endpoints.add(next) && level.getBlockEntity(next) instanceof FluidEndpoint endpoint
                        && !endpoint.outputsFluid() && endpoint.acceptFluid(fluid, 1, true) > 0) {
                    var path = new ArrayList<BlockPos>();
                    var cursor = pos;
                    // Walks parents back to the source; a receiver directly beside the source gets
                    // an empty path.
                    while (!cursor.equals(source)) {
                        path.add(cursor);
                        cursor = parents.get(cursor);
                    }
                    result.add(new Target(next, path));
                }
            }
        }
        result.sort(Comparator.comparingLong(target -> target.pos().asLong()));
        return result;
    }

    private static void transfer(ServerLevel level, BlockPos source, TickState state) {
        if (!(level.getBlockEntity(source) instanceof FluidEndpoint endpoint) || !endpoint.outputsFluid()) return;
        var fluid = endpoint.fluid();
        var pressure = Math.min(SOURCE_RATE, endpoint.fluidAmount());
        if (fluid == FluidKind.EMPTY) return;
        // Routes are recomputed each cycle because deliveries use up pipe capacity; looping stops
        // after 128 cycles, when pressure runs out, no route exists, or a cycle moves nothing.
        for (int cycle = 0; cycle < 128 && pressure > 0; cycle++) {
            var routes = targets(level, source, fluid, state);
            if (routes.isEmpty()) return;
            var moved = false;
            // Adding cycle shifts the starting receiver each round, spreading fluid across
            // receivers.
            var first = Math.floorMod(level.getGameTime() + cycle, routes.size());
            for (int i = 0; i < routes.size() && pressure > 0; i++) {
                var route = routes.get((first + i) % routes.size());
                var amount = pressure;
                // Pressure 40 through an unused iron pipe (5) and a copper pipe with 3 used (7)
                // gives 5; an empty path leaves the full pressure.
                for (var pos : route.path()) amount = Math.min(amount, remaining(level, pos, fluid, state));
                if (amount <= 0 || !(level.getBlockEntity(route.pos()) instanceof FluidEndpoint receiver)) continue;
                // Simulate first, then commit; only the committed amount is extracted and charged
                // to pipes.
                amount = receiver.acceptFluid(fluid, amount, true);
                if (amount <= 0) continue;
                amount = receiver.acceptFluid(fluid, amount, false);
                if (amount <= 0) continue;
                endpoint.extractFluid(amount);
                pressure -= amount;
                moved = true;
                for (var pos : route.path()) {
                    // Charging usage and fluid here lets later routes and other sources this tick
                    // see the reduced capacity.
                    state.used.merge(pos, amount, Integer::sum);
                    state.fluids.put(pos, fluid);
                    if (level.getBlockEntity(pos) instanceof PipeEntity pipe) {
                        pipe.recordFlow(level.getGameTime(), amount);
                    }
                }
            }
            if (!moved) return;
        }
    }
}
