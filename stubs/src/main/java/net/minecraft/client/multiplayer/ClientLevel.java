// Stand-in for Minecraft's ClientLevel: the client's copy of a level, sharing the server level's dimension, time, registries, recipes and entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    // The stand-in sends no entity packets: the client sees the server level's entities
    @Override public Entity getEntity(int id) { return server.getEntity(id); }
    /**
     * Reads the server clock; Minecraft's client level keeps its own, set by packets.
     */
    @Override public long getGameTime() { return server.getGameTime(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public List<AbstractClientPlayer> players() {
        return entities.stream().filter(e -> e instanceof AbstractClientPlayer && !e.isRemoved()).map(e -> (AbstractClientPlayer) e).toList();
    }
}
