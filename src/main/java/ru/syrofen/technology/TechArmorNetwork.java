/*
 * Runs a Forge network channel for a powered armor set: clients ask the server to open the armor
 * menu, report whether boost is held, and ask to inspect a block, and the server answers an
 * inspection with an energy readout. Server state is three maps keyed by player UUID: boost
 * control with an expiry tick, and the last accepted open and inspect ticks used as cooldowns. All
 * four message types are registered in init, so it has to run before any of the send helpers at
 * the bottom are used. clear drops one player's entries from all three maps.
 */
package ru.syrofen.technology;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

import ru.syrofen.technology.client.TechArmorClient;

public final class TechArmorNetwork {
	/**
	 * The part index travels as a single signed byte, so -1 survives the round trip and asks the
	 * server to pick a piece itself.
	 */
	public record Open(int part) {
		void write(FriendlyByteBuf data) {
			data.writeByte(part);
		}

		static Open read(FriendlyByteBuf data) {
			return new Open(data.readByte());
		}
	}

	public record Controls(boolean boost) {
		void write(FriendlyByteBuf data) {
			data.writeBoolean(boost);
		}

		static Controls read(FriendlyByteBuf data) {
			return new Controls(data.readBoolean());
		}
	}

	public record Inspect(BlockPos pos) {
		void write(FriendlyByteBuf data) {
			data.writeBlockPos(pos);
		}

		static Inspect read(FriendlyByteBuf data) {
			return new Inspect(data.readBlockPos());
		}
	}

	/**
	 * Capacity is sent as its own value, and tier is narrowed to a byte on the wire.
	 */
	public record Info(BlockPos pos, int energy, int capacity, int tier, int status) {
		void write(FriendlyByteBuf data) {
			data.writeBlockPos(pos);
			data.writeInt(energy);
			data.writeInt(capacity);
			data.writeByte(tier);
			data.writeInt(status);
		}

		static Info read(FriendlyByteBuf data) {
			return new Info(data.readBlockPos(), data.readInt(), data.readInt(),
					data.readByte(), data.readInt());
		}
	}

	/**
	 * Boost state that lapses at the expires tick unless another Controls message refreshes it.
	 */
	private record Control(long expires, boolean boost) {
	}

	private static final SimpleChannel CHANNEL = ChannelBuilder.named(
					"lectoriatechnology:armor")
			.networkProtocolVersion(1)
			.simpleChannel();
	private static final Map<UUID, Control> controls = new HashMap<>();
	private static final Map<UUID, Long> inspected = new HashMap<>();
	private static final Map<UUID, Long> opened = new HashMap<>();

	public static void init() {
		CHANNEL.messageBuilder(Open.class, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Open::write).decoder(Open::read)
				.consumerMainThread((message, context) -> {
					ServerPlayer player = context.getSender();
					// A missing entry defaults to -100, so the first request always passes. After
					// that, opens need at least 5 ticks between them: with an accepted open at
					// tick 200, a request at tick 204 gives 4 and is dropped. The tick is stored
					// before open runs, so a rejected open still starts the cooldown.
					if (player != null && player.level().getGameTime() -
							opened.getOrDefault(player.getUUID(), -100L) >= 5L) {
						opened.put(player.getUUID(), player.level().getGameTime());
						open(player, message.part());
					}
				}).add();
		CHANNEL.messageBuilder(Controls.class, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Controls::write).decoder(Controls::read)
				.consumerMainThread((message, context) -> {
					ServerPlayer player = context.getSender();
					// Each message pushes expiry 8 ticks ahead, so boost stops about 8 ticks after
					// the client stops sending.
					if (player != null)
						controls.put(player.getUUID(), new Control(
								player.level().getGameTime() + 8L, message.boost()));
				}).add();
		CHANNEL.messageBuilder(Inspect.class, NetworkDirection.PLAY_TO_SERVER)
				.encoder(Inspect::write).decoder(Inspect::read)
				.consumerMainThread((message, context) -> {
					ServerPlayer player = context.getSender();
					if (player != null)
						inspect(player, message.pos());
				}).add();
		CHANNEL.messageBuilder(Info.class, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(Info::write).decoder(Info::read)
				.consumerMainThread((message, context) ->
						TechArmorClient.info(message)).add();
	}

	public static boolean open(ServerPlayer player, int part) {
		// The menu opens only from the plain inventory menu or from an armor menu that is already
		// open.
		if (!player.isAlive() || player.isSpectator() || player.containerMenu != player
				.inventoryMenu && !(player.containerMenu instanceof TechArmorMenu))
			return false;
		// For -1, EQUIPMENT indices are tried in the order 1, 0, 2, 3 and the first one holding
		// armor wins. If none does, part stays 1 and the check below rejects it.
		if (part == -1) {
			part = 1;
			for (int slot : new int[] {1, 0, 2, 3})
				if (player.getItemBySlot(TechArmorMenu.EQUIPMENT[slot]).getItem() instanceof TechArmorItem) {
					part = slot;
					break;
				}
		}
		if (part < 0 || part > 3 || !(player.getItemBySlot(
				TechArmorMenu.EQUIPMENT[part]).getItem() instanceof TechArmorItem))
			return false;
		TechArmorMenu.open(player, part);
		return true;
	}

	public static boolean boost(Player player) {
		Control value = controls.get(player.getUUID());
		// Boost counts only while unexpired and while no other menu replaces the inventory menu.
		return value != null && value.boost() && value.expires() >= player.level()
				.getGameTime() && player.containerMenu == player.inventoryMenu;
	}

	public static void clear(UUID player) {
		controls.remove(player);
		inspected.remove(player);
		opened.remove(player);
	}

	public static boolean moduleItem(ItemStack stack) {
		return stack.is(ProductionRecipes.item("armor_flight_module")) || stack.is(
				ProductionRecipes.item("armor_shield_module")) || stack.is(
				ProductionRecipes.item("armor_cargo_module")) || stack.is(
				ProductionRecipes.item("armor_diving_module"));
	}

	public static boolean inspect(ServerPlayer player, BlockPos pos) {
		ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
		// The helmet must be kind 0 and active. The block must be within 8 blocks, since 64 is 8
		// squared, and its chunk must be loaded. Inspections are at least 10 ticks apart.
		if (!(helmet.getItem() instanceof TechArmorItem helmetItem) || helmetItem.kind != 0 ||
				!TechArmorItem.active(helmet) || pos.distToCenterSqr(player.position()) > 64.0 ||
				!player.level().hasChunkAt(pos) || player.level().getGameTime() - inspected
				.getOrDefault(player.getUUID(), -100L) < 10L)
			return false;
		// The cooldown is recorded before the ray test, so a request that fails any later check
		// still uses it up.
		inspected.put(player.getUUID(), player.level().getGameTime());
		// An 8-block ray from the eyes must land on the requested position, so only the block
		// under the player's crosshair can be read.
		BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(),
				player.getEyePosition().add(player.getLookAngle().scale(8.0)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (!hit.getBlockPos().equals(pos))
			return false;
		BlockState state = player.level().getBlockState(pos);
		// Parts of multi-block production and teleporter structures are mapped to their root
		// position, where the block entity lives.
		BlockPos root = state.getBlock() instanceof ProductionBlock ? ProductionBlock.root(pos, state)
				: state.getBlock() instanceof TeleporterBlock ? TeleporterBlock.root(pos, state) : pos;
		BlockEntity blockEntity = player.level().getBlockEntity(root);
		// Energy is spent only when the target is an energy device. Capacity is stored plus
		// remaining room, so 300 stored with 700 room reads as 1000.
		if (blockEntity instanceof EnergyDevice device && TechArmorItem.spend(helmet, 4)) {
			CHANNEL.send(new Info(pos, device.storedEnergy(), device.storedEnergy()
					+ device.energyRoom(), device.inputTier().ordinal(), DeviceControls.status(
							blockEntity)), PacketDistributor.PLAYER.with(player));
			return true;
		}
		return false;
	}

	public static void requestOpen() {
		// -1 leaves the choice of armor piece to the server.
		CHANNEL.send(new Open(-1), PacketDistributor.SERVER.noArg());
	}

	public static void controls(boolean boost) {
		CHANNEL.send(new Controls(boost), PacketDistributor.SERVER.noArg());
	}

	public static void inspect(BlockPos pos) {
		CHANNEL.send(new Inspect(pos), PacketDistributor.SERVER.noArg());
	}
}
