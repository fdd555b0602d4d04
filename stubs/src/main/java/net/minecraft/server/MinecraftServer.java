// Stand-in for Minecraft's MinecraftServer: holds the overworld and the Nether, the players, the recipes and the clock, and ticks them.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.DataFiles;

public class MinecraftServer {
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(Map.<ResourceKey<?>, Registry<?>>of(
        Registries.CONFIGURED_FEATURE, DataFiles.read("worldgen/configured_feature")::containsKey,
        Registries.PLACED_FEATURE, DataFiles.read("worldgen/placed_feature")::containsKey));
    private final RecipeManager recipeManager = new RecipeManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private int tickCount;

    public MinecraftServer() {
        // Only the overworld and the Nether exist here, so getLevel gives null for the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        playerList = new PlayerList(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public WorldData getWorldData() { return worldData; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public int getTickCount() { return tickCount; }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Pre(hasTimeLeft, this));
        // Forge follows the level ticks with ServerTickEvent.Post, which this stub never posts.
        for (var level : levels.values()) level.tick(hasTimeLeft);
    }
}
