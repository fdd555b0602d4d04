/*
 * Server-side block entity that finds every EnergyDevice block entity within 32 blocks of itself,
 * using only chunks that are already loaded, and opens a FactoryPanelMenu that lists them. open
 * runs one scan and hands that same list both to the server menu and, through the extra-data
 * buffer, to the client. Each Node is written as a position followed by two strings of at most 160
 * characters, and read must take them back in that same order.
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class FactoryPanelEntity extends BlockEntity implements MenuProvider {
  public record Node(BlockPos pos, String block, String name) {
    public void write(net.minecraft.network.FriendlyByteBuf buffer) {
      buffer.writeBlockPos(pos);
      buffer.writeUtf(block, 160);
      buffer.writeUtf(name, 160);
    }

    public static Node read(net.minecraft.network.FriendlyByteBuf buffer) {
      return new Node(buffer.readBlockPos(), buffer.readUtf(160), buffer.readUtf(160));
    }
  }

  public FactoryPanelEntity(BlockPos pos, BlockState state) {
    super(SyrofenTechnology.FACTORY_PANEL_ENTITY.get(), pos, state);
  }

  /**
   * Returns an empty list when not on a server. Otherwise it walks a square of chunk columns
   * around the panel: for x=100 that is chunks (68>>4)=4 through (132>>4)=8. getChunkNow skips
   * unloaded chunks instead of loading them. A 3D squared distance of at most 1024 then trims the
   * square to a sphere.
   */
  public List<Node> scan() {
    if (!(level instanceof ServerLevel world)) {
      return List.of();
    }
    var found = new ArrayList<Node>();
    for (int chunkX = (worldPosition.getX() - 32) >> 4; chunkX <= (worldPosition.getX() + 32) >> 4; chunkX++) {
      for (int chunkZ = (worldPosition.getZ() - 32) >> 4; chunkZ <= (worldPosition.getZ() + 32) >> 4; chunkZ++) {
        var chunk = world.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) continue;
        for (var device : chunk.getBlockEntities().values()) {
          if (device instanceof EnergyDevice
              && !device.isRemoved()
              && device.getBlockPos().distSqr(worldPosition) <= 32 * 32) {
            var id = ForgeRegistries.BLOCKS.getKey(device.getBlockState().getBlock()).toString();
            found.add(new Node(device.getBlockPos(), id, device.getBlockState().getBlock().getDescriptionId()));
          }
        }
      }
    }
    // Sorting before the limit keeps the 128 nearest devices, not an arbitrary 128.
    return found.stream().sorted(java.util.Comparator.comparingDouble(node -> node.pos().distSqr(worldPosition)))
        .limit(128)
        .toList();
  }

  public void open(ServerPlayer player) {
    // Scanned once so the server menu and the client buffer hold the same list.
    var nodes = scan();
    player.openMenu(
        new SimpleMenuProvider((id, inventory, ignored) -> new FactoryPanelMenu(id, inventory, this, nodes), getDisplayName()),
        buffer -> {
          buffer.writeBlockPos(worldPosition);
          // The count is written before the nodes, so the reader must take a varint and then call
          // Node.read that many times.
          buffer.writeVarInt(nodes.size());
          for (var node : nodes) node.write(buffer);
        });
  }

  @Override public Component getDisplayName() { return Component.translatable("block.lectoriatechnology.factory_panel"); }
  @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player ignored) {
    // The menu built here gets its own fresh scan, not the list that open writes to the buffer.
    return new FactoryPanelMenu(id, inv, this, scan());
  }
}
