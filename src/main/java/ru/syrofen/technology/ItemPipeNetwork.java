/*
 * Moves items through pipe networks one item at a time, starting from a pipe or extractor
 * position. tick flood-fills the connected pipes and finds each extractor machine whose output
 * faces one of them, with an inventory behind it. It then calls route for each such source, in an
 * order rotated every window. route searches the pipes reachable from the source's pipe for a free
 * slot in an adjacent inventory and moves a single item there. Per-level State, shared by all
 * calls, groups game time into 8-tick windows: a network is scanned once per window, and a pipe
 * that carried an item cannot carry another until the window changes.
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
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemPipeNetwork {
    /**
     * Weak keys let the state of an unloaded level be collected.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private static final class State {
        /**
         * Index of the current window, gameTime / 8; a new index clears both sets below.
         */
        long window = Long.MIN_VALUE;
        /**
         * Pipes already scanned by some tick call in this window.
         */
        final Set<BlockPos> handled = new HashSet<>();
        /**
         * Pipes on any path that moved an item in this window.
         */
        final Set<BlockPos> used = new HashSet<>();
    }

    /**
     * For sources, pos is the inventory behind the extractor, face is its side touching the
     * extractor, and driver is that extractor; targets have a null driver, and pipe is the pipe
     * adjacent to the inventory.
     */
    private record End(BlockPos pos, Container inventory, Direction face, BlockPos pipe, MachineEntity driver) {
    }

    private static Container inventory(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // Chests go through ChestBlock.getContainer, so a double chest yields its combined
        // inventory.
        if (state.getBlock() instanceof ChestBlock chest) {
            return ChestBlock.getContainer(chest, state, level, pos, true);
        }
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    private static int[] slots(Container container, Direction face) {
        if (container instanceof WorldlyContainer sided) {
            // Sided inventories expose only that face's slots; others expose all slots in index
            // order.
            return sided.getSlotsForFace(face);
        }
        return IntStream.range(0, container.getContainerSize()).toArray();
    }

    private static boolean extractable(Container c, int slot, ItemStack stack, Direction face) {
        if (!DeviceControls.automation(c)) {
            return false;
        }
        if (c instanceof MachineEntity) {
            // From machines, only slots 1 and 3 may be taken, plus slot 2 when it holds a bucket,
            // whatever the face.
            return slot == 1 || slot == 3 || slot == 2 && stack.is(Items.BUCKET);
        }
        return !(c instanceof WorldlyContainer sided) || sided.canTakeItemThroughFace(slot, stack, face);
    }

    private static boolean insertable(Container c, int slot, ItemStack stack, Direction face) {
        return DeviceControls.automation(c) && c.canPlaceItem(slot, stack)
                && (!(c instanceof WorldlyContainer sided) || sided.canPlaceItemThroughFace(slot, stack, face));
    }

    /**
     * Detects two views of one storage, such as a double chest reached through different blocks,
     * by checking whether any non-empty stack object of a also sits in b.
     */
    private static boolean sharesInventory(Container a, Container b) {
        if (a == b) {
            return true;
        }
        for (int i = 0; i < a.getContainerSize(); i++) {
            if (!a.getItem(i).isEmpty()) {
                for (int j = 0; j < b.getContainerSize(); j++) {
                    if (a.getItem(i) == b.getItem(j)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void tick(ServerLevel level, BlockPos origin) {
        if (level.getBlockEntity(origin) instanceof MachineEntity machine
                && machine.kind() == MachineKind.EXTRACTOR) {
            // An extractor passes its turn to the pipe on its output side.
            origin = origin.relative(machine.outputDirection());
        }
        if (!(level.getBlockEntity(origin) instanceof ItemPipeEntity)) {
            return;
        }
        State state = STATES.computeIfAbsent(level, key -> new State());
        // For example, game times 80 to 87 all give window 10.
        long window = level.getGameTime() / 8;
        if (state.window != window) {
            state.window = window;
            state.handled.clear();
            state.used.clear();
        }
        if (state.handled.contains(origin)) {
            // Another pipe of this network already ran in this window.
            return;
        }
        List<BlockPos> pipes = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        // BFS over links that are open on both pipes. It skips unloaded chunks and stops once 1024
        // pipes are collected.
        while (!queue.isEmpty() && pipes.size() < 1024) {
            BlockPos pos = queue.remove();
            pipes.add(pos);
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (!level.hasChunkAt(next) || !(level.getBlockEntity(next) instanceof ItemPipeEntity other)) {
                    continue;
                }
                if (ItemPipeBlock.open(level, pos, side) && other.open(side.getOpposite()) && seen.add(next)) {
                    queue.add(next);
                }
            }
        }
        // Marked before any routing, so later ticks from these pipes in this window return early.
        state.handled.addAll(pipes);
        List<End> sources = new ArrayList<>();
        Set<BlockPos> sourcePositions = new HashSet<>();
        for (BlockPos pos : pipes) {
            for (Direction side : Direction.values()) {
                if (!ItemPipeBlock.open(level, pos, side)) {
                    continue;
                }
                BlockPos driverPos = pos.relative(side);
                // Counts only an extractor whose output faces this pipe; its source is the block
                // directly behind it.
                if (!level.hasChunkAt(driverPos)
                        || !(level.getBlockEntity(driverPos) instanceof MachineEntity driver)
                        || driver.kind() != MachineKind.EXTRACTOR
                        || !driverPos.relative(driver.outputDirection()).equals(pos)) {
                    continue;
                }
                BlockPos sourcePos = driverPos.relative(driver.outputDirection().getOpposite());
                Container container = inventory(level, sourcePos);
                // Also needs the pipe side to let items enter, and it rejects another extractor as
                // a source.
                if (container == null
                        || !(level.getBlockEntity(pos) instanceof ItemPipeEntity entry)
                        || !entry.enter(side)
                        || container instanceof MachineEntity sourceMachine
                        && sourceMachine.kind() == MachineKind.EXTRACTOR) {
                    continue;
                }
                sources.add(new End(sourcePos, container, driver.outputDirection(), pos, driver));
                // Source positions are excluded as targets below, so items are never sent into any
                // source inventory of this network.
                sourcePositions.add(sourcePos);
            }
        }
        if (sources.isEmpty()) {
            return;
        }
        // Sorted by position for a stable order, then rotated by window; for example, 3 sources in
        // window 10 are visited as 1, 2, 0.
        sources.sort(Comparator.comparingLong(end -> end.pos.asLong()));
        for (int index = 0; index < sources.size(); index++) {
            End source = sources.get(Math.floorMod(window + index, sources.size()));
            // A source whose entry pipe already carried an item this window waits for the next
            // window.
            if (state.used.contains(source.pipe)) {
                continue;
            }
            route(level, state, source, sourcePositions, window);
        }
    }

    private static void route(
            ServerLevel level, State state, End source, Set<BlockPos> sourcePositions, long window
    ) {
        // Tries slots in face order; the first stack that passes the entry pipe's filter, the
        // extractor's filter and extractable gets a path search.
        for (int slot : slots(source.inventory, source.face)) {
            ItemStack stack = source.inventory.getItem(slot);
            if (stack.isEmpty() || !(level.getBlockEntity(source.pipe) instanceof ItemPipeEntity entry)
                    || !entry.matches(stack) || !source.driver.matchesFilter(stack)
                    || !extractable(source.inventory, slot, stack, source.face)) {
                continue;
            }
            // BFS from the source pipe, with parents recording where each pipe was reached from,
            // so a path can be walked back. A pipe is entered only if its side allows entry, its
            // filter matches and it has not been used; the search stops at 1024 pipes.
            Map<BlockPos, BlockPos> parents = new HashMap<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            parents.put(source.pipe, null);
            queue.add(source.pipe);
            List<End> targets = new ArrayList<>();
            while (!queue.isEmpty() && parents.size() <= 1024) {
                BlockPos pos = queue.remove();
                for (Direction side : Direction.values()) {
                    if (!(level.getBlockEntity(pos) instanceof ItemPipeEntity current)
                            || !current.leave(side)) {
                        continue;
                    }
                    BlockPos next = pos.relative(side);
                    if (!level.hasChunkAt(next)) {
                        continue;
                    }
                    if (level.getBlockEntity(next) instanceof ItemPipeEntity other) {
                        if (other.enter(side.getOpposite())
                                && other.matches(stack)
                                && !state.used.contains(next)
                                && !parents.containsKey(next)
                                && parents.size() < 1024) {
                            parents.put(next, pos);
                            queue.add(next);
                        }
                    } else if (!sourcePositions.contains(next)) {
                        Container container = inventory(level, next);
                        if (container != null
                                && (!(container instanceof MachineEntity machine)
                                || machine.kind() != MachineKind.EXTRACTOR)
                                && !sharesInventory(source.inventory, container)) {
                            targets.add(new End(next, container, side.getOpposite(), pos, null));
                        }
                    }
                }
            }
            // Highest pipe priority first, then by position.
            targets.sort(Comparator
                    .comparingInt(
                            (End target) -> ((ItemPipeEntity) level.getBlockEntity(target.pipe)).priority()
                    )
                    .reversed()
                    .thenComparingLong(target -> target.pos.asLong()));
            // For each index, finds the run [first, last) of targets with the same priority and
            // picks a member of it rotated by window. For example, a run at 2..4 in window 7 is
            // tried as 3, 4, 2, so each member is tried before any lower priority, and the first
            // choice shifts each window.
            for (int index = 0; index < targets.size(); index++) {
                int first = index;
                int last = index + 1;
                int priority = ((ItemPipeEntity) level.getBlockEntity(targets.get(index).pipe)).priority();
                while (first > 0
                        && ((ItemPipeEntity) level.getBlockEntity(targets.get(first - 1).pipe))
                        .priority() == priority) {
                    first--;
                }
                while (last < targets.size()
                        && ((ItemPipeEntity) level.getBlockEntity(targets.get(last).pipe)).priority()
                        == priority) {
                    last++;
                }
                End target = targets.get(first + Math.floorMod(window + index - first, last - first));
                for (int dest : slots(target.inventory, target.face)) {
                    ItemStack existing = target.inventory.getItem(dest);
                    // The slot must accept the item through this face and be either empty or hold
                    // the same item and components, below the smaller of the item's and the
                    // container's limits.
                    if (!insertable(target.inventory, dest, stack, target.face)
                            || !existing.isEmpty()
                            && !ItemStack.isSameItemSameComponents(existing, stack)) {
                        continue;
                    }
                    int max = Math.min(stack.getMaxStackSize(), target.inventory.getMaxStackSize());
                    if (existing.getCount() >= max) {
                        continue;
                    }
                    // Cost is 4 plus one per pipe on the path from the target pipe back to the
                    // source pipe; for example, 3 pipes cost 7.
                    int cost = 4;
                    for (BlockPos path = target.pipe; path != null; path = parents.get(path)) {
                        cost++;
                    }
                    // If the extractor refuses this cost, the next slot is tried at the same cost.
                    if (!source.driver.canSend(cost)) {
                        continue;
                    }
                    // Exactly one item moves per call, and a failed removal ends routing for this
                    // source.
                    ItemStack moved = source.inventory.removeItem(slot, 1);
                    if (moved.isEmpty()) {
                        return;
                    }
                    if (existing.isEmpty()) {
                        target.inventory.setItem(dest, moved);
                    } else {
                        existing.grow(1);
                        target.inventory.setChanged();
                    }
                    source.inventory.setChanged();
                    source.driver.sent(cost);
                    // Every pipe on the path, the source pipe included, is marked used, so no
                    // other item passes through them this window.
                    for (BlockPos pos = target.pipe; pos != null; pos = parents.get(pos)) {
                        state.used.add(pos);
                    }
                    return;
                }
            }
        }
    }
}
