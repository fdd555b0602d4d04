/*
 * Ties each player, by UUID, to at most one remote rig session, which holds the rig, the player's
 * position at the start, a random token and the tick of the last input. begin checks the pair and
 * records the session, input relays movement to the rig and refreshes the timeout, and the
 * per-tick pass holds the player at the anchor. Any session that fails valid is ended by stop,
 * which clears the rig's operator and can tell the client. Logout and server stopping also end
 * sessions.
 */
package ru.syrofen.technology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the player's body anchored in place while they remotely control a rig. */
@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class RigControlSessions {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final ServerPlayer player; final RemoteRigEntity rig; final Vec3 anchor; final int token; final boolean notify; int lastInput;
        Session(ServerPlayer player, RemoteRigEntity rig, boolean notify) {
            // The token is drawn from 1 up to MAX_VALUE minus one, so it is never 0 and begin's 0
            // result means failure. lastInput starts at the current tick, so the input timeout
            // counts from begin.
            this.player = player; this.rig = rig; anchor = player.position(); token = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE); this.notify = notify; lastInput = player.server.getTickCount();
        }
    }

    private static ItemStack controller(ServerPlayer player, RemoteRigEntity rig) {
        // The main hand is checked before the offhand, and an empty stack means neither hand holds
        // a paired item.
        return rig.paired(player.getMainHandItem(), player) ? player.getMainHandItem() : rig.paired(player.getOffhandItem(), player) ? player.getOffhandItem() : ItemStack.EMPTY;
    }

    private static boolean available(ServerPlayer player, RemoteRigEntity rig) {
        // 4096.0 is a squared distance, so the rig must be within 64 blocks. A nonzero hurtTime
        // fails the check, so being hurt ends the session at the next check.
        return !rig.isRemoved() && rig.level() == player.level() && player.distanceToSqr(rig) <= 4096.0
                && !player.isSpectator() && player.isAlive() && !player.isPassenger() && !player.isSleeping() && player.hurtTime == 0
                && rig.enabled() && rig.energy() > 0 && !controller(player, rig).isEmpty();
    }

    public static int begin(ServerPlayer player, RemoteRigEntity rig, boolean notify) {
        // A rig already held by another player is refused, but its current operator may call begin
        // again.
        if (!available(player, rig) || (rig.operator() != null && !rig.operator().equals(player.getUUID()))) return 0;
        // stop runs first so an earlier session's rig has its operator cleared before this rig
        // takes the player.
        stop(player); Session session = new Session(player, rig, notify); SESSIONS.put(player.getUUID(), session); rig.operator(player.getUUID());
        if (notify) RemoteRigNetwork.state(player, rig.getId(), session.token);
        return session.token;
    }

    public static boolean valid(ServerPlayer player, RemoteRigEntity rig) {
        Session session = SESSIONS.get(player.getUUID());
        // Input must come at most 20 ticks apart: with the last input at tick 100, the session is
        // valid through tick 120 and fails at 121.
        return session != null && session.rig == rig && available(player, rig) && player.server.getTickCount() - session.lastInput <= 20;
    }

    public static boolean input(ServerPlayer player, int token, int forward, int turning, boolean boring, boolean exit) {
        Session session = SESSIONS.get(player.getUUID());
        // A wrong token or an axis outside -1..1 is rejected without ending the session.
        if (session == null || session.token != token || forward < -1 || forward > 1 || turning < -1 || turning > 1) return false;
        // Exit is honoured before validity is checked, so the player can always leave.
        if (exit) { stop(player); return true; }
        if (!valid(player, session.rig)) { stop(player); return false; }
        session.lastInput = player.server.getTickCount(); session.rig.inputs(forward, turning, boring); return true;
    }

    public static void stop(ServerPlayer player) {
        Session session = SESSIONS.remove(player.getUUID()); if (session == null) return; session.rig.operator(null);
        if (session.notify && player.connection != null && player.connection.getConnection().isConnected()) RemoteRigNetwork.state(player, -1, session.token);
    }

    public static void stopRig(RemoteRigEntity rig) {
        // The values are copied because stop removes entries from the map during the loop.
        for (Session session : List.copyOf(SESSIONS.values())) if (session.rig == rig) stop(session.player);
        // The operator is cleared even when no session pointed at this rig.
        rig.operator(null);
    }

    public static void tick(MinecraftServer server) {
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.player.server != server) continue;
            if (!valid(session.player, session.rig)) { stop(session.player); continue; }
            ServerPlayer player = session.player; player.setDeltaMovement(Vec3.ZERO); // Stop body input, not rig autopilot.
            player.fallDistance = 0.0F;
            // 4.0E-4 is 0.02 blocks squared; the teleport keeps the player's current rotation, so
            // only position is held.
            if (player.position().distanceToSqr(session.anchor) > 4.0E-4) player.connection.teleport(session.anchor.x, session.anchor.y, session.anchor.z, player.getYRot(), player.getXRot());
        }
    }

    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent.Pre event) { tick(event.getServer()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    /**
     * Only sessions of the stopping server are ended.
     */
    @SubscribeEvent public static void shutdown(ServerStoppingEvent event) { for (Session session : List.copyOf(SESSIONS.values())) if (session.player.server == event.getServer()) stop(session.player); }
}
