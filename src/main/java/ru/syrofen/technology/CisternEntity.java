/*
 * Holds one fluid kind in a tank built from 45 cistern blocks, taking fluid from pipes or buckets
 * and, in output mode, running PipeNetwork.tick from its position on server ticks. toggleOutput,
 * acceptFluid and extractFluid call setChanged, which copies the fluid kind and a fill level in
 * eighths onto the block state. The server tick checks the structure every 20 ticks and calls
 * CisternBlock.dismantle when it reports broken. State is saved to tags, copied onto an item by
 * portable, and synced to the open menu through a six-slot data view.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CisternEntity extends BlockEntity implements FluidEndpoint, MenuProvider {
    public static final int CAPACITY = 160_000;
    private FluidKind fluid = FluidKind.EMPTY;
    private int amount;
    private boolean output;

    public CisternEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.CISTERN_ENTITY.get(), pos, state);
    }

    @Override public FluidKind fluid() { return fluid; }
    @Override public boolean fluidPort(Direction side) { return side == getBlockState().getValue(CisternBlock.FACING); }
    @Override public int fluidAmount() { return amount; }
    /**
     * An unloaded (-1) or broken (0) tank never reports output, even with the mode switched on.
     */
    @Override public boolean outputsFluid() { return output && complete() == 1; }

    // -1: not loaded, 0: broken or unsupported, 1: complete and supported
    public int complete() {
        if (level == null) return -1;
        Direction facing = getBlockState().getValue(CisternBlock.FACING);
        // Parts are scanned in order, so the first failing position decides the result: an
        // unloaded chunk gives -1, while a wrong block, part index or facing gives 0.
        for (int i = 0; i < 45; i++) {
            BlockPos p = CisternBlock.position(worldPosition, facing, i);
            if (!level.hasChunkAt(p)) return -1;
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof CisternBlock) || s.getValue(CisternBlock.PART) != i ||
                    s.getValue(CisternBlock.FACING) != facing) return 0;
        }
        return CisternBlock.supported(level, worldPosition, facing) ? 1 : 0;
    }

    public void toggleOutput() {
        output = !output;
        setChanged();
    }

    @Override public int acceptFluid(FluidKind kind, int offered, boolean simulate) {
        // An empty tank takes any non-empty kind; a non-empty one takes only its current kind, and
        // nothing is taken in output mode.
        if (output || complete() != 1 || kind == FluidKind.EMPTY || amount > 0 && fluid != kind) return 0;
        // With 159,500 stored, an offer of 1000 yields 500; a negative offer yields 0.
        int accepted = Math.clamp(offered, 0, CAPACITY - amount);
        if (!simulate && accepted > 0) {
            fluid = kind;
            amount += accepted;
            setChanged();
        }
        return accepted;
    }

    public int fillBucket(FluidKind kind) {
        boolean wasOutput = output;
        // Output mode is cleared for the call so acceptFluid does not refuse, then restored; the
        // simulate pass makes the bucket all-or-nothing, so 159,500 stored returns 0 and adds
        // nothing.
        output = false;
        int accepted = acceptFluid(kind, 1000, true);
        if (accepted == 1000) acceptFluid(kind, 1000, false);
        output = wasOutput;
        return accepted == 1000 ? 1000 : 0;
    }

    @Override public int extractFluid(int wanted) {
        // No mode or structure check applies here, and emptying the tank resets the kind so any
        // fluid can enter next.
        int result = Math.clamp(wanted, 0, amount);
        amount -= result;
        if (amount == 0) fluid = FluidKind.EMPTY;
        if (result > 0) setChanged();
        return result;
    }

    @Override public void setChanged() {
        super.setChanged();
        if (level instanceof ServerLevel && getBlockState().getBlock() instanceof CisternBlock) {
            BlockState next = getBlockState()
                    .setValue(CisternBlock.FLUID, fluid)
                    .setValue(CisternBlock.FILL, (int) Math.ceil(amount * 8.0 / CAPACITY));
            // Block states are shared instances, so an unchanged fluid and fill return the same
            // object and skip the update.
            if (next != getBlockState()) level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
        }
    }

    public boolean valid(Player player) {
        // 64 is eight blocks, squared, measured from the block centre.
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this &&
                player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) <= 64;
    }

    public ItemStack portable() {
        ItemStack stack = new ItemStack(SyrofenTechnology.CISTERN_ITEM.get());
        CompoundTag tag = saveWithoutMetadata(level.registryAccess());
        // BLOCK_ENTITY_DATA needs an id tag naming the block entity type before it can be applied
        // on placement.
        tag.putString("id", "lectoriatechnology:horizontal_cistern");
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return stack;
    }

    public static void tick(ServerLevel level, BlockPos pos, CisternEntity tank) {
        // Adding the position offsets each tank's check to a different tick; an unloaded result of
        // -1 never triggers dismantling.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20) == 0 && tank.complete() == 0) {
            CisternBlock.dismantle(level, pos, tank.getBlockState(), true);
            return;
        }
        if (tank.outputsFluid()) PipeNetwork.tick(level, pos);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Fluid", fluid.getSerializedName());
        tag.putInt("Amount", amount);
        tag.putBoolean("Output", output);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        fluid = FluidKind.read(tag.getString("Fluid"));
        // Clamping and the empty-kind rule keep amount within 0 to CAPACITY and zero exactly when
        // the kind is EMPTY.
        amount = fluid == FluidKind.EMPTY ? 0 : Math.clamp(tag.getInt("Amount"), 0, CAPACITY);
        output = tag.getBoolean("Output");
        if (amount == 0) fluid = FluidKind.EMPTY;
    }

    @Override public Component getDisplayName() {
        return Component.translatable("block.lectoriatechnology.horizontal_cistern");
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CisternMenu(id, inventory, this);
    }

    public final ContainerData data = new ContainerData() {
        @Override public int getCount() { return 6; }
        // Each value is synced as two 16-bit halves: even index low, odd index high
        @Override public int get(int index) {
            // Slots 0 and 1 carry the amount, 2 and 3 the fluid ordinal, 4 and 5 the mode flag; an
            // amount of 100,000 is sent as 34,464 in slot 0 and 1 in slot 1.
            int value = switch (index / 2) {
                case 0 -> amount;
                case 1 -> fluid.ordinal();
                default -> output ? 1 : 0;
            };
            return index % 2 == 0 ? value & 0xFFFF : value >>> 16;
        }
        @Override public void set(int index, int value) {}
    };
}
