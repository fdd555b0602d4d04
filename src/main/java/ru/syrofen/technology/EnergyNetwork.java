/*
 * Builds a power network by breadth-first search from one source through cable blocks. The search
 * collects the cables, the other devices that push power into them and the devices that accept
 * power, then settles on one fault code for the whole network. check and recheckConsumer only
 * rescan and display that fault, while send also moves energy. send relies on per-level, per-tick
 * totals in STATES: each source sends at most once a tick, and cable load and device intake add up
 * across every source that sends that tick.
 */
package ru.syrofen.technology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Scans cable graphs and distributes power from sources to the devices they reach. */
public final class EnergyNetwork {
    /**
     * Weak keys keep a level that is no longer referenced elsewhere from holding its TickState in
     * memory.
     */
    private static final Map<ServerLevel, TickState> STATES = new WeakHashMap<>();

    /**
     * Totals for one game tick: cables maps a cable to the energy routed through it, received maps
     * a device to the energy it took in, and sent holds sources that already sent.
     */
    private static final class TickState {
        long tick = Long.MIN_VALUE;
        final Map<BlockPos, Integer> cables = new HashMap<>();
        final Map<BlockPos, Integer> received = new HashMap<>();
        final Set<BlockPos> sent = new HashSet<>();
    }

    /**
     * path runs from the cable beside the device back toward the source, excluding the source, and
     * is empty when the device touches the source; loss sums each path cable's material loss.
     */
    private record Target(EnergyDevice machine, List<BlockPos> path, int loss) {}
    private record Network(List<BlockPos> cables, List<Target> targets, Set<EnergyDevice> sources,
            Set<EnergyDevice> devices, int fault, int limit) {}

    /**
     * tick starts at Long.MIN_VALUE, so the first call for a level always resets; afterwards the
     * totals are cleared once per new game time.
     */
    private static TickState state(ServerLevel level) {
        TickState state = STATES.computeIfAbsent(level, unused -> new TickState());
        if (state.tick != level.getGameTime()) {
            state.tick = level.getGameTime();
            state.cables.clear();
            state.received.clear();
            state.sent.clear();
        }
        return state;
    }

    /**
     * Only cables are queued, so the search never passes through a device, and parent serves as
     * both visited set and back links. fault is overwritten by each later finding, so the last
     * code set wins, except 16, which is only set when nothing else was.
     */
    private static Network scan(ServerLevel level, EnergyDevice source) {
        BlockPos origin = source.getBlockPos();
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        parent.put(origin, null);
        queue.add(origin);
        List<BlockPos> cables = new ArrayList<>();
        Map<BlockPos, Target> targets = new LinkedHashMap<>();
        Set<EnergyDevice> sources = new LinkedHashSet<>();
        Set<EnergyDevice> devices = new LinkedHashSet<>();
        sources.add(source);
        devices.add(source);
        int fault = 0;
        int lowestCableRating = Integer.MAX_VALUE;
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            for (Direction direction : Direction.values()) {
                // From the source itself, only its powered output faces are followed.
                if (current.equals(origin) && !(source.sendsPowerTo(direction)
                        && DeviceControls.power(source, direction))) continue;
                BlockPos next = current.relative(direction);
                if (!level.hasChunkAt(next)) continue;
                BlockState state = level.getBlockState(next);
                if (state.getBlock() instanceof CableBlock cable) {
                    if (parent.containsKey(next)) continue;
                    // Networks with more than 256 cables are rejected.
                    if (cables.size() >= 256) { fault = 21; continue; }
                    parent.put(next, current);
                    queue.add(next);
                    cables.add(next);
                    // A cable's rating is twice its tier's euPerTick, e.g. 32 gives 64, and the
                    // weakest rating bounds the network.
                    lowestCableRating = Math.min(lowestCableRating, cable.material.tier.euPerTick * 2);
                    if (cable.material.tier.ordinal() < source.outputTier().ordinal()) fault = 15;
                } else if (level.getBlockEntity(next) instanceof EnergyDevice machine) {
                    Direction side = direction.getOpposite();
                    // An enabled, allowed device pushing power back toward this side joins
                    // sources, but its other faces are not searched.
                    if (machine.sendsPowerTo(side) && DeviceControls.power(machine, side)
                            && machine.energyEnabled()
                            && !(machine instanceof BlockEntity machineEntity
                            && !DeviceControls.allowed(machineEntity))) {
                        sources.add(machine);
                        devices.add(machine);
                    }
                    if (machine.acceptsPowerFrom(side) && DeviceControls.power(machine, side)) {
                        if (next.equals(origin) && source instanceof StorageEntity) { fault = 23; continue; }
                        devices.add(machine);
                        // 17 when the device's input tier is lower than the source's output tier,
                        // 19 when higher.
                        if (machine.inputTier() != source.outputTier()) {
                            fault = machine.inputTier().ordinal() < source.outputTier().ordinal() ? 17 : 19;
                        }
                        List<BlockPos> path = new ArrayList<>();
                        int loss = 0;
                        // Every position but the origin in parent is a cable, so the cast holds
                        // while walking back.
                        BlockPos walk = current;
                        while (!walk.equals(origin)) {
                            path.add(walk);
                            loss += ((CableBlock) level.getBlockState(walk).getBlock()).material.loss;
                            walk = parent.get(walk);
                        }
                        Target old = targets.get(next);
                        // A device reached several ways keeps the path with least loss; on a tie
                        // the first path found is kept.
                        if (old == null || loss < old.loss) targets.put(next, new Target(machine, path, loss));
                    }
                }
            }
        }
        for (EnergyDevice other : sources) if (other.outputTier() != source.outputTier()) fault = 18;
        if (lowestCableRating == Integer.MAX_VALUE) lowestCableRating = source.outputTier().euPerTick * 2;
        int supply = 0;
        int demand = 0;
        for (EnergyDevice provider : sources) supply += provider.offeredPower();
        for (Target target : targets.values()) {
            demand += Math.min(target.machine.energyRoom(), target.machine.powerReceiveLimit());
        }
        // Overload when the smaller of offered and accepted power exceeds the weakest cable:
        // supply 100, demand 80 and limit 64 give 16.
        if (fault == 0 && Math.min(supply, demand) > lowestCableRating) fault = 16;
        return new Network(cables, new ArrayList<>(targets.values()), sources, devices, fault,
                lowestCableRating);
    }

    /**
     * BlockState values are shared instances, so the identity test skips writes that change
     * nothing.
     */
    private static void show(ServerLevel level, Network network) {
        for (EnergyDevice machine : network.devices) machine.setNetworkFault(network.fault);
        for (BlockPos cable : network.cables) {
            BlockState state = level.getBlockState(cable);
            boolean tripped = network.fault != 0;
            BlockState updated = CableBlock.connected(level, cable, state).setValue(CableBlock.TRIPPED, tripped);
            if (state != updated) level.setBlock(cable, updated, Block.UPDATE_CLIENTS);
        }
    }

    /** Rescans the network of an enabled source and shows its fault on cables and devices. */
    public static boolean check(ServerLevel level, EnergyDevice source) {
        // A disabled or disallowed source only clears its own fault; its devices and cables keep
        // what they showed.
        if (!source.energyEnabled() || (source instanceof BlockEntity sourceEntity
                && !DeviceControls.allowed(sourceEntity))) {
            source.setNetworkFault(0);
            return false;
        }
        Network network = scan(level, source);
        show(level, network);
        return network.fault == 0;
    }

    /** Finds a source reachable from the consumer and rechecks its network. */
    public static void recheckConsumer(ServerLevel level, EnergyDevice consumer) {
        // Searches from the consumer's input faces through cables and rechecks only the first
        // enabled device found sending toward it, even if others exist.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(consumer.getBlockPos());
        seen.add(consumer.getBlockPos());
        // The limit is tested before each expansion, so seen can grow somewhat past 256.
        while (!queue.isEmpty() && seen.size() <= 256) {
            BlockPos current = queue.remove();
            for (Direction direction : Direction.values()) {
                if (current.equals(consumer.getBlockPos()) && !(consumer.acceptsPowerFrom(direction)
                        && DeviceControls.power(consumer, direction))) continue;
                BlockPos next = current.relative(direction);
                if (!level.hasChunkAt(next) || !seen.add(next)) continue;
                if (level.getBlockState(next).getBlock() instanceof CableBlock) queue.add(next);
                else if (level.getBlockEntity(next) instanceof EnergyDevice source && source.energyEnabled()
                        && source.sendsPowerTo(direction.getOpposite())
                        && DeviceControls.power(source, direction.getOpposite())) {
                    check(level, source);
                    return;
                } else if (level.getBlockEntity(next) instanceof EnergyDevice) seen.remove(next); // may be met again from its output face
            }
        }
        // No source found: clear the fault from the consumer and the reachable cables.
        consumer.setNetworkFault(0);
        for (BlockPos pos : seen) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof CableBlock && state.getValue(CableBlock.TRIPPED)) {
                level.setBlock(pos, state.setValue(CableBlock.TRIPPED, false), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Nothing is sent when the scan finds a fault, but the fault is still shown.
     */
    public static void send(ServerLevel level, EnergyDevice source) {
        TickState state = state(level);
        // A second call for the same source position in one tick returns before scanning.
        if (!state.sent.add(source.getBlockPos())) return;
        Network network = scan(level, source);
        show(level, network);
        if (network.fault != 0 || !source.energyEnabled()
                || (source instanceof BlockEntity sourceEntity && !DeviceControls.allowed(sourceEntity))) return;
        // Sort targets by position for a stable order.
        network.targets.sort(Comparator.comparingLong(target -> target.machine.getBlockPos().asLong()));
        int remaining = source.powerBudget();
        // The first target served rotates with the game time.
        int terminalCount = network.targets.size();
        // Three targets at game time 10 are served 1, 2, 0; Math.max avoids dividing by zero with
        // no targets.
        int first = Math.floorMod(level.getGameTime(), Math.max(1, terminalCount));
        for (int offset = 0; offset < terminalCount && remaining > 0; offset++) {
            Target target = network.targets.get((first + offset) % terminalCount);
            EnergyDevice machine = target.machine;
            // received is shared by all sources this tick, so a device fed twice still takes no
            // more than powerReceiveLimit.
            int room = Math.min(machine.energyRoom(), machine.powerReceiveLimit()
                    - state.received.getOrDefault(machine.getBlockPos(), 0));
            int pathCapacity = remaining;
            for (BlockPos cable : target.path) {
                CableBlock block = (CableBlock) level.getBlockState(cable).getBlock();
                pathCapacity = Math.min(pathCapacity, block.material.tier.euPerTick * 2
                        - state.cables.getOrDefault(cable, 0));
            }
            // Binary search for the largest amount whose cost fits; cost rises with the amount, so
            // the test is monotone. The converter adds ceil(delivered/19). With remaining 100,
            // loss 2 and ample room: 93 costs 93+2+5=100 and fits, 94 would cost 101.
            int lo = 0;
            int hi = Math.min(room, Math.max(0, pathCapacity - target.loss));
            while (lo < hi) {
                int delivered = (lo + hi + 1) / 2;
                int converterLoss = source.conversionLoss() ? (delivered + 18) / 19 : 0;
                if (delivered + target.loss + converterLoss <= remaining
                        && delivered + target.loss <= pathCapacity) lo = delivered;
                else hi = delivered - 1;
            }
            // A negative room or capacity gives hi at or below zero, so the target is skipped.
            if (lo <= 0) continue;
            int converterLoss = source.conversionLoss() ? (lo + 18) / 19 : 0;
            int cost = lo + target.loss + converterLoss;
            machine.receivePower(lo);
            source.spendPower(cost);
            remaining -= cost;
            state.received.merge(machine.getBlockPos(), lo, Integer::sum);
            // Cables carry delivery plus path loss; the converter loss is charged to the source
            // only.
            for (BlockPos cable : target.path) state.cables.merge(cable, lo + target.loss, Integer::sum);
        }
    }
}
