/*
 * Armor pieces that keep an 11-slot container in the stack: slot 0 holds an energy cell whose
 * charge is the armor's energy, slot 1 holds a module, and slots 2 to 10 hold cargo. Every read
 * copies the container into a fresh list, and every write stores the whole list back. The kind
 * value picks durability, accepted battery, module and cargo rules, and tooltip keys.
 */
package ru.syrofen.technology;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import ru.syrofen.technology.client.TechArmorModels;

public final class TechArmorItem extends ArmorItem {
    public final int kind;

    public TechArmorItem(Holder<ArmorMaterial> material, Type type, int kind) { super(material, type, properties(type, kind)); this.kind = kind; }

    /**
     * The durability multiplier is 18 for kind 0, 28 for kind 1, and 40 for any other kind; the
     * kind is also stored as ArmorKind in custom data.
     */
    private static Properties properties(Type type, int kind) {
        CompoundTag tag = new CompoundTag(); tag.putInt("ArmorKind", kind);
        return new Properties().durability(type.getDurability(kind == 0 ? 18 : kind == 1 ? 28 : 40)).component(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static NonNullList<ItemStack> contents(ItemStack stack) {
        // Always 11 slots, so the fixed indices 0, 1 and 2 to 10 are valid even when the stack has
        // no container yet.
        NonNullList<ItemStack> list = NonNullList.withSize(11, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(list); return list;
    }

    public static void contents(ItemStack stack, NonNullList<ItemStack> items) { stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items)); }

    /**
     * Returns 0 for non-armor stacks, so callers may pass any stack.
     */
    public static int energy(ItemStack stack) { return stack.getItem() instanceof TechArmorItem ? EnergyCellItem.charge(contents(stack).get(0)) : 0; }

    /**
     * Negative amounts and amounts above the charge fail without changing anything; for example, a
     * charge of 10 and a cost of 4 leave the cell at 6, written back into the container.
     */
    public static boolean spend(ItemStack stack, int halfEu) {
        if (halfEu < 0 || energy(stack) < halfEu) return false;
        NonNullList<ItemStack> items = contents(stack); EnergyCellItem.charge(items.get(0), energy(stack) - halfEu); contents(stack, items); return true;
    }

    /**
     * Only kind 2 chest pieces report modules: 1 flight, 2 shield, 3 cargo, 4 diving, and 0 for
     * none or an unmatched item.
     */
    public static int module(ItemStack stack) {
        if (!(stack.getItem() instanceof TechArmorItem item) || item.kind != 2 || item.getEquipmentSlot() != EquipmentSlot.CHEST) return 0;
        ItemStack m = contents(stack).get(1); String[] ids = {"armor_flight_module", "armor_shield_module", "armor_cargo_module", "armor_diving_module"};
        for (int i = 0; i < ids.length; i++) if (m.is(ProductionRecipes.item(ids[i]))) return i + 1; return 0;
    }

    public boolean battery(ItemStack stack) { return stack.is(kind == 0 ? SyrofenTechnology.ACCUMULATOR.get() : kind == 1 ? SyrofenTechnology.LARGE_BATTERY.get() : SyrofenTechnology.ENERGY_CELL.get()); }

    /**
     * A missing ArmorOff flag reads as false, so armor counts as enabled by default.
     */
    public static boolean enabled(ItemStack stack) { return !DrillItem.tag(stack).getBoolean("ArmorOff"); }

    public static boolean active(ItemStack stack) { return stack.getItem() instanceof TechArmorItem && enabled(stack) && energy(stack) > 0; }

    /**
     * Kind 0 chests get 6 slots, and chests with the cargo module get 9.
     */
    public static int cargoSlots(ItemStack stack) {
        if (!(stack.getItem() instanceof TechArmorItem item) || item.getEquipmentSlot() != EquipmentSlot.CHEST) return 0;
        return item.kind == 0 ? 6 : module(stack) == 3 ? 9 : 0;
    }

    /**
     * Checks all nine cargo slots, whatever cargoSlots currently allows.
     */
    public static boolean cargoEmpty(ItemStack stack) { NonNullList<ItemStack> list = contents(stack); for (int i = 2; i < 11; i++) if (!list.get(i).isEmpty()) return false; return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext c, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, c, lines, flag);
        // The stored value is halved with integer division, so 7 shows as 3.
        lines.add(Component.translatable("gui.lectoriatechnology.armor_charge", energy(stack) / 2));
        lines.add(Component.translatable("gui.lectoriatechnology.armor_battery_" + kind));
        lines.add(Component.translatable("gui.lectoriatechnology.armor_feature_" + kind + "_" + getEquipmentSlot().getName()));
        lines.add(Component.translatable("gui.lectoriatechnology.armor_help"));
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> c) { c.accept(new TechArmorModels.Extensions()); }
}
