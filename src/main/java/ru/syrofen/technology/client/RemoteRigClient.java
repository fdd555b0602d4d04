/*
 * Runs the client side of a remote-control session that moves the camera onto a rig entity. A
 * server State message starts or ends a session: accept stores its token and entity id, and
 * tryOpen switches to first person, views through the rig and opens the control screen. If the
 * entity has not loaded yet, tryOpen is retried each tick for up to 20 ticks. While the token is
 * nonzero, send forwards controls, hand rendering is cancelled, and the tick handler ends the
 * session on lost focus, a changed screen, death, a missing rig or distance over 64 blocks.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.syrofen.technology.RemoteRigEntity;
import ru.syrofen.technology.RemoteRigNetwork;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT)
public final class RemoteRigClient {
    /**
     * Zero means no session; send, hands and tick all test it before acting.
     */
    private static int token;
    private static int entity = -1;
    /**
     * Ticks left to retry opening; it is 0 once the view has opened or the retries have run out.
     */
    private static int pending;
    /**
     * Makes an exit call that starts while another exit is still running do nothing.
     */
    private static boolean closing;

    private static CameraType previousView;

    public static RemoteRigEntity rig() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(entity) instanceof RemoteRigEntity rig
                ? rig : null;
    }

    public static void accept(RemoteRigNetwork.State state) {
        // A negative entity id ends the session, but only when it carries the current token, so an
        // end message for an older session is ignored.
        if (state.entity() < 0) {
            if (token == state.token()) {
                exit(false);
            }
            return;
        }
        // A new start replaces any open session without notifying the server.
        if (token != 0) {
            exit(false);
        }
        token = state.token();
        entity = state.entity();
        pending = 20;
        tryOpen();
    }

    private static void tryOpen() {
        Minecraft mc = Minecraft.getInstance();
        RemoteRigEntity rig = rig();
        if (rig == null || mc.player == null) {
            return;
        }
        pending = 0;
        // Saved only once the rig exists, so exit restores the view from before this session.
        previousView = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(rig);
        mc.setScreen(new RemoteRigControlScreen());
    }

    public static void send(int forward, int turn, boolean bore) {
        if (token != 0) {
            RemoteRigNetwork.controls(token, forward, turn, bore, false);
        }
    }

    public static void exit(boolean notify) {
        if (closing) {
            return;
        }
        closing = true;
        try {
            Minecraft mc = Minecraft.getInstance();
            // The token is copied before clearing so the final message, sent with its last flag
            // true, can still name the session.
            int previous = token;
            token = 0;
            entity = -1;
            pending = 0;
            if (notify && previous != 0 && mc.getConnection() != null) {
                RemoteRigNetwork.controls(previous, 0, 0, false, true);
            }
            if (mc.player != null) {
                mc.setCameraEntity(mc.player);
            }
            if (previousView != null) {
                mc.options.setCameraType(previousView);

                previousView = null;
            }
            mc.options.keyUp.setDown(false);
            mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false);
            mc.options.keyRight.setDown(false);
            mc.options.keyJump.setDown(false);
            if (mc.screen instanceof RemoteRigControlScreen) {
                mc.setScreen(null);
            }
        } finally {
            closing = false;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent.Post event) {
        if (token == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.isWindowActive()) {
            exit(true);
            return;
        }
        if (pending > 0) {
            pending--;
            tryOpen();
            // When the last retry finds no rig (pending 1 decremented to 0), the session is
            // abandoned and the server told.
            if (pending == 0 && rig() == null) {
                exit(true);
            }
            return;
        }
        // Squared distance is compared, so 4096 equals 64 blocks.
        if (!(mc.screen instanceof RemoteRigControlScreen)
                || rig() == null || !mc.player.isAlive()
                || mc.player.distanceToSqr(rig()) > 64.0D * 64.0D) {
            exit(true);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        exit(false);
    }

    @SubscribeEvent
    public static void hands(RenderHandEvent event) {
        if (token != 0) {
            event.setCanceled(true);
        }
    }
}
