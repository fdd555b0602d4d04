/*
 * Runs a production machine that keeps eight item slots, an energy buffer and a work-progress
 * counter. The static tick, called on the server, rechecks the energy network link, finds the
 * recipe for the item in slot 4 and picks a status code. When nothing blocks it, it spends energy
 * and advances progress; at the recipe's duration it consumes the inputs, adds output and waste,
 * and damages the tool. The menu reads state through `data`, automation uses the face-slot rules,
 * and the GeckoLib controller loops its animation while the block state's ACTIVE flag is set.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ProductionEntity extends BlockEntity implements EnergyDevice, ManagedDevice,
        WorldlyContainer, MenuProvider, GeoBlockEntity {
    /**
     * Upper bound of the energy buffer; receivePower and loadAdditional both keep energy within
     * 0..CAPACITY.
     */
    public static final int CAPACITY = 128000;
    /**
     * Slot layout as used by tick: 0-3 recipe inputs in order, 4 recipe selector, 5 tool, 6
     * output, 7 waste.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(8, ItemStack.EMPTY);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int energy;
    private int progress;
    /**
     * Status codes set by tick: 0 working, 1 disabled or not allowed, 2 no recipe, 3 tool missing
     * or worn out, 4 inputs short, 5 output slots full, 6 not enough energy, 7 structure
     * incomplete, 8 network fault.
     */
    private int status;
    /**
     * Set by the energy network through setNetworkFault; while nonzero, tick rechecks the network
     * every tick and blocks work with status 8.
     */
    private int fault;
    private boolean enabled = true;
    private CompoundTag managementConfig = new CompoundTag();
    /**
     * Blueprint of the recipe last worked on; tick clears progress whenever the current recipe's
     * blueprint differs.
     */
    private String job = "";

    @Override
    public CompoundTag managementConfig() {
        return this.managementConfig;
    }

    /**
     * Exposes nine values as 18 ints because each is split into 16-bit halves. For example, energy
     * 100000 gives 34464 at index 0 and 1 at index 1, which rebuild as 1*65536+34464.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            var recipe = recipe();
            // Both halves of one value share index/2, so indices 14 and 15 both resolve to kind().
            int value = switch (index / 2) {
                case 0 -> energy;
                case 1 -> progress;
                case 2 -> recipe == null ? 0 : DeviceControls.duration(ProductionEntity.this, recipe.ticks());
                case 3 -> status;
                case 4 -> inputTier().ordinal();
                case 5 -> enabled ? 1 : 0;
                case 6 -> fault;
                case 7 -> kind();
                case 8 -> DeviceControls.upgrade(ProductionEntity.this);
                default -> 0;
            };
            // each value is sent as two 16-bit halves: low half at even index, high half at odd index
            return index % 2 == 0 ? value & 65535 : value >>> 16;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 18;
        }
    };

    public ProductionEntity(BlockPos position, BlockState state) {
        super(SyrofenTechnology.PRODUCTION_ENTITY.get(), position, state);
    }

    /**
     * Both chip and kind read fields from the block, so the block state must belong to a
     * ProductionBlock or the cast throws.
     */
    public boolean chip() {
        return ((ProductionBlock) getBlockState().getBlock()).chip;
    }

    public int kind() {
        return ((ProductionBlock) getBlockState().getBlock()).kind;
    }

    /**
     * Kind 2 wins over the chip flag; the name also forms the translation key in getDisplayName.
     */
    public String asset() {
        return kind() == 2 ? "assembly_machine" : chip() ? "chip_fabricator" : "cnc_machine";
    }

    public Direction front() {
        return getBlockState().getValue(ProductionBlock.FACING);
    }

    /**
     * Looked up again on every call, so any change to slot 4 takes effect at once; null when no
     * recipe matches.
     */
    public ProductionRecipes.Recipe recipe() {
        return ProductionRecipes.find(kind(), items.get(4));
    }

    @Override
    public boolean energyEnabled() {
        return true;
    }

    @Override
    public EnergyTier inputTier() {
        var recipe = recipe();
        return recipe == null ? EnergyTier.MV : recipe.tier();
    }

    @Override
    public EnergyTier outputTier() {
        return inputTier();
    }

    @Override
    public boolean acceptsPowerFrom(Direction side) {
        return side == front();
    }

    @Override
    public boolean sendsPowerTo(Direction side) {
        return false;
    }

    @Override
    public int storedEnergy() {
        return energy;
    }

    @Override
    public int energyRoom() {
        return CAPACITY - energy;
    }

    @Override
    public int powerReceiveLimit() {
        // Accepts up to twice the tier's per-tick rate in one transfer.
        return inputTier().euPerTick * 2;
    }

    @Override
    public int powerBudget() {
        return 0;
    }

    @Override
    public int offeredPower() {
        return 0;
    }

    @Override
    public void receivePower(int amount) {
        // Clamping ignores negative amounts and caps the buffer: with energy 127900 an offer of
        // 500 adds only 100.
        energy += Math.clamp(amount, 0, energyRoom());
        setChanged();
    }

    @Override
    public void spendPower(int amount) {
        // Never drops energy below zero, and negative amounts are ignored.
        energy -= Math.clamp(amount, 0, energy);
        setChanged();
    }

    @Override
    public void setNetworkFault(int code) {
        fault = code;
    }

    public void resetJob() {
        progress = 0;
        job = "";
        setChanged();
    }

    public void toggle() {
        enabled = !enabled;
        setChanged();
    }

    /**
     * `&&` binds tighter than `||`, so the stack-size test applies only when both stacks are
     * filled. Example: 60 of the same item with a max of 64 fits 4 more but not 5.
     */
    private boolean fits(int slot, ItemStack output) {
        var old = items.get(slot);
        return output.isEmpty() || old.isEmpty() || ItemStack.isSameItemSameComponents(old, output)
                && old.getCount() + output.getCount() <= old.getMaxStackSize();
    }

    private ItemStack waste(ProductionRecipes.Recipe recipe) {
        // For chip machines, a tool that breaks on this use (damage 9 of max 10) replaces the
        // recipe waste with a spent cassette.
        if (chip() && items.get(5).getDamageValue() + 1 >= items.get(5).getMaxDamage()) {
            return new ItemStack(ProductionRecipes.item("spent_cassette"));
        }
        return recipe.waste().isEmpty() ? ItemStack.EMPTY : new ItemStack(ProductionRecipes.item(recipe.waste()));
    }

    public static void tick(ServerLevel level, BlockPos position, BlockState state, ProductionEntity entity) {
        // Rechecks every 20 game ticks, or every tick while a fault is set, so a fault can clear
        // quickly.
        if (level.getGameTime() % 20L == 0L || entity.fault != 0)
            EnergyNetwork.recheckConsumer(level, entity);
        var recipe = entity.recipe();
        var blueprint = recipe == null ? "" : recipe.blueprint();
        // A blueprint change, including losing the recipe (empty string), restarts progress from
        // zero.
        if (!blueprint.equals(entity.job)) {
            entity.job = blueprint;
            entity.progress = 0;
        }
        // Base per-tick cost is 128 for kind 2, 64 for chip machines and 32 otherwise, before
        // DeviceControls adjusts it.
        int cost = DeviceControls.cost(entity, entity.kind() == 2 ? 128 : entity.chip() ? 64 : 32);
        boolean working = false;
        // Checks run in priority order and the first one that fails sets the status, so for
        // example an incomplete structure hides every other problem.
        if (!ProductionBlock.complete(level, position, state)) {
            entity.status = 7;
        } else if (!entity.enabled || !DeviceControls.allowed(entity)) {
            entity.status = 1;
        } else if (recipe == null) {
            entity.status = 2;
        } else if (!ProductionRecipes.tool(entity.kind(), entity.items.get(5))
                || entity.items.get(5).getDamageValue() >= entity.items.get(5).getMaxDamage()) {
            entity.status = 3;
        } else {
            boolean ready = true;
            // Inputs are matched by position: slot i must hold recipe input i in at least
            // amounts[i].
            for (int index = 0; index < recipe.inputs().length; index++)
                ready &= entity.items.get(index).is(ProductionRecipes.item(recipe.inputs()[index]))
                        && entity.items.get(index).getCount() >= recipe.amounts()[index];
            var output = new ItemStack(ProductionRecipes.item(recipe.output()), recipe.count());
            // Waste is computed before the fit check so that a spent cassette from a breaking tool
            // must also fit in slot 7.
            var refuse = entity.waste(recipe);
            if (!ready) {
                entity.status = 4;
            } else if (!entity.fits(6, output) || !entity.fits(7, refuse)) {
                entity.status = 5;
            } else if (entity.fault != 0) {
                entity.status = 8;
            } else if (entity.energy < cost) {
                entity.status = 6;
            } else {
                entity.status = 0;
                working = true;
                // Energy is paid on every working tick, not only at completion; progress stays put
                // while any check stalls the machine.
                entity.spendPower(cost);
                // Pre-increment means a duration of 100 completes on the 100th working tick.
                if (++entity.progress >= DeviceControls.duration(entity, recipe.ticks())) {
                    for (int index = 0; index < recipe.inputs().length; index++)
                        entity.items.get(index).shrink(recipe.amounts()[index]);
                    // The earlier fits check ensures slots 6 and 7 have room, so grow cannot
                    // overfill them.
                    if (entity.items.get(6).isEmpty()) entity.items.set(6, output);
                    else entity.items.get(6).grow(output.getCount());
                    if (!refuse.isEmpty()) {
                        if (entity.items.get(7).isEmpty()) entity.items.set(7, refuse);
                        else entity.items.get(7).grow(refuse.getCount());
                    }
                    var tool = entity.items.get(5);
                    // Uses the same damage+1 >= max test as waste, so the tool is removed exactly
                    // when a spent cassette was produced.
                    if (tool.getDamageValue() + 1 >= tool.getMaxDamage()) entity.items.set(5, ItemStack.EMPTY);
                    else tool.setDamageValue(tool.getDamageValue() + 1);
                    entity.progress = 0;
                }
                entity.setChanged();
            }
        }
        // The block state is only written when ACTIVE changes, which avoids a block update every
        // tick; ACTIVE drives the animation.
        if (state.getValue(ProductionBlock.ACTIVE) != working)
            level.setBlock(position, state.setValue(ProductionBlock.ACTIVE, working), Block.UPDATE_ALL);
    }

    @Override
    public int getContainerSize() {
        return 8;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        var result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The selector and tool slots hold at most one item; other slots are capped at the stack's
        // maximum size.
        stack.setCount(Math.min(stack.getCount(), slot == 4 || slot == 5 ? 1 : stack.getMaxStackSize()));
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the block centre.
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5,
                worldPosition.getZ() + .5) <= 64.0;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Output and waste slots never accept items; the machine fills them itself.
        if (slot >= 6) return false;
        if (slot == 5) return ProductionRecipes.tool(kind(), stack);
        if (slot == 4) return ProductionRecipes.find(kind(), stack) != null;
        // Only kind 2 restricts inputs: each slot takes just its recipe's matching item, or
        // anything while no recipe is selected.
        if (kind() != 2) return true;
        var recipe = recipe();
        return recipe == null || slot < recipe.inputs().length
                && stack.is(ProductionRecipes.item(recipe.inputs()[slot]));
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes only slots 6 and 7; no face exposes the selector or tool slots.
        return side == Direction.DOWN ? new int[]{6, 7} : new int[]{0, 1, 2, 3, 6, 7};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Kind 2 also refuses automated input until a recipe is selected, unlike manual placement.
        return DeviceControls.automation(this) && slot < 4 && (kind() != 2 || recipe() != null) && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return DeviceControls.automation(this) && slot >= 6;
    }

    public void dropContents() {
        // The upgrade is dropped through DeviceControls before the container's own slots are
        // spilled.
        DeviceControls.dropUpgrade(this);
        Containers.dropContents(level, worldPosition, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.lectoriatechnology." + asset());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ProductionMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Status and fault are not written, because tick and the network recompute them.
        tag.put("Management", managementConfig.copy());
        ContainerHelper.saveAllItems(tag, items, lookup);
        tag.putInt("Energy", energy);
        tag.putInt("Progress", progress);
        tag.putString("Job", job);
        tag.putBoolean("Enabled", enabled);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        managementConfig = tag.getCompound("Management").copy();
        ContainerHelper.loadAllItems(tag, items, lookup);
        energy = Math.clamp(tag.getInt("Energy"), 0, CAPACITY);
        // Progress read from saved data is limited to 0..1199.
        progress = Math.clamp(tag.getInt("Progress"), 0, 1199);
        job = tag.getString("Job");
        // Missing key means enabled, so machines saved without this flag load switched on.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(3.0);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the work animation while ACTIVE is true and stops otherwise, with a 5-tick
        // transition.
        controllers.add(new AnimationController<>(this, "work", 5, state ->
                getBlockState().getValue(ProductionBlock.ACTIVE)
                        ? state.setAndContinue(RawAnimation.begin().thenLoop("animation.production.work"))
                        : PlayState.STOP));
    }
}
