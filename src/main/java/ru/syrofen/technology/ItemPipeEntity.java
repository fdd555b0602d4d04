/*
 * Stores the settings of one item pipe, saves them, and syncs them to clients. Each of the six
 * sides has a closed bit and a mode (both ways, enter only, leave only), which enter and leave
 * turn into the checks the routing code uses. A nine-slot item filter with whitelist or blacklist
 * mode and a priority in -100..100 complete the settings. Every setter ends in changed, which
 * saves, reshapes the block, notifies neighbours and resends the data to clients; on the client,
 * loadAdditional repeats the reshape when that data arrives.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemPipeEntity extends BlockEntity implements MenuProvider {
    /**
     * Bit i set means the side with ordinal i is closed; only the low six bits are used.
     */
    private int closed;
    /**
     * Per side, 0 lets items pass both ways, 1 lets them only enter and 2 lets them only leave;
     * the value is kept while the side is closed, so toggle can reopen it in its old mode.
     */
    private final int[] directions = new int[6];
    private final NonNullList<ItemStack> filters = NonNullList.withSize(9, ItemStack.EMPTY);
    private int priority;
    private boolean blacklist;
    /**
     * flowTick is the game tick of the last recordFlow call, and flow is the amount recorded
     * during that single tick only.
     */
    private long flowTick = -1;
    private int flow;

    public ItemPipeEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.ITEM_PIPE_ENTITY.get(), pos, state);
    }

    public boolean open(Direction side) {
        return (closed & 1 << side.ordinal()) == 0;
    }

    /**
     * Encodes the side for the menu as 0 closed, 1 both ways, 2 enter only and 3 leave only.
     */
    public int direction(Direction side) {
        return !open(side) ? 0 : directions[side.ordinal()] + 1;
    }

    public boolean enter(Direction side) {
        return open(side) && directions[side.ordinal()] != 2;
    }

    public boolean leave(Direction side) {
        return open(side) && directions[side.ordinal()] != 1;
    }

    /**
     * Steps through the direction codes closed, both, enter, leave and back to closed. For
     * example, an enter-only side (code 2) becomes code 3, which is stored as mode 2; wrapping to
     * 0 sets the closed bit and resets the mode to 0.
     */
    public void cycleDirection(Direction side) {
        int next = (direction(side) + 1) % 4;
        closed = next == 0 ? closed | 1 << side.ordinal() : closed & ~(1 << side.ordinal());
        directions[side.ordinal()] = Math.max(0, next - 1);
        changed();
    }

    public int priority() {
        return priority;
    }

    public void priority(int delta) {
        // The same -100..100 range is applied again on load.
        priority = Math.clamp(priority + delta, -100, 100);
        changed();
    }

    public boolean blacklist() {
        return blacklist;
    }

    public void toggleFilter() {
        blacklist = !blacklist;
        changed();
    }

    public ItemStack filter(int slot) {
        return filters.get(slot);
    }

    public void filter(int slot, ItemStack stack) {
        // Stores a one-item copy, or a zero-count copy for empty, so the filter never holds the
        // caller's stack itself.
        filters.set(slot, stack.copyWithCount(stack.isEmpty() ? 0 : 1));
        changed();
    }

    /**
     * With no filter items, everything passes in either mode. Otherwise a whitelist passes only
     * listed items and a blacklist passes only unlisted ones, compared by item alone with
     * components ignored.
     */
    public boolean matches(ItemStack stack) {
        boolean any = false;
        boolean match = false;
        for (ItemStack filter : filters) {
            if (!filter.isEmpty()) {
                any = true;
                if (filter.is(stack.getItem())) {
                    match = true;
                }
            }
        }
        return any && !blacklist ? match : !any || !match;
    }

    /**
     * Shared by every setter: marks the entity dirty, reshapes the block through
     * ItemPipeBlock.refresh, notifies neighbours and resends the block entity to clients.
     */
    private void changed() {
        setChanged();
        if (level != null) {
            ItemPipeBlock.refresh(level, worldPosition);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.lectoriatechnology.pipe_settings");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ItemPipeMenu(id, inv, this);
    }

    /**
     * Flips only the closed bit and keeps the stored mode, and it notifies clients with
     * UPDATE_CLIENTS rather than UPDATE_ALL.
     */
    public void toggle(Direction side) {
        closed ^= 1 << side.ordinal();
        setChanged();
        if (level != null) {
            ItemPipeBlock.refresh(level, worldPosition);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Sums the amounts reported within one tick and starts over when a new tick is reported.
     */
    public void recordFlow(long tick, int amount) {
        if (flowTick != tick) {
            flowTick = tick;
            flow = 0;
        }
        flow += amount;
    }

    /**
     * Scales the last recorded tick's amount to a per-second figure (20 ticks). For example, 3
     * items recorded at tick 100 read as 60 up to tick 120, then as 0.
     */
    public int recentFlow(long tick) {
        return tick - flowTick <= 20 ? flow * 20 : 0;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Runs on the server only and schedules a block tick for one tick after loading.
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Closed", closed);
        tag.putIntArray("Directions", directions);
        tag.putInt("Priority", priority);
        tag.putBoolean("Blacklist", blacklist);
        CompoundTag filterTag = new CompoundTag();
        ContainerHelper.saveAllItems(filterTag, filters, registries);
        tag.put("Filters", filterTag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Masks the bits to six sides and clamps the priority, so a malformed tag cannot produce
        // out-of-range settings.
        closed = tag.getInt("Closed") & 63;
        priority = Math.clamp(tag.getInt("Priority"), -100, 100);
        blacklist = tag.getBoolean("Blacklist");
        int[] savedDirections = tag.getIntArray("Directions");
        for (int i = 0; i < 6; i++) {
            // A directions array of any other length is discarded, and every side is reset to both
            // ways.
            directions[i] = savedDirections.length == 6 ? Math.clamp(savedDirections[i], 0, 2) : 0;
        }
        // Clears first so that slots missing from the tag end up empty; counts are forced back to
        // one afterwards.
        filters.clear();
        ContainerHelper.loadAllItems(tag.getCompound("Filters"), filters, registries);
        for (ItemStack stack : filters) {
            if (!stack.isEmpty()) {
                stack.setCount(1);
            }
        }
        // Client copies arrive through getUpdateTag and getUpdatePacket and land here, so the
        // client redoes the shape refresh itself.
        if (level != null && level.isClientSide) {
            ItemPipeBlock.refresh(level, worldPosition);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, filters included, so the client screen sees every setting.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
