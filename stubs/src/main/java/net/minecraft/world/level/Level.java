// Stand-in for Minecraft's Level: stores block states, block entities (with their tickers) and entities, and runs setBlock's callbacks.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTicks;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    private static final Direction[] NEIGHBOR_ORDER =
            {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    public boolean captureBlockSnapshots, restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;
    private final int minY, maxY;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        minY = dimension == NETHER ? 0 : -64;
        maxY = dimension == NETHER ? 256 : 320;
    }

    public abstract long getGameTime();
    public abstract RegistryAccess registryAccess();
    public abstract RecipeManager getRecipeManager();

    @Nullable public MinecraftServer getServer() { return null; }
    public ResourceKey<Level> dimension() { return dimension; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    public int getMinBuildHeight() { return minY; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < minY || pos.getY() >= maxY; }
    /**
     * Every position counts as loaded here, while Minecraft answers false for chunks that are not
     * loaded.
     */
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    /**
     * Does nothing here; a server level in Minecraft sends the change to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState previous, BlockState state, int flags) {}

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk()); }
    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Positions outside the build height read as plain air here, where Minecraft returns void air.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        var state = states.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntities().get(pos); }

    public void removeBlockEntity(BlockPos pos) {
        var entity = getChunk(pos).getBlockEntities().remove(pos);
        tickers.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    private void addBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        getChunk(entity.getBlockPos()).getBlockEntities().put(entity.getBlockPos(), entity);
        updateTicker(entity);
        entity.onLoad();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateTicker(T entity) {
        var ticker = entity.getBlockState().getTicker(this, (BlockEntityType<T>) entity.getType());
        if (ticker == null) tickers.remove(entity.getBlockPos());
        else tickers.put(entity.getBlockPos(), () -> {
            if (!entity.isRemoved()) ticker.tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
        });
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        var previous = getBlockState(pos);
        if (previous == state) return false;
        if (state == Blocks.AIR.defaultBlockState()) states.remove(pos.asLong());
        else states.put(pos.asLong(), state);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) previous.onRemove(this, pos, state, moving);
        var entity = getBlockEntity(pos);
        if (entity != null && (!previous.is(state.getBlock()) || !entity.getType().isValid(state))) removeBlockEntity(pos);
        if (!getBlockState(pos).is(state.getBlock())) return false;
        if (!isClientSide && !captureBlockSnapshots) state.onPlace(this, pos, previous, moving);
        if (state.hasBlockEntity()) {
            entity = getBlockEntity(pos);
            if (entity != null) { entity.setBlockState(state); updateTicker(entity); }
            else if ((entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state)) != null) addBlockEntity(entity);
        }
        if (getBlockState(pos) != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, previous, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, previous.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighborFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            // Shape updates run here in the neighbour-update order: west, east, down, up, north,
            // south. Minecraft updates shapes west, east, north, south, down, up, and also updates
            // indirect neighbour shapes, which this skips.
            for (Direction side : NEIGHBOR_ORDER) {
                var neighborPos = pos.relative(side);
                var neighbor = getBlockState(neighborPos);
                var updated = neighbor.updateShape(side.getOpposite(), state, this, neighborPos, pos);
                if (updated == neighbor) continue;
                if (updated.isAir()) destroyBlock(neighborPos, (neighborFlags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                else setBlock(neighborPos, updated, neighborFlags, recursionLeft - 1);
            }
        }
        return true;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Each neighbour reacts at once, and may recurse through setBlock, with no queue or
        // chained-update limit such as Minecraft's server levels use.
        for (Direction side : NEIGHBOR_ORDER) getBlockState(pos.relative(side)).handleNeighborChanged(this, pos.relative(side), block, pos, false);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        var state = getBlockState(pos);
        if (state.isAir()) return false;
        var fluid = getFluidState(pos);
        if (drop) Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null, breaker, ItemStack.EMPTY);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos, block, getGameTime() + delay); }

    /**
     * Only each neighbour's own signal counts. Unlike Minecraft, power passed through a solid
     * conducting block from a strongly powered block beyond it is not seen.
     */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction side : Direction.values()) {
            var from = pos.relative(side);
            if (getBlockState(from).getSignal(this, from, side) > 0) return true;
        }
        return false;
    }

    /**
     * Every block in the box spanned by the two points is tested against its collision shape,
     * whatever block or fluid mode the ClipContext names. Minecraft walks the ray block by block
     * with the shape the context asks for.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        BlockHitResult best = null;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(from.x, from.y, from.z), BlockPos.containing(to.x, to.y, to.z))) {
            var hit = getBlockState(pos).getCollisionShape(this, pos).clip(from, to, pos);
            if (hit != null && (best == null || hit.getLocation().distanceToSqr(from) < best.getLocation().distanceToSqr(from))) best = hit;
        }
        if (best != null) return best;
        var d = from.subtract(to);
        var back = Math.abs(d.y) >= Math.max(Math.abs(d.x), Math.abs(d.z)) ? d.y > 0 ? Direction.UP : Direction.DOWN
                : Math.abs(d.x) >= Math.abs(d.z) ? d.x > 0 ? Direction.EAST : Direction.WEST : d.z > 0 ? Direction.SOUTH : Direction.NORTH;
        return BlockHitResult.miss(to, back, BlockPos.containing(to));
    }

    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1, box.minY - 1, box.minZ - 1),
                BlockPos.containing(box.maxX + 1, box.maxY + 1, box.maxZ + 1))) {
            var moved = getBlockState(pos).getCollisionShape(this, pos).toAabbs().stream()
                    .map(b -> b.move(pos.getX(), pos.getY(), pos.getZ())).toList();
            if (moved.stream().anyMatch(box::intersects))
                shapes.add(moved.stream().map(b -> Shapes.box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ)).reduce(Shapes.empty(), Shapes::or));
        }
        return shapes;
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext() && getEntities(entity, box, Entity::canBeCollidedWith).isEmpty();
    }

    public boolean addFreshEntity(Entity entity) {
        for (var other : entities) if (other == entity || !other.isRemoved() && other.getUUID().equals(entity.getUUID())) return false;
        entities.add(entity);
        return true;
    }

    @Nullable public Entity getEntity(int id) {
        for (var entity : entities) if (!entity.isRemoved() && entity.getId() == id) return entity;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (var entity : entities)
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }
}
