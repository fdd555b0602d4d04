/*
 * One block entity runs every machine variant, including furnace, crusher, washer, centrifuge,
 * metallurgical furnace, fuel and geothermal generators, pump, extractor and two transformers,
 * choosing its behaviour from the block it sits in on each call. The static tick method does the
 * per-tick work: it checks the energy network, handles buckets, runs the kind's processing or
 * generation, and then refreshes the status code and the block's ACTIVE flag. Four item slots, an
 * energy buffer and a single-fluid tank are shared by all kinds, and each kind gives them its own
 * meaning. The menu reads state through the ContainerData view, the energy and pipe networks use
 * the device interfaces, and everything except the status and network fault is persisted to NBT.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeHooks;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Slots are 0 input, 1 output, 2 container (carbon, water bucket or returned empty buckets) and 3
 * byproduct. Because kind() is derived from the block state, one instance never stores its own
 * type.
 */
public final class MachineEntity extends BlockEntity implements EnergyDevice, ManagedDevice, Container, MenuProvider,
        FluidEndpoint, GeoBlockEntity {
    /**
     * Opaque settings owned by the management side; they are copied when saved and when loaded, so
     * the saved tag never aliases the live one.
     */
    private CompoundTag managementConfig = new CompoundTag();
    @Override public CompoundTag managementConfig() { return managementConfig; }
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Every machine registers this same controller, whatever its kind.
        controllers.add(new CrusherAnimationController(this));
    }
    private ItemStack input = ItemStack.EMPTY;
    private ItemStack output = ItemStack.EMPTY;
    /**
     * For the metallurgical furnace this holds the carbon the recipe consumes; for the washer it
     * holds a water bucket that tick swaps for an empty one; for the geothermal generator it
     * collects the empty buckets left after lava is poured in.
     */
    private ItemStack container = ItemStack.EMPTY;
    /**
     * Receives slag, washer byproducts or the centrifuge's stone dust.
     */
    private ItemStack byproduct = ItemStack.EMPTY;
    private int energy;
    /**
     * Remaining fuel ticks of a fuel generator; burnTotal keeps the starting value so the menu can
     * draw the fraction left.
     */
    private int burn;
    private int burnTotal;
    /**
     * Work ticks on the current item. The extractor reuses it as a countdown that sent() sets to
     * 8, and transformers store 1 or 0 for whether energy moved this tick.
     */
    private int progress;
    /**
     * Millibuckets, so a full bucket is 1000.
     */
    private int tankAmount;
    /**
     * Code shown in the menu, recomputed by updateStatus after each tick and on toggles and
     * faults.
     */
    private int status;
    /**
     * Last cost passed to canSend; it only feeds the extractor's status and menu value.
     */
    private int extractorCost;
    private int temperature = 20;
    private boolean stepDown;
    /**
     * Non-zero while the energy network reports a problem; it stops all work and becomes the
     * status code. It is not saved, so it resets to 0 on load.
     */
    private int networkFault;
    private FluidKind tankFluid = FluidKind.WATER;
    private boolean enabled = true;
    /**
     * Fixed ceiling used by the fuel generator's checks, separate from capacity(), which every
     * other kind uses.
     */
    public static final int CAPACITY = 16000;
    /**
     * The buffer is twice the kind's base capacity, so a kind declaring 8000 holds 16000.
     */
    public int capacity() { return kind().energyCapacity() * 2; }

    public MachineEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.MACHINE_ENTITY.get(), pos, state);
    }

    /**
     * Matches the block against each registered machine block and falls back to FURNACE for any
     * other block. Most methods call this repeatedly, so a new machine block needs its own check
     * here or it behaves as a furnace.
     */
    public MachineKind kind() {
        BlockState state = getBlockState();
        if (state.is(SyrofenTechnology.TRANSFORMER_MV.get())) return MachineKind.TRANSFORMER_MV;
        if (state.is(SyrofenTechnology.TRANSFORMER_HV.get())) return MachineKind.TRANSFORMER_HV;
        if (state.is(SyrofenTechnology.METALLURGICAL.get())) return MachineKind.METALLURGICAL;
        if (state.is(SyrofenTechnology.GEOTHERMAL.get())) return MachineKind.GEOTHERMAL;
        if (state.is(SyrofenTechnology.EXTRACTOR.get())) return MachineKind.EXTRACTOR;
        if (state.is(SyrofenTechnology.GENERATOR.get())) return MachineKind.GENERATOR;
        if (state.is(SyrofenTechnology.CRUSHER.get())) return MachineKind.CRUSHER;
        if (state.is(SyrofenTechnology.WASHER.get())) return MachineKind.WASHER;
        if (state.is(SyrofenTechnology.PUMP.get())) return MachineKind.PUMP;
        if (state.is(SyrofenTechnology.CENTRIFUGE.get())) return MachineKind.CENTRIFUGE;
        return MachineKind.FURNACE;
    }

    /**
     * True for both the fuel-burning and the geothermal generator.
     */
    private boolean generator() { return kind() == MachineKind.GENERATOR || kind() == MachineKind.GEOTHERMAL; }
    /**
     * The metallurgical furnace takes its length from the matching recipe; every other case uses
     * the kind's fixed duration.
     */
    private int duration() {
        Metallurgy.Recipe recipe = kind() == MachineKind.METALLURGICAL ? Metallurgy.recipe(input, container) : null;
        return recipe == null ? kind().duration : recipe.ticks();
    }
    /**
     * An empty result means the stack cannot be processed, which is also how canPlaceItem and
     * updateStatus reject inputs. Only the furnace fallthrough queries vanilla smelting recipes,
     * and it needs a non-null level.
     */
    private ItemStack processingResult(ItemStack stack) {
        if (kind() == MachineKind.METALLURGICAL) {
            Metallurgy.Recipe recipe = Metallurgy.recipe(stack, container);
            return recipe == null ? ItemStack.EMPTY : recipe.output();
        }
        if (kind() == MachineKind.CRUSHER) return SyrofenTechnology.crushingResult(stack);
        if (kind() == MachineKind.WASHER) return SyrofenTechnology.washingResult(stack);
        if (kind() == MachineKind.CENTRIFUGE) return SyrofenTechnology.centrifugeResult(stack);
        if (generator() || kind() == MachineKind.PUMP || kind() == MachineKind.EXTRACTOR || kind().transformer()) return ItemStack.EMPTY;
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level)
                .map(recipe -> recipe.value().assemble(new SingleRecipeInput(stack), level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    public boolean extractorEnabled() {
        // The extractor works only when switched on, allowed by its controls and free of any
        // network fault.
        return kind() == MachineKind.EXTRACTOR && enabled && DeviceControls.allowed(this) && networkFault == 0;
    }
    @Override public boolean conversionLoss() { return kind().transformer(); }
    public boolean energySource() { return generator() || kind().transformer(); }
    @Override public boolean energyEnabled() { return enabled; }
    /**
     * A transformer steps up by default, taking the low tier in and sending the high tier out;
     * stepDown swaps them. For example, TRANSFORMER_HV in step-down takes HV and sends MV.
     */
    @Override public EnergyTier inputTier() { return kind().transformer() ? stepDown ? highTier() : lowTier() : kind().tier(); }
    @Override public EnergyTier outputTier() { return kind().transformer() ? stepDown ? lowTier() : highTier() : kind().tier(); }
    private EnergyTier lowTier() { return kind() == MachineKind.TRANSFORMER_HV ? EnergyTier.MV : EnergyTier.LV; }
    private EnergyTier highTier() { return kind() == MachineKind.TRANSFORMER_HV ? EnergyTier.HV : EnergyTier.MV; }
    /**
     * Generators never take power. Transformers take it only on the face opposite their output,
     * while every other machine takes it from any side.
     */
    @Override public boolean acceptsPowerFrom(Direction face) {
        return !generator() && (!kind().transformer() || face == outputDirection().getOpposite());
    }
    @Override public boolean sendsPowerTo(Direction face) { return energySource() && (!kind().transformer() || face == outputDirection()); }
    @Override public int storedEnergy() { return energy; }
    /**
     * A transformer's intake is always capped by its high tier, whichever way it is switched;
     * other kinds use their input tier. The cap is twice the tier's euPerTick.
     */
    @Override public int powerReceiveLimit() { return (kind().transformer() ? highTier() : inputTier()).euPerTick * 2; }
    @Override public int energyRoom() { return capacity() - energy; }
    /**
     * No clamping happens here, so callers are expected to stay within energyRoom().
     */
    @Override public void receivePower(int amount) { energy += amount; setChanged(); }
    @Override public void spendPower(int amount) { energy -= amount; setChanged(); }
    /**
     * The status is refreshed at once, so the menu shows the fault without waiting for a tick.
     */
    @Override public void setNetworkFault(int fault) { networkFault = fault; updateStatus(); }
    /**
     * Per-tick output, capped by what is actually stored.
     */
    @Override public int powerBudget() {
        return Math.min(kind().transformer() ? outputTier().euPerTick * 2 : kind().power * 2, energy);
    }

    /**
     * Generators that still have fuel, lava or queued fuel count one tick of future output as
     * well. A fuel generator with 0 energy and coal in its input therefore offers min(power*2, 0 +
     * power*2) before it has produced anything.
     */
    @Override public int offeredPower() {
        if (!enabled) return 0;
        int future = generator() && (kind() == MachineKind.GEOTHERMAL ? tankAmount > 0 : burn > 0 || !input.isEmpty())
                ? kind().power * 2 : 0;
        return Math.min(kind().transformer() ? outputTier().euPerTick * 2 : kind().power * 2, energy + future);
    }

    public void switchTransformer() {
        if (!kind().transformer()) return;
        stepDown = !stepDown;
        // Clearing the fault lets the network re-evaluate the swapped tiers on the next check.
        networkFault = 0;
        setChanged();
    }

    public Direction outputDirection() { return getBlockState().getValue(MachineBlock.FACING); }
    /**
     * An empty input slot matches any stack; otherwise the item and components must match.
     */
    public boolean matchesFilter(ItemStack stack) {
        return input.isEmpty() || ItemStack.isSameItemSameComponents(input, stack);
    }
    /**
     * The extractor needs twice the cost in stored energy; the cost is remembered even when the
     * check fails.
     */
    public boolean canSend(int cost) {
        extractorCost = cost;
        return extractorEnabled() && energy >= cost * 2;
    }
    /**
     * Setting progress to 8 starts a cooldown that tick counts down, which keeps the block shown
     * as active.
     */
    public void sent(int cost) { energy -= cost * 2; progress = 8; setChanged(); }

    /**
     * An empty result never fits. Otherwise the output slot must be empty, or hold the same item
     * with room left: 62 + 2 fits within 64, but 63 + 2 does not.
     */
    private boolean outputFits(ItemStack result) {
        return !result.isEmpty() && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize());
    }
    private ItemStack secondaryResult() {
        if (kind() == MachineKind.WASHER) return SyrofenTechnology.washingByproduct(input);
        // The centrifuge adds 2 stone dust whenever its input has a recipe.
        if (kind() == MachineKind.CENTRIFUGE && !SyrofenTechnology.centrifugeResult(input).isEmpty())
            return new ItemStack(SyrofenTechnology.STONE_DUST.get(), 2);
        return ItemStack.EMPTY;
    }
    private boolean secondaryFits(ItemStack result) {
        // An empty byproduct always fits, which lets kinds without a second output pass this
        // check.
        return result.isEmpty() || byproduct.isEmpty() || ItemStack.isSameItemSameComponents(byproduct, result)
                && byproduct.getCount() + result.getCount() <= byproduct.getMaxStackSize();
    }
    private int requiredInput() {
        // The centrifuge uses 4 items per cycle; all other kinds use 1.
        return kind() == MachineKind.CENTRIFUGE ? 4 : 1;
    }

    private record Source(BlockPos pos, FluidKind fluid) {}
    // Scans straight down for a fluid source block the pump can take.
    private Source findFluidSource() {
        // The scan covers at most 16 blocks. It stops at an unloaded chunk or below the build
        // limit, passes through air and blocks that carry fluid, and gives up at the first solid
        // block without fluid.
        for (int distance = 1; distance <= 16; distance++) {
            BlockPos pos = worldPosition.below(distance);
            if (!level.hasChunkAt(pos) || pos.getY() < level.getMinBuildHeight()) return null;
            BlockState state = level.getBlockState(pos);
            FluidState fluid = state.getFluidState();
            FluidKind kind = fluid.is(FluidTags.WATER) ? FluidKind.WATER
                    : fluid.is(FluidTags.LAVA) ? FluidKind.LAVA : FluidKind.EMPTY;
            if (kind != FluidKind.EMPTY && fluid.isSource()) {
                // The tank holds one fluid, so while it is not empty a source of the other fluid
                // blocks the pump.
                if (tankAmount > 0 && tankFluid != kind) return null;
                // Only plain water or lava blocks, or waterloggable blocks, are taken, because
                // tick empties a source either by clearing the waterlogged flag or by replacing
                // the block with air.
                return state.is(Blocks.WATER) || state.is(Blocks.LAVA)
                        || state.hasProperty(BlockStateProperties.WATERLOGGED) ? new Source(pos, kind) : null;
            }
            if (!state.isAir() && fluid.isEmpty()) return null;
        }
        return null;
    }

    public void toggle() { enabled = !enabled; updateStatus(); setChanged(); }
    /**
     * Checks are made in priority order: disabled or blocked by controls gives 6, then any network
     * fault, then the checks for the kind. Within each kind, the first failing condition sets the
     * code.
     */
    private void updateStatus() {
        if (!enabled || !DeviceControls.allowed(this)) { status = 6; return; }
        if (networkFault != 0) { status = networkFault; return; }
        if (kind().transformer()) {
            status = energy == 0 ? 3 : progress > 0 ? 20 : 22;
            return;
        }
        if (kind() == MachineKind.METALLURGICAL) {
            Metallurgy.Recipe recipe = Metallurgy.recipe(input, container);
            // A metal input with a recipe is checked for counts (14), then for output and slag
            // room (4), then for energy (32 while heating, 64 once hot, else 3), then for heat
            // (13). The code is 0 only when a tick of work can run.
            status = !Metallurgy.metal(input) ? 1 : recipe == null ? 12
                    : input.getCount() < recipe.metalCount() || container.getCount() < recipe.carbonCount() ? 14
                    : !outputFits(recipe.output()) || !secondaryFits(new ItemStack(SyrofenTechnology.SLAG.get())) ? 4
                    : energy < (temperature < recipe.temperature() ? 32 : 64) ? 3
                    : temperature < recipe.temperature() ? 13 : 0;
            return;
        }
        if (kind() == MachineKind.EXTRACTOR) {
            // Compares against at least 5 EU doubled, even before any cost has been recorded.
            status = energy < Math.max(5, extractorCost) * 2 ? 3 : progress > 0 ? 0 : 10;
            return;
        }
        if (kind() == MachineKind.GEOTHERMAL) {
            // Reports 7 once there is less than 64 EU of room, the amount one generation tick
            // adds.
            status = energy > capacity() - 64 ? 7 : tankAmount == 0 ? 11 : 0;
            return;
        }
        if (generator()) {
            // The fuel generator compares against the fixed CAPACITY rather than capacity().
            status = energy >= CAPACITY ? 7 : burn <= 0 && input.isEmpty() ? 2 : 0;
            return;
        }
        if (kind() == MachineKind.PUMP) {
            // Reports 7 once less than one bucket of room is left, matching the tick's 1000 mB
            // headroom check.
            status = tankAmount > kind().tankCapacity - 1000 ? 7 : findFluidSource() == null ? 8
                    : energy < 8 ? 3 : 0;
            return;
        }
        ItemStack result = processingResult(input);
        // Item machines check recipe (1), then quantity (9), then output room (4), then washer
        // water (5), then energy (3).
        status = result.isEmpty() ? 1 : input.getCount() < requiredInput() ? 9
                : !outputFits(result) || !secondaryFits(secondaryResult()) ? 4
                : kind() == MachineKind.WASHER && tankAmount < 1000 ? 5
                : energy < kind().power * 2 ? 3 : 0;
    }

    // Values synced to the machine menu.
    public final ContainerData data = new ContainerData() {
        // Index 6 is the extractor's cost or, for other kinds, the tank amount. Index 9 is the
        // extractor's facing or, for other kinds, the tank fluid. Index 11 is the recipe
        // temperature only for the metallurgical furnace.
        @Override public int get(int index) { return switch (index) {
            case 0 -> energy;
            case 1 -> burn;
            case 2 -> progress;
            case 3 -> duration();
            case 4 -> kind().ordinal();
            case 5 -> status;
            case 6 -> kind() == MachineKind.EXTRACTOR ? extractorCost : tankAmount;
            case 7 -> enabled ? 1 : 0;
            case 8 -> burnTotal;
            case 9 -> kind() == MachineKind.EXTRACTOR ? outputDirection().get2DDataValue() : fluid().ordinal();
            case 10 -> temperature;
            case 11 -> { Metallurgy.Recipe recipe = Metallurgy.recipe(input, container);
                yield kind() == MachineKind.METALLURGICAL && recipe != null ? recipe.temperature() : 0; }
            case 12 -> inputTier().ordinal();
            case 13 -> outputTier().ordinal();
            case 14 -> stepDown ? 1 : 0;
            default -> 0;
        }; }
        // Writes are ignored; every value is derived from the entity's fields on read.
        @Override public void set(int index, int value) {}
        // Must equal the number of cases in get, which are 0 through 14.
        @Override public int getCount() { return 15; }
    };

    @Override public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu works on this entity directly as its container and data source.
        return new MachineMenu(id, inventory, this);
    }

    @Override public int getContainerSize() { return 4; }
    @Override public boolean isEmpty() { return input.isEmpty() && output.isEmpty() && container.isEmpty() && byproduct.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return switch (slot) { case 0 -> input;
            case 1 -> output; case 2 -> container; case 3 -> byproduct; default -> ItemStack.EMPTY; }; }

    /**
     * The count is capped to the stack's maximum in place on the given stack. Putting a different
     * item in the input resets progress; the carbon slot resets it only for the metallurgical
     * furnace, where it is part of the recipe.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        stack.setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
        switch (slot) {
            case 0 -> { if (!ItemStack.isSameItemSameComponents(input, stack)) progress = 0; input = stack; }
            case 1 -> output = stack;
            case 2 -> { if (kind() == MachineKind.METALLURGICAL && !ItemStack.isSameItemSameComponents(container, stack)) progress = 0; container = stack; }
            case 3 -> byproduct = stack;
            default -> throw new IllegalArgumentException("Invalid slot");
        }
        setChanged();
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        // split takes from the held stack itself, so the slot shrinks without a setItem call.
        ItemStack removed = getItem(slot).split(amount);
        // Progress restarts once the input, or the metallurgical carbon, has been emptied by this
        // removal.
        if (slot == 0 && input.isEmpty() || slot == 2 && kind() == MachineKind.METALLURGICAL && container.isEmpty()) progress = 0;
        setChanged();
        return removed;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        // Going through setItem with an empty stack also resets progress when slot 0 held
        // something.
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Assigning all four slots to the shared empty stack is fine, because empty stacks are never
     * grown.
     */
    @Override public void clearContent() { input = output = container = byproduct = ItemStack.EMPTY; progress = 0; setChanged(); }
    /**
     * 64 is eight blocks squared, measured from the block's centre.
     */
    @Override public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5) <= 64;
    }
    /**
     * Rules by kind: transformers and extractors accept nothing, and the metallurgical furnace
     * takes metal in slot 0 and carbon in slot 2. The geothermal generator takes lava buckets in
     * slot 0, and the washer also takes water buckets in slot 2. Other machines use only slot 0.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (kind().transformer()) return false;
        if (kind() == MachineKind.METALLURGICAL) return slot == 0 ? Metallurgy.metal(stack) : slot == 2 && Metallurgy.carbon(stack);
        if (kind() == MachineKind.EXTRACTOR) return false;
        if (kind() == MachineKind.GEOTHERMAL) return slot == 0 && stack.is(Items.LAVA_BUCKET);
        if (slot == 2) return kind() == MachineKind.WASHER && stack.is(Items.WATER_BUCKET);
        if (slot != 0) return false;
        // Fuel that leaves a crafting remainder is refused, since the generator just shrinks the
        // stack when it burns.
        if (generator()) return ForgeHooks.getBurnTime(stack, RecipeType.SMELTING) > 0 && !stack.hasCraftingRemainingItem();
        if (kind() == MachineKind.PUMP) return stack.is(Items.BUCKET);
        return !processingResult(stack).isEmpty();
    }

    /**
     * Progress, energy and burn are captured first so the ACTIVE flag can later compare them with
     * the values after this tick's work.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MachineEntity machine) {
        int previousProgress = machine.progress;
        int previousEnergy = machine.energy;
        int previousBurn = machine.burn;
        boolean geothermalGenerating = false;
        boolean metallurgyRunning = false;
        boolean transformerMoving = false;
        if (level instanceof ServerLevel server) {
            // Power sources are checked every tick; consumers only ask the network again while
            // they carry a fault.
            if (machine.energySource()) EnergyNetwork.check(server, machine);
            else if (machine.networkFault != 0) EnergyNetwork.recheckConsumer(server, machine);
        }
        MachineKind kind = machine.kind();
        // Bucket handling runs even when the machine is off. The washer pours a water bucket in
        // only when a full 1000 mB fits, then leaves an empty bucket in slot 2.
        if (kind == MachineKind.WASHER && machine.container.is(Items.WATER_BUCKET)
                && machine.tankAmount <= kind.tankCapacity - 1000) {
            machine.tankAmount += 1000;
            machine.tankFluid = FluidKind.WATER;
            machine.container = new ItemStack(Items.BUCKET);
        }
        // The pump fills one empty bucket from the input into an empty output slot with the stored
        // fluid.
        if (kind == MachineKind.PUMP && machine.input.is(Items.BUCKET) && machine.output.isEmpty()
                && machine.tankAmount >= 1000) {
            machine.output = new ItemStack(machine.tankFluid.bucket());
            machine.tankAmount -= 1000;
            machine.input.shrink(1);
        }
        // Lava goes in only if slot 2 can take the returned empty bucket, either empty or holding
        // buckets below a full stack.
        if (kind == MachineKind.GEOTHERMAL && machine.input.is(Items.LAVA_BUCKET)
                && machine.tankAmount <= kind.tankCapacity - 1000
                && (machine.container.isEmpty() || machine.container.is(Items.BUCKET)
                && machine.container.getCount() < machine.container.getMaxStackSize())) {
            machine.tankAmount += 1000;
            machine.tankFluid = FluidKind.LAVA;
            machine.input.shrink(1);
            if (machine.container.isEmpty()) machine.container = new ItemStack(Items.BUCKET);
            else machine.container.grow(1);
        }
        if (machine.enabled && DeviceControls.allowed(machine) && machine.networkFault == 0) {
            if (kind.transformer()) {
                int before = machine.energy;
                machine.distribute();
                // A transformer counts as moving only if distribute actually lowered its energy.
                transformerMoving = machine.energy < before;
                machine.progress = transformerMoving ? 1 : 0;
            } else if (kind == MachineKind.METALLURGICAL) {
                Metallurgy.Recipe recipe = Metallurgy.recipe(machine.input, machine.container);
                if (recipe == null) machine.progress = 0;
                else if (machine.input.getCount() >= recipe.metalCount()
                        && machine.container.getCount() >= recipe.carbonCount()
                        && machine.outputFits(recipe.output())
                        && machine.secondaryFits(new ItemStack(SyrofenTechnology.SLAG.get()))) {
                    // Heating costs 32 EU per tick and adds 2 degrees, capped at the recipe
                    // temperature. Reaching a recipe at 100 from 20 takes 40 ticks and 1280 EU.
                    if (machine.temperature < recipe.temperature() && machine.energy >= 32) {
                        machine.energy -= 32;
                        machine.temperature = Math.min(recipe.temperature(), machine.temperature + 2);
                        metallurgyRunning = true;
                    } else if (machine.temperature >= recipe.temperature() && machine.energy >= 64) {
                        machine.energy -= 64;
                        metallurgyRunning = true;
                        if (++machine.progress >= recipe.ticks()) {
                            machine.input.shrink(recipe.metalCount());
                            machine.container.shrink(recipe.carbonCount());
                            if (machine.output.isEmpty()) machine.output = recipe.output();
                            else machine.output.grow(1);
                            if (machine.byproduct.isEmpty()) machine.byproduct =
                                    new ItemStack(SyrofenTechnology.SLAG.get());
                            else machine.byproduct.grow(1);
                            machine.progress = 0;
                        }
                    }
                }
            } else if (kind == MachineKind.GEOTHERMAL) {
                // Each mB of lava gives 64 EU, but only while the buffer has room for all of it,
                // so energy never passes capacity().
                if (machine.tankAmount > 0 && machine.energy <= machine.capacity() - 64) {
                    machine.tankAmount--; machine.energy += 64; geothermalGenerating = true;
                }
                machine.distribute();
            } else if (machine.generator()) {
                // A new fuel item is lit only after the last has burnt out, and only with room, so
                // no burn time is wasted.
                if (machine.burn == 0 && machine.energy <= CAPACITY - 32 && !machine.input.isEmpty()) {
                    machine.burn = ForgeHooks.getBurnTime(machine.input, RecipeType.SMELTING);
                    machine.burnTotal = machine.burn; machine.input.shrink(1);
                }
                // Each burn tick adds 32 EU, and burning pauses while the buffer is nearly full.
                if (machine.burn > 0 && machine.energy <= CAPACITY - 32) {
                    machine.burn--; machine.energy += 32;
                }
                machine.distribute();
            } else if (kind == MachineKind.EXTRACTOR) {
                // Counts down the cooldown set by sent(). The pipe network runs only on game ticks
                // divisible by 8.
                if (machine.progress > 0) machine.progress--;
                if (level instanceof ServerLevel server && level.getGameTime() % 8 == 0)
                    ItemPipeNetwork.tick(server, pos);
            } else if (kind == MachineKind.PUMP) {
                // Each pump tick costs 8 EU. After kind.duration ticks the source is consumed,
                // either by clearing the waterlogged flag or by replacing the block with air, and
                // 1000 mB enters the tank.
                Source source = machine.findFluidSource();
                if (source == null) machine.progress = 0;
                else if (machine.energy >= 8 && machine.tankAmount <= kind.tankCapacity - 1000) {
                    machine.energy -= 8;
                    if (++machine.progress >= kind.duration) {
                        BlockState fluidBlock = level.getBlockState(source.pos());
                        if (fluidBlock.hasProperty(BlockStateProperties.WATERLOGGED))
                            level.setBlockAndUpdate(source.pos(),
                                    fluidBlock.setValue(BlockStateProperties.WATERLOGGED, false));
                        else level.setBlockAndUpdate(source.pos(), Blocks.AIR.defaultBlockState());
                        machine.tankAmount += 1000; machine.tankFluid = source.fluid(); machine.progress = 0;
                    }
                }
                // Pushing to pipes happens every enabled tick, even when no source was found.
                machine.distributeWater();
            } else {
                ItemStack result = machine.processingResult(machine.input);
                if (result.isEmpty()) machine.progress = 0;
                else if (machine.input.getCount() >= machine.requiredInput() && machine.outputFits(result)
                        && machine.secondaryFits(machine.secondaryResult()) && machine.energy >= kind.power * 2
                        && (kind != MachineKind.WASHER || machine.tankAmount >= 1000)) {
                    machine.energy -= kind.power * 2;
                    if (++machine.progress >= kind.duration) {
                        // The byproduct is worked out before the input shrinks, because
                        // secondaryResult reads the current input.
                        ItemStack extra = machine.secondaryResult();
                        machine.input.shrink(machine.requiredInput());
                        if (machine.output.isEmpty()) machine.output = result.copy();
                        else machine.output.grow(result.getCount());
                        if (!extra.isEmpty()) {
                            if (machine.byproduct.isEmpty()) machine.byproduct = extra.copy();
                            else machine.byproduct.grow(extra.getCount());
                        }
                        // The washer uses one bucket of water per completed item.
                        if (kind == MachineKind.WASHER) machine.tankAmount -= 1000;
                        machine.progress = 0;
                    }
                }
            }
        }
        // The furnace cools by 1 degree per tick, down to 20, whenever it did no work, including
        // while switched off.
        if (kind == MachineKind.METALLURGICAL && !metallurgyRunning)
            machine.temperature = Math.max(20, machine.temperature - 1);
        machine.updateStatus();
        machine.setChanged();
        // The flag follows what this tick did. Item machines count as active only when progress
        // changed and energy was spent, and fuel generators only when their burn changed.
        boolean moving = machine.enabled && machine.networkFault == 0 && (kind.transformer() ? transformerMoving
                : kind == MachineKind.METALLURGICAL ? metallurgyRunning : kind == MachineKind.EXTRACTOR ? machine.progress > 0
                : kind == MachineKind.GEOTHERMAL ? geothermalGenerating : machine.generator() ? machine.burn != previousBurn
                : machine.progress != previousProgress && machine.energy < previousEnergy);
        // The block state is written only on a change, and only clients are notified.
        if (state.getValue(MachineBlock.ACTIVE) != moving) level.setBlock(pos, state.setValue(MachineBlock.ACTIVE, moving), Block.UPDATE_CLIENTS);
    }

    private void distributeWater() { if (level instanceof ServerLevel server) PipeNetwork.tick(server, worldPosition); }
    /**
     * Washer and geothermal tanks always report their fixed fluid; only the pump uses the stored
     * tankFluid. An empty tank reports EMPTY.
     */
    @Override public FluidKind fluid() { return tankAmount > 0 ? kind() == MachineKind.WASHER ? FluidKind.WATER
            : kind() == MachineKind.GEOTHERMAL ? FluidKind.LAVA : tankFluid : FluidKind.EMPTY; }
    @Override public int fluidAmount() { return kind().tankCapacity > 0 ? tankAmount : 0; }
    @Override public boolean outputsFluid() { return kind() == MachineKind.PUMP && enabled; }
    /**
     * Only the geothermal generator takes lava and only the washer takes water. The amount is
     * clamped to the free room, and with simulate nothing is changed.
     */
    @Override public int acceptFluid(FluidKind fluid, int amount, boolean simulate) {
        if (!(kind() == MachineKind.GEOTHERMAL ? fluid == FluidKind.LAVA
                : kind() == MachineKind.WASHER && fluid == FluidKind.WATER)) return 0;
        int accepted = Math.clamp(amount, 0, kind().tankCapacity - tankAmount);
        if (!simulate && accepted > 0) { tankAmount += accepted; tankFluid = fluid; setChanged(); }
        return accepted;
    }
    /**
     * Works for any kind and never takes more than is stored.
     */
    @Override public int extractFluid(int amount) { int taken = Math.clamp(amount, 0, tankAmount);
        tankAmount -= taken; if (taken > 0) setChanged(); return taken; }
    private void distribute() { if (level instanceof ServerLevel server) EnergyNetwork.send(server, this); }

    public void dropContents() {
        // Drops happen only on the server; the client copy has nothing to drop.
        if (!(level instanceof ServerLevel)) return;
        Block.popResource(level, worldPosition, input);
        Block.popResource(level, worldPosition, output);
        Block.popResource(level, worldPosition, container);
        Block.popResource(level, worldPosition, byproduct);
    }

    /**
     * Empty slots are left out and load back as empty. The tank amount is stored under "Water"
     * whatever the fluid.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Management", managementConfig.copy());
        tag.putInt("ExtractorCost", extractorCost);
        tag.putInt("Temperature", temperature);
        tag.putBoolean("StepDown", stepDown);
        if (!input.isEmpty()) tag.put("Input", input.save(registries));
        if (!output.isEmpty()) tag.put("Output", output.save(registries));
        if (!container.isEmpty()) tag.put("Container", container.save(registries));
        if (!byproduct.isEmpty()) tag.put("Byproduct", byproduct.save(registries));
        tag.putInt("Energy", energy); tag.putInt("Burn", burn); tag.putInt("BurnTotal", burnTotal);
        tag.putInt("Progress", progress); tag.putInt("Water", tankAmount); tag.putBoolean("Enabled", enabled);
        tag.putString("Fluid", tankFluid.getSerializedName());
    }

    /**
     * Each value is clamped to its valid range, so bad or outdated tags cannot push the energy,
     * tank or progress past their limits.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        managementConfig = tag.getCompound("Management").copy();
        stepDown = tag.getBoolean("StepDown");
        networkFault = 0;
        // The saved cost is kept within 0 to 1028.
        extractorCost = Math.clamp(tag.getInt("ExtractorCost"), 0, 1028);
        // A missing temperature starts at ambient 20.
        temperature = Math.clamp(tag.contains("Temperature") ? tag.getInt("Temperature") : 20, 20, 1600);
        input = ItemStack.parseOptional(registries, tag.getCompound("Input"));
        output = ItemStack.parseOptional(registries, tag.getCompound("Output"));
        container = ItemStack.parseOptional(registries, tag.getCompound("Container"));
        byproduct = ItemStack.parseOptional(registries, tag.getCompound("Byproduct"));
        energy = Math.clamp(tag.getInt("Energy"), 0, capacity()); burn = Math.max(0, tag.getInt("Burn"));
        burnTotal = Math.max(burn, tag.getInt("BurnTotal"));
        // Progress stays below duration(), so a restored machine cannot finish a cycle without at
        // least one more work tick.
        progress = Math.clamp(tag.getInt("Progress"), 0, duration() - 1);
        tankAmount = Math.clamp(tag.getInt("Water"), 0, kind().tankCapacity);
        // Machines saved without the key start switched on.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        // The fluid kind is fixed by the machine for geothermal and washer; other kinds restore
        // lava only if it was saved and otherwise default to water.
        tankFluid = kind() == MachineKind.GEOTHERMAL ? FluidKind.LAVA : kind() != MachineKind.WASHER
                && "lava".equals(tag.getString("Fluid")) ? FluidKind.LAVA : FluidKind.WATER;
    }
}
