/*
 * Draws a sagging cable from each drill holder's linked pack block to that player, during the
 * after-block-entities stage of world rendering. For every loaded player holding the drill,
 * DrillItem supplies the linked pack and whether the player is in range. The cable is emitted as
 * 24 straight line segments whose points come from point(). The line buffer is fetched lazily and
 * its batch is flushed only when at least one cable was drawn.
 */
package ru.syrofen.technology.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.syrofen.technology.DrillItem;
import ru.syrofen.technology.SyrofenTechnology;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT)
public final class DrillCableRenderer {
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // The event fires once per render stage, so without the stage check the cables would be
        // drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || mc.level == null) return;
        var source = mc.renderBuffers().bufferSource();
        VertexConsumer buffer = null;
        var camera = event.getCamera().getPosition();
        var pose = new PoseStack();
        // Applying the event's view pose here, and subtracting the camera position from each point
        // below, places camera-relative coordinates correctly on screen.
        pose.mulPose(event.getPoseStack());
        for (var player : mc.level.players()) {
            // The main hand wins when it holds the drill; otherwise the offhand is tried and
            // rejected on the next line if it doesn't hold one either.
            var stack = player.getMainHandItem().is(SyrofenTechnology.DRILL.get()) ? player.getMainHandItem() : player.getOffhandItem();
            if (!stack.is(SyrofenTechnology.DRILL.get())) continue;
            var pack = DrillItem.linkedPack(stack, player);
            if (pack == null || !pack.inRange(player)) continue;
            // The buffer is obtained only once something will be drawn, so the endBatch call at
            // the end runs only when vertices were added.
            if (buffer == null) buffer = source.getBuffer(RenderType.lines());
            var from = Vec3.atCenterOf(pack.getBlockPos()).add(0D, 0.25D, 0D);
            var to = player.getPosition(event.getPartialTick()).add(0D, 1.05D, 0D);
            int green = DrillItem.status(stack, player) == 6 ? 0x89 : 0x4B;
            int segments = 24;
            for (int i = 0; i < segments; i++) {
                var one = point(from, to, i / (double) segments).subtract(camera);
                var two = point(from, to, (i + 1) / (double) segments).subtract(camera);
                // Both vertices of a segment share its direction as their normal, which the lines
                // render type reads as the line's orientation.
                var normal = two.subtract(one).normalize();
                buffer.addVertex(pose.last().pose(), (float) one.x, (float) one.y, (float) one.z)
                    .setColor(0xC0, green, 0x37, 0xFF)
                    .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                buffer.addVertex(pose.last().pose(), (float) two.x, (float) two.y, (float) two.z)
                    .setColor(0xC0, green, 0x37, 0xFF)
                    .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
            }
        }
        if (buffer != null) source.endBatch(RenderType.lines());
    }

    private static Vec3 point(Vec3 from, Vec3 to, double amount) {
        // The sag is zero at both ends, where sin is 0, and deepest at the midpoint. For example,
        // at 10 blocks the depth is min(1.5, 0.7) = 0.7, so the middle hangs 0.7 lower; from about
        // 21.4 blocks onward it is capped at 1.5.
        double sag = Math.sin(Math.PI * amount) * Math.min(1.5D, from.distanceTo(to) * 0.07D);
        return from.lerp(to, amount).add(0D, -sag, 0D);
    }
}
