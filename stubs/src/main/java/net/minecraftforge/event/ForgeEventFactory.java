// Stand-in for Forge's ForgeEventFactory: posts the placement events on the FORGE bus
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public final class ForgeEventFactory {
    /**
     * Ignores the entity and direction, which Forge passes into the event.
     */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot));
    }

    public static boolean onMultiBlockPlace(Entity entity, List<BlockSnapshot> snapshots, Direction direction) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(snapshots));
    }
}
