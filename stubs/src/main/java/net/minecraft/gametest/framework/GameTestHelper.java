// Stand-in for Minecraft's GameTestHelper: a test's view of its area in the level, its schedule in test ticks, and its outcome
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Map.Entry<Long, Runnable>> scheduled = new ArrayList<>();
    private Runnable until;
    private GameTestAssertException lastAssert;
    private long tick;
    private boolean done;
    private Throwable failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }

    public ServerLevel getLevel() { return level; }
    /**
     * Adds the origin only; Minecraft also applies the test's structure rotation.
     */
    public BlockPos absolutePos(BlockPos pos) { return new BlockPos(origin.getX() + pos.getX(), origin.getY() + pos.getY(), origin.getZ() + pos.getZ()); }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }
    @SuppressWarnings("unchecked") public <T extends BlockEntity> T getBlockEntity(BlockPos pos) { return (T) level.getBlockEntity(absolutePos(pos)); }
    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }
    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(absolutePos(pos), state, 3); }
    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        // Mobs are not made persistent here, unlike Minecraft, and a null result from create is
        // not reported.
        E entity = type.create(level);
        entity.setPos(Vec3.atBottomCenterOf(absolutePos(pos)));
        level.addFreshEntity(entity);
        return entity;
    }

    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, BlockPos.ZERO, 0, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
            @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
        };
    }

    public ServerPlayer makeMockServerPlayerInLevel() {
        var profile = new GameProfile(UUID.randomUUID(), "test-mock-player");
        var cookie = CommonListenerCookie.createInitial(profile, false);
        // Minecraft's mock server player always reports creative; this one takes its mode from
        // gameMode, which starts in survival.
        var player = new ServerPlayer(level.getServer(), level, profile, cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        return player;
    }

    public void useBlock(BlockPos pos, Player player) {
        BlockPos at = absolutePos(pos);
        var hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, true);
        BlockState state = level.getBlockState(at);
        ItemInteractionResult result = state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
        if (result.consumesAction()) return;
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && state.useWithoutItem(level, player, hit).consumesAction()) return;
        // Calls Item.useOn directly, skipping the adventure-mode check and use statistic that
        // ItemStack.useOn adds in Minecraft.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    public void runAtTickTime(long time, Runnable task) { scheduled.add(Map.entry(time, task)); }
    public void runAfterDelay(long delay, Runnable task) { runAtTickTime(tick + delay, task); }
    public void succeedWhen(Runnable check) { until = check; }
    public void succeed() { finish(null); }

    public void fail(Throwable cause) { finish(cause); }
    private void finish(Throwable cause) { if (!done) { done = true; failure = cause; } }
    public boolean done() { return done; }
    public Throwable failure() { return failure; }

    public void tick(int timeoutTicks) {
        if (done) return;
        tick++;
        try {
            for (var task : List.copyOf(scheduled))
                if (task.getKey() <= tick) { scheduled.remove(task); task.getValue().run(); }
            if (until != null && !done) try { until.run(); succeed(); } catch (GameTestAssertException e) { lastAssert = e; }
        } catch (Throwable e) {
            fail(e);
        }
        if (tick >= timeoutTicks) fail(lastAssert != null ? lastAssert : new GameTestAssertException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
    }
}
