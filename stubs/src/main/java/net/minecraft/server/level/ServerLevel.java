// Stand-in for Minecraft's ServerLevel: a server-side level that ticks its scheduled blocks, block entities and entities.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public long getGameTime() { return server.getWorldData().overworldData().getGameTime(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public boolean setChunkForced(int x, int z, boolean add) {
        LongSet forced = dataStorage.computeIfAbsent(ForcedChunksSavedData.factory(), "chunks").getChunks();
        // Only edits the saved set; Minecraft also loads the chunk, marks the data dirty and
        // updates the chunk source's forced tickets.
        return add ? forced.add(ChunkPos.asLong(x, z)) : forced.remove(ChunkPos.asLong(x, z));
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    /**
     * Unlike Minecraft, the player is dropped from the list but not marked removed.
     */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { entities.remove(player); }

    @Nullable public Entity getEntity(UUID id) {
        for (var entity : entities) if (!entity.isRemoved() && entity.getUUID().equals(id)) return entity;
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz,
                                                         double speed) {
        // Sends nothing and gives 0, where Minecraft sends the particles to nearby players and
        // returns how many received them.
        return 0;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        if (dimension() == OVERWORLD) server.getWorldData().overworldData().setGameTime(getGameTime() + 1);
        getBlockTicks().tick(getGameTime(), (pos, block) -> {
            var state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        List.copyOf(tickers.values()).forEach(Runnable::run);
        for (var entity : List.copyOf(entities)) if (!entity.isRemoved() && !entity.isPassenger()) tickWithPassengers(null, entity);
        entities.removeIf(Entity::isRemoved);
    }

    private void tickWithPassengers(@Nullable Entity vehicle, Entity entity) {
        if (vehicle != null) {
            if (entity.isRemoved() || !vehicle.hasPassenger(entity)) return;
            entity.setDeltaMovement(Vec3.ZERO);
        }
        entity.tick();
        if (vehicle != null) vehicle.positionRider(entity);
        for (var passenger : List.copyOf(entity.getPassengers())) tickWithPassengers(entity, passenger);
    }
}
