// Stand-in for Minecraft's ServerPlayer: a server-side player with a connection, a game mode and server-opened menus.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    // The stand-in client's side of an opened menu: the player, the menu's title and the extra data the server wrote
    public static MenuOpened clientOpen = (player, title, data) -> {};
    public interface MenuOpened { void open(ServerPlayer player, Component title, FriendlyByteBuf data); }
    // The stand-in client's side of a message to the player, in the chat or on the action bar
    public static MessageShown clientMessage = (player, message, actionBar) -> {};
    public interface MessageShown { void show(ServerPlayer player, Component message, boolean actionBar); }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, BlockPos.ZERO, 0, profile);
        this.server = server;
        gameMode = new ServerPlayerGameMode(this);
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { clientMessage.show(this, message, actionBar); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buffer -> buffer.writeBlockPos(pos)); }
    public OptionalInt openMenu(MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu just gives empty here; Minecraft also shows spectators a message that they
        // can't open containers.
        if (menu == null) return OptionalInt.empty();
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        extraData.accept(data);
        // Minecraft also runs initMenu on the new menu, adding its listener; that step is skipped.
        containerMenu = menu;
        clientOpen.open(this, provider.getDisplayName(), data);
        data.release();
        return OptionalInt.of(containerCounter);
    }

    @Override public void teleportTo(double x, double y, double z) { teleportTo(serverLevel(), x, y, z, Set.of(), getYRot(), getXRot()); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != serverLevel()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            gameMode.setLevel(level);
            level.addNewPlayer(this);
        }
        // The relative set is ignored, so every coordinate and angle is taken as absolute, unlike
        // Minecraft.
        if (connection != null) connection.teleport(x, y, z, yRot, xRot);
        else { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
        return true;
    }
}
