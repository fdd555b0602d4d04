// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, the survival block break and the use of blocks and items.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerDestroyItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; level = player.serverLevel(); }

    public void setLevel(ServerLevel level) { this.level = level; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var abilities = player.getAbilities();
        // Minecraft also sets instabuild and invulnerable and forces spectators to fly; this sets
        // only mayfly, flying and mayBuild.
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        if (!abilities.mayfly) abilities.flying = false;
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (ForgeHooks.onBlockBreakEvent(level, gameModeForPlayer, player, pos) == -1) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        // Game-master and adventure-mode checks and the break event's experience, all in
        // Minecraft, are absent here.
        if (player.getMainHandItem().onBlockStartBreak(pos, player)) return false;
        if (gameModeForPlayer == GameType.CREATIVE) { removeBlock(pos, state, false); return true; }
        ItemStack tool = player.getMainHandItem(), used = tool.copy();
        boolean harvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        tool.mineBlock(level, state, pos, player);
        if (tool.isEmpty() && !used.isEmpty()) MinecraftForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, used, InteractionHand.MAIN_HAND));
        if (removeBlock(pos, state, harvest) && harvest) state.getBlock().playerDestroy(level, player, pos, state, entity, used);
        return true;
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        var event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        BlockState state = level.getBlockState(hit.getBlockPos());
        // Sneaking with an item still reaches the block here; Minecraft skips the block then.
        ItemInteractionResult used = state.useItemOn(stack, level, player, hand, hit);
        if (used.consumesAction()) return InteractionResult.CONSUME;
        if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && state.useWithoutItem(level, player, hit).consumesAction()) return InteractionResult.CONSUME;
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        var event = new PlayerInteractEvent.RightClickItem(player, hand);
        // The returned stack is discarded, where Minecraft puts it in the hand.
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : stack.getItem().use(level, player, hand).getResult();
    }

    private boolean removeBlock(BlockPos pos, BlockState state, boolean harvest) {
        boolean removed = state.onDestroyedByPlayer(level, pos, player, harvest, level.getFluidState(pos));
        if (removed) state.getBlock().destroy(level, pos, state);
        return removed;
    }
}
