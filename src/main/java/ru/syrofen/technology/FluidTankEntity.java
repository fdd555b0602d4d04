/*
 * Tank that holds up to CAPACITY units of a single fluid and has an output-mode flag. acceptFluid,
 * fillBucket and extractFluid change the contents and then call setChanged, which also copies the
 * fluid and fill level into block-state properties that clients can see. Each server tick syncs
 * the display again and, in output mode, runs PipeNetwork from this tank's position. The state is
 * saved to NBT and also copied into the item's block-entity data component.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidTankEntity extends BlockEntity implements FluidEndpoint {
  public static final int CAPACITY = 16_000; // 16 buckets
  private FluidKind fluid = FluidKind.EMPTY;
  private int amount;
  private boolean output;

  public FluidTankEntity(BlockPos pos, BlockState state) {
    super(SyrofenTechnology.TANK_ENTITY.get(), pos, state);
  }

  @Override public FluidKind fluid() { return fluid; }
  @Override public int fluidAmount() { return amount; }
  @Override public boolean outputsFluid() { return output; }

  public void syncDisplay() {
    if (!(level instanceof net.minecraft.server.level.ServerLevel)
        || !(getBlockState().getBlock() instanceof FluidTankBlock)) {
      return;
    }
    var state = getBlockState()
        .setValue(FluidTankBlock.FLUID, fluid)
        .setValue(FluidTankBlock.FILL, (amount + CAPACITY / 4 - 1) / (CAPACITY / 4));
    // The block is updated only when the state actually changes, so an unchanged tank sends no
    // update to clients on each tick.
    if (state != getBlockState()) level.setBlock(worldPosition, state, Block.UPDATE_CLIENTS);
  }

  /**
   * Every change to the contents or to the mode passes through here, so the block state always
   * stays current.
   */
  @Override public void setChanged() {
    super.setChanged();
    syncDisplay();
  }

  public void toggleOutput() {
    output = !output;
    setChanged();
  }

  @Override public int acceptFluid(FluidKind incoming, int maximum, boolean simulate) {
    // Refuses in output mode, for EMPTY, and for a different fluid while the tank is not empty. A
    // simulated call reports the amount but changes nothing.
    if (output || incoming == FluidKind.EMPTY || amount > 0 && fluid != incoming) return 0;
    int accepted = Math.clamp(maximum, 0, CAPACITY - amount);
    if (!simulate && accepted > 0) {
      fluid = incoming;
      amount += accepted;
      setChanged();
    }
    return accepted;
  }

  public int fillBucket(FluidKind incoming) {
    // Requires room for the full 1000 units (amount at most 15000), so a bucket is never partly
    // poured.
    if (incoming == FluidKind.EMPTY || amount > CAPACITY - 1_000
        || amount > 0 && fluid != incoming) {
      return 0;
    }
    // Output mode is switched off for a moment so that acceptFluid does not refuse, then the
    // previous value is put back.
    boolean previous = output;
    output = false;
    int added = acceptFluid(incoming, 1_000, false);
    output = previous;
    return added;
  }

  @Override public int extractFluid(int maximum) {
    int taken = Math.clamp(maximum, 0, amount);
    amount -= taken;
    // Draining to zero clears the kind, so a different fluid can be accepted afterwards.
    if (amount == 0) fluid = FluidKind.EMPTY;
    if (taken > 0) setChanged();
    return taken;
  }

  public static void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, FluidTankEntity tank) {
    tank.syncDisplay();
    if (tank.output) PipeNetwork.tick(level, pos);
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putString("Fluid", fluid.getSerializedName());
    tag.putInt("Amount", amount);
    tag.putBoolean("OutputMode", output);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    fluid = FluidKind.read(tag.getString("Fluid"));
    // An unknown fluid forces the amount to 0, and any saved amount is clamped to between 0 and
    // CAPACITY.
    amount = fluid == FluidKind.EMPTY ? 0 : Math.clamp(tag.getInt("Amount"), 0, CAPACITY);
    output = tag.getBoolean("OutputMode");
    if (amount == 0) fluid = FluidKind.EMPTY;
  }

  @Override
  protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    var tag = new CompoundTag();
    // The id ties the stored data to the tank's block-entity type when the item is placed.
    tag.putString("id", "lectoriatechnology:fluid_tank");
    tag.putString("Fluid", fluid.getSerializedName());
    tag.putInt("Amount", amount);
    tag.putBoolean("OutputMode", output);
    components.set(DataComponents.BLOCK_ENTITY_DATA, net.minecraft.world.item.component.CustomData.of(tag));
  }
}
