/*
 * Container menu for editing the stored items of one worn armor piece: a battery slot, a module
 * slot and up to nine cargo slots, followed by 36 player inventory slots. The server instance
 * reads and writes each armor slot directly through TechArmorItem.contents on the equipped stack,
 * and it exposes the power flag as a one-value data slot. The client instance is built from the
 * part and kind that open writes to the buffer, and it uses plain containers that menu sync fills.
 * Buttons switch pieces, toggle power or swap the held item with a chest cargo slot.
 */
package ru.syrofen.technology;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public final class TechArmorMenu extends AbstractContainerMenu {
	/**
	 * Indexed by part: 0 head, 1 chest, 2 legs, 3 feet. Every lookup of the worn stack goes
	 * through this array.
	 */
	public static final EquipmentSlot[] EQUIPMENT = {
			EquipmentSlot.HEAD,
			EquipmentSlot.CHEST,
			EquipmentSlot.LEGS,
			EquipmentSlot.FEET
	};

	public final int part;
	/**
	 * Armor tier, 0 to 2. It picks the battery item that slot 0 accepts and which chest pieces get
	 * cargo or a module slot.
	 */
	public final int kind;
	private final Player owner;
	private final ItemStack armor;
	/**
	 * True when the menu is built from the network buffer, where armor is null. Server-only checks
	 * are skipped on this side.
	 */
	private final boolean client;
	private final ContainerData power;

	public TechArmorMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
		// Reads part, then kind, in the same order that open writes them. Passing a null stack
		// marks the menu as client side.
		this(containerId, inventory, data.readVarInt(), data.readVarInt(), null);
	}

	public TechArmorMenu(int containerId, Inventory inventory, int part) {
		// Assumes the piece worn in EQUIPMENT[part] is a TechArmorItem, because the cast fails
		// otherwise.
		this(containerId, inventory, part, ((TechArmorItem)inventory.player.getItemBySlot(EQUIPMENT[part])
				.getItem()).kind, inventory.player.getItemBySlot(EQUIPMENT[part]));
	}

	private TechArmorMenu(int containerId, Inventory inventory, int part, int kind, ItemStack armor) {
		super(TechArmorContent.MENU.get(), containerId);
		// Rejects a part outside 0..3 and a kind outside 0..2, the ranges that the slot rules rely
		// on.
		if (part < 0 || part > 3 || kind < 0 || kind > 2)
			throw new IllegalArgumentException("armor");
		this.part = part;
		this.kind = kind;
		owner = inventory.player;
		client = armor == null;
		this.armor = armor;
		{
			// The server side computes the power flag from the armor on each read. Set does
			// nothing, so the value changes only through button 4.
			power = client ? new SimpleContainerData(1) : new ContainerData() {
				@Override
				public int getCount() {
					return 1;
				}

				@Override
				public int get(int index) {
					return TechArmorItem.enabled(TechArmorMenu.this.armor) ? 1 : 0;
				}

				@Override
				public void set(int index, int value) {
				}
			};
			addDataSlots(power);
		}
		{
			// On the server each access goes through the armor's stored contents list, so the
			// items live on the equipped stack rather than in this container.
			SimpleContainer contents = client ? new SimpleContainer(11) : new SimpleContainer(11) {
				@Override
				public ItemStack getItem(int slot) {
					return TechArmorItem.contents(TechArmorMenu.this.armor).get(slot);
				}

				@Override
				public void setItem(int slot, ItemStack stack) {
					NonNullList<ItemStack> items = TechArmorItem.contents(TechArmorMenu.this.armor);
					// Stores a copy and writes the whole list back, so the armor does not keep the
					// caller's stack.
					items.set(slot, stack.copy());
					TechArmorItem.contents(TechArmorMenu.this.armor, items);
				}

				@Override
				public ItemStack removeItem(int slot, int amount) {
					ItemStack stack = getItem(slot);
					ItemStack moved = stack.split(amount);
					// The remainder is written back through setItem so the armor's stored list
					// records the removal.
					setItem(slot, stack);
					return moved;
				}

				@Override
				public ItemStack removeItemNoUpdate(int slot) {
					ItemStack stack = getItem(slot);
					setItem(slot, ItemStack.EMPTY);
					return stack;
				}

				@Override
				public void setChanged() {
					// The armor sits in the owner's equipment, so changes are reported to their
					// inventory.
					TechArmorMenu.this.owner.getInventory().setChanged();
				}
			};
			for (int i = 0; i < 11; i++) {
				int slot = i;
				// Slots 0 and 1 sit at x 77 and 189 on row 74. Cargo slot i lands at x 66 +
				// (i-2)*18 on row 138, so slot 10 is at x 210.
				addSlot(new Slot(contents, i, i < 2 ? 77 + i * 112 : 66 + ((i - 2) % 9) * 18, i < 2 ? 74 : 138) {
					@Override
					public int getMaxStackSize() {
						return slot < 2 ? 1 : 64;
					}

					@Override
					public boolean isActive() {
						// Slot 0 is always shown, and slot 1 only on a kind 2 chest. Cargo slot i
						// is shown only while i - 2 is below cargo(); with 6 cargo slots, slots 2
						// to 7 are shown.
						return slot == 0 || slot == 1 && kind == 2 && part == 1 || slot >= 2
								&& slot - 2 < cargo();
					}

					@Override
					public boolean mayPickup(Player player) {
						// On the server the module slot can be emptied only while
						// TechArmorItem.cargoEmpty is true. The client does not apply this check.
						return isActive() && (slot != 1 || client || TechArmorItem.cargoEmpty(armor));
					}

					@Override
					public boolean mayPlace(ItemStack stack) {
						if (!isActive())
							return false;
						// Kind 0 takes an accumulator, kind 1 a large battery and kind 2 an energy
						// cell.
						if (slot == 0)
							return stack.is(kind == 0
									? SyrofenTechnology.ACCUMULATOR.get()
									: kind == 1 ? SyrofenTechnology.LARGE_BATTERY.get()
									: SyrofenTechnology.ENERGY_CELL.get());
						if (slot == 1)
							return TechArmorNetwork.moduleItem(stack);
						// Cargo on kind 0 uses the stricter tools mode of safeCargo.
						return safeCargo(stack, kind == 0);
					}
				});
			}
		}
		// Main inventory rows become menu slots 11 to 37, and the hotbar becomes slots 38 to 46.
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 9; x++)
				addSlot(new Slot(inventory, 9 + y * 9 + x, 66 + x * 18, 192 + y * 18));
		for (int x = 0; x < 9; x++)
			addSlot(new Slot(inventory, x, 66 + x * 18, 250));
	}

	public int cargo() {
		// The client derives the count from part, kind and the synced module slot. A kind 0 chest
		// has 6 slots, and a kind 2 chest has 9 while slot 1 holds the cargo module. Anything else
		// has 0.
		return client ? kind == 0 && part == 1 ? 6 : kind == 2 && part == 1 && slots.get(1).getItem()
				.is(ProductionRecipes.item("armor_cargo_module")) ? 9 : 0 : TechArmorItem.cargoSlots(armor);
	}

	public int energy() {
		return EnergyCellItem.charge(slots.get(0).getItem());
	}

	public boolean enabled() {
		return power.get(0) == 1;
	}

	public static boolean safeCargo(ItemStack stack, boolean tools) {
		// Rejects armor, bundles, shulker boxes and any stack that carries container contents.
		// With tools set, it also requires a max stack size of 1 and excludes energy cells and
		// modules.
		return !(stack.getItem() instanceof ArmorItem) && !(stack.getItem() instanceof BundleItem) &&
				!(stack.getItem() instanceof BlockItem block && block.getBlock() instanceof ShulkerBoxBlock) &&
				!stack.has(DataComponents.CONTAINER) && (!tools || stack.getMaxStackSize() == 1 &&
				!(stack.getItem() instanceof EnergyCellItem) && !TechArmorNetwork.moduleItem(stack));
	}

	@Override
	public boolean stillValid(Player player) {
		// On the server the menu becomes invalid once the owner dies or the equipped stack is no
		// longer this exact instance.
		return player == owner && (client || player.isAlive() && player.getItemBySlot(EQUIPMENT[part]) == armor);
	}

	@Override
	public void clicked(int slot, int button, ClickType action, Player player) {
		// Clicks on hidden armor slots are dropped. Negative indices, such as clicks outside the
		// window, still reach the default handling.
		if (!stillValid(player) || slot >= 0 && slot < 11 && !slots.get(slot).isActive())
			return;
		super.clicked(slot, button, action, player);
	}

	// Buttons: 0-3 switch armor piece, 4 toggles power, 100-105 swap the held item with a tool slot
	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (client || !stillValid(player))
			return false;
		if (id >= 0 && id < 4)
			return TechArmorNetwork.open((ServerPlayer)player, id);
		if (id == 4) {
			CompoundTag tag = DrillItem.tag(armor);
			// Writes ArmorOff as the current enabled state, so each press flips it; an enabled
			// piece gets ArmorOff true.
			tag.putBoolean("ArmorOff", TechArmorItem.enabled(armor));
			armor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			return true;
		}
		if (id >= 100 && id < 106 && kind == 0 && part == 1) {
			// Button 100 maps to slot 2 and button 105 to slot 7, the six cargo slots of a kind 0
			// chest.
			int slot = id - 98;
			NonNullList<ItemStack> items = TechArmorItem.contents(armor);
			ItemStack held = player.getMainHandItem();
			// An empty hand simply takes the stored item out. Anything held must pass the tool
			// cargo rules.
			if (!held.isEmpty() && !safeCargo(held, true))
				return false;
			ItemStack old = items.get(slot);
			items.set(slot, held.copy());
			player.setItemInHand(InteractionHand.MAIN_HAND, old);
			TechArmorItem.contents(armor, items);
			// The contents were changed outside the slots, so the sync is pushed explicitly.
			broadcastChanges();
			return true;
		}
		return false;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size())
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.isActive() || !slot.mayPickup(player) || !slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem().copy();
		ItemStack result = stack.copy();
		boolean moved = false;
		// Armor slots empty into the player inventory, filling from the end. Inventory stacks try,
		// in order, each armor slot that accepts them.
		if (index < 11)
			moved = moveItemStackTo(stack, 11, 47, true);
		else
			for (int i = 0; i < 11 && !moved; i++)
				if (slots.get(i).mayPlace(stack))
					moved = moveItemStackTo(stack, i, i + 1, false);
		if (!moved)
			return ItemStack.EMPTY;
		// Whatever did not fit is written back to the source slot.
		slot.setByPlayer(stack);
		slot.onTake(player, result);
		// Returns the stack as it was before the move, or EMPTY when nothing moved.
		return result;
	}

	public static void open(ServerPlayer player, int part) {
		// The extra data written here is what the buffer constructor reads on the client, part
		// first.
		player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
				new TechArmorMenu(id, inventory, part), Component.translatable(
				"gui.lectoriatechnology.armor_title")), data -> {
			data.writeVarInt(part);
			data.writeVarInt(((TechArmorItem)player.getItemBySlot(EQUIPMENT[part]).getItem()).kind);
		});
	}
}
