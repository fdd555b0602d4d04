/*
 * Keeps forced chunk tickets owned by anchor blocks in line with the anchors themselves. At common
 * setup, validate is registered as the mod's forced-loading callback. That callback checks saved
 * tickets against ChunkAnchorRegistry and each anchor's region. force records an anchor's UUID and
 * position before ticketing a chunk, which lets validate find the anchor later. release clears the
 * anchor's 5x5 chunk square and its registry entry.
 */
package ru.syrofen.technology;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChunkAnchorTickets {
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // enqueueWork defers the registration to the main thread instead of running it on the
        // parallel setup thread.
        e.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback("lectoriatechnology", ChunkAnchorTickets::validate));
    }

    public static void validate(ServerLevel level, ForgeChunkManager.TicketHelper helper) {
        // All tickets owned by block positions are dropped, so only UUID-owned tickets, the kind
        // force creates, are checked below.
        for (BlockPos owner : helper.getBlockTickets().keySet()) helper.removeAllTickets(owner);
        ChunkAnchorRegistry registry = ChunkAnchorRegistry.get(level);
        for (Map.Entry<UUID, Pair<LongSet, LongSet>> entry : helper.getEntityTickets().entrySet()) {
            UUID id = entry.getKey();
            BlockPos pos = registry.find(id);
            // An owner can't be checked if it has no registry entry, or if its recorded position
            // is outside build height or the world border. Its tickets and entry are removed.
            if (pos == null || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                helper.removeAllTickets(id);
                registry.remove(id);
                continue;
            }
            // Loads the anchor's chunk so the block entity lookup below sees what is stored at
            // pos.
            level.getChunk(pos);
            if (!(level.getBlockEntity(pos) instanceof ChunkAnchorEntity anchor) || !anchor.anchorId().equals(id) || !anchor.canStart()) {
                helper.removeAllTickets(id);
                registry.remove(id);
                // If an anchor with this UUID is still present but canStart failed, it is told it
                // holds no chunks. This keeps its state matching the dropped tickets.
                if (level.getBlockEntity(pos) instanceof ChunkAnchorEntity existing && existing.anchorId().equals(id)) existing.adopt(Set.of());
                continue;
            }
            Set<Long> desired = anchor.region();
            Set<Long> retained = new HashSet<>();
            // Non-ticking tickets are always dropped; ticking ones survive only inside the anchor's current region
            for (long chunk : entry.getValue().getFirst().toLongArray()) helper.removeTicket(id, chunk, false);
            for (long chunk : entry.getValue().getSecond().toLongArray())
                if (desired.contains(chunk)) retained.add(chunk);
                else helper.removeTicket(id, chunk, true);
            anchor.adopt(retained);
        }
    }

    /**
     * chunk is a packed ChunkPos long, and tickets are always ticking. Only adding writes the
     * registry, so a removal leaves the owner's entry in place.
     */
    public static void force(ServerLevel level, ChunkAnchorEntity owner, long chunk, boolean add) {
        ChunkPos chunkPos = new ChunkPos(chunk);
        if (add) ChunkAnchorRegistry.get(level).put(owner.anchorId(), owner.getBlockPos());
        ForgeChunkManager.forceChunk(level, "lectoriatechnology", owner.anchorId(), chunkPos.x, chunkPos.z, add, true);
    }

    public static void release(ServerLevel level, ChunkAnchorEntity owner) {
        ChunkPos center = new ChunkPos(owner.getBlockPos());
        // Unforces every chunk within two chunks of the anchor's own chunk, 25 in all, whether or
        // not each one was forced.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) force(level, owner, ChunkPos.asLong(center.x + x, center.z + z), false);
        ChunkAnchorRegistry.get(level).remove(owner.anchorId());
    }
}
