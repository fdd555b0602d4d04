// Stand-in for Forge's PlayerEvent: events about a player (break speed, crafting, logging out)
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) { super(player); }

    @Override public Player getEntity() { return (Player) super.getEntity(); }

    public static class BreakSpeed extends PlayerEvent {
        private final BlockState state;
        private final BlockPos pos;
        private float newSpeed;

        /**
         * Keeps no original speed, which Forge's event still returns from getOriginalSpeed.
         */
        public BreakSpeed(Player player, BlockState state, float original, BlockPos pos) { super(player); this.state = state; this.newSpeed = original; this.pos = pos; }

        public BlockState getState() { return state; }
        public Optional<BlockPos> getPosition() { return Optional.ofNullable(pos); }
        public float getNewSpeed() { return newSpeed; }
        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final Container inventory;

        /**
         * Drops the crafted stack that Forge's event returns from getCrafting.
         */
        public ItemCraftedEvent(Player player, ItemStack crafting, Container inventory) { super(player); this.inventory = inventory; }

        public Container getInventory() { return inventory; }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
}
