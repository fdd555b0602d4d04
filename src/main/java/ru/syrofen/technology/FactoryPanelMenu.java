/*
 * Server-side menu for a factory panel that shows live energy readings for a fixed list of linked
 * devices and lets the player select one and toggle it. The network constructor builds a client
 * copy with no block entity, reading the position and node list from the buffer; the server
 * constructor is given the panel entity and its nodes. On the server, each node's four readings
 * are cached once per game second and sent through container data slots as 16-bit halves. The
 * client rebuilds each full int with value().
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class FactoryPanelMenu extends AbstractContainerMenu {
  public final List<FactoryPanelEntity.Node> nodes;
  public final BlockPos pos;
  private final FactoryPanelEntity entity;
  private final ContainerData data;
  private int selected = -1;
  private long snapshotSecond = Long.MIN_VALUE;
  private final int[] snapshot;

  /**
   * Reads a var-int count and then that many nodes; a count below 0 or above 128 is rejected so a
   * bad packet cannot force a huge allocation.
   */
  private static List<FactoryPanelEntity.Node> read(net.minecraft.network.FriendlyByteBuf buffer) {
    int count = buffer.readVarInt();
    if (count < 0 || count > 128) throw new IllegalArgumentException("nodes");
    var result = new ArrayList<FactoryPanelEntity.Node>();
    for (int i = 0; i < count; i++) result.add(FactoryPanelEntity.Node.read(buffer));
    return List.copyOf(result);
  }

  /**
   * Client-side constructor: the position must be read before the node list, since that is the
   * buffer's order, and the null entity puts the menu in client mode.
   */
  public FactoryPanelMenu(int id, Inventory inventory, net.minecraft.network.FriendlyByteBuf buffer) {
    this(id, inventory, buffer.readBlockPos(), null, read(buffer));
  }

  public FactoryPanelMenu(int id, Inventory inventory, FactoryPanelEntity entity, List<FactoryPanelEntity.Node> nodes) {
    this(id, inventory, entity.getBlockPos(), entity, nodes);
  }

  private FactoryPanelMenu(int id, Inventory inventory, BlockPos pos, FactoryPanelEntity entity, List<FactoryPanelEntity.Node> nodes) {
    super(SyrofenTechnology.FACTORY_PANEL_MENU.get(), id);
    this.pos = pos;
    this.entity = entity;
    this.nodes = List.copyOf(nodes);
    // Four ints per node: stored energy, capacity, status and enabled flag.
    this.snapshot = new int[this.nodes.size() * 4];
    // Each int takes two data slots, low half at the even index and high half at the odd one. The
    // client gets plain slots to receive into, and the server gets a read-only view that refreshes
    // the snapshot on each read.
    this.data = entity == null ? new net.minecraft.world.inventory.SimpleContainerData(snapshot.length * 2) : new ContainerData() {
      @Override public int getCount() { return snapshot.length * 2; }
      @Override public int get(int index) {
        refresh();
        int value = snapshot[index / 2];
        return index % 2 == 0 ? value & 0xffff : value >>> 16;
      }
      @Override public void set(int index, int value) {}
    };
    addDataSlots(data);
  }

  /**
   * Returns null unless the node's chunk is loaded, it is within 32 blocks of the panel (squared
   * distance at most 1024), and the block entity there is a live EnergyDevice whose block registry
   * id still matches the one stored in the node.
   */
  private BlockEntity device(int index) {
    if (entity == null || index < 0 || index >= nodes.size()) return null;
    var node = nodes.get(index);
    var world = entity.getLevel();
    if (!world.hasChunkAt(node.pos()) || node.pos().distSqr(pos) > 32 * 32) return null;
    var found = world.getBlockEntity(node.pos());
    return found instanceof EnergyDevice
        && !found.isRemoved()
        && ForgeRegistries.BLOCKS.getKey(found.getBlockState().getBlock()).toString().equals(node.block())
        ? found
        : null;
  }

  /**
   * Game time divided by 20 gives whole seconds, so device lookups run at most once per second
   * however often slots are read. The MIN_VALUE start makes the first read always refresh.
   */
  private void refresh() {
    long second = entity.getLevel().getGameTime() / 20L;
    if (snapshotSecond == second) return;
    snapshotSecond = second;
    for (int i = 0; i < nodes.size(); i++) {
      var device = device(i);
      int offset = i * 4;
      // Missing devices report -1 energy, 0 capacity, status -2 and disabled, so the client can
      // tell them apart from an empty device.
      snapshot[offset] = device == null ? -1 : ((EnergyDevice) device).storedEnergy();
      snapshot[offset + 1] = device == null ? 0 : ((EnergyDevice) device).storedEnergy() + ((EnergyDevice) device).energyRoom();
      snapshot[offset + 2] = device == null ? -2 : DeviceControls.status(device);
      snapshot[offset + 3] = device == null ? 0 : DeviceControls.enabled(device);
    }
  }

  /**
   * Rebuilds a 32-bit value from two slots. For example, node 2, field 1 reads slots 18 and 19,
   * and -1 split as 0xffff and 0xffff comes back as -1.
   */
  public int value(int index, int field) {
    int offset = (index * 4 + field) * 2;
    return (data.get(offset) & 0xffff) | ((data.get(offset + 1) & 0xffff) << 16);
  }

  @Override public boolean stillValid(Player player) {
    // The client copy is always valid; the server copy requires the panel to still be at its
    // position and the player within 8 blocks of its centre.
    return entity == null
        || (!entity.isRemoved()
            && entity.getLevel().getBlockEntity(pos) == entity
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64);
  }

  @Override public boolean clickMenuButton(Player player, int id) {
    if (!stillValid(player) || !(player instanceof ServerPlayer server) || entity == null) return false;
    // Button 0 calls the panel's open; buttons 100 and up select a node by offset; button 1
    // toggles the selected node.
    if (id == 0) { entity.open(server); return true; }
    if (id >= 100 && id < 100 + nodes.size()) { selected = id - 100; return true; }
    if (id == 1) {
      // With nothing selected, selected is -1, so device() returns null and the click fails.
      var device = device(selected);
      if (device == null || !DeviceControls.toggle(device)) return false;
      // Clearing the cache forces the next broadcast to re-read the toggled device instead of
      // waiting for the next second.
      snapshotSecond = Long.MIN_VALUE;
      broadcastChanges();
      return true;
    }
    return false;
  }

  /**
   * The menu has no item slots, so shift-clicking moves nothing.
   */
  @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
