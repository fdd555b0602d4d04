/*
 * Defines a lift rail block in two variants chosen by a constructor flag: plain rail and stop.
 * Using a stop on the server scans upward through rail and stop blocks for a lift drive block
 * entity. It asks the drive to travel to the stop's Y level, then shows the player one of two
 * translated action-bar messages.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LiftRailBlock extends Block {
   /**
    * True for the stop variant, which gets a wider shape and responds to use; plain rail passes.
    */
   private final boolean stop;

   public LiftRailBlock(boolean stop) {
      super(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
      this.stop = stop;
   }

   @Override
   protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
      // Units are sixteenths of a block: the stop is 12 by 10 across, the rail 8 by 8, both full
      // height.
      return this.stop ? Block.box(2.0D, 0.0D, 3.0D, 14.0D, 16.0D, 13.0D) : Block.box(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D);
   }

   @Override
   protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit) {
      if (!this.stop) {
         return InteractionResult.PASS;
      } else {
         if (!l.isClientSide) {
            boolean called = false;

            // Follow the rail column upwards until the drive is found or the column ends.
            for (int n = 1; n <= 67; n++) {
               BlockPos pos = p.above(n);
               // Ends the search at an unloaded chunk rather than reading blocks there.
               if (!l.hasChunkAt(pos)) {
                  break;
               }

               var block = l.getBlockState(pos).getBlock();
               // Checked before the rail test, so the drive's own block need not be rail.
               if (l.getBlockEntity(pos) instanceof LiftDriveEntity drive) {
                  called = drive.request(p.getY());
                  break;
               }

               // Any other block breaks the column, leaving called false.
               if (block != SyrofenTechnology.LIFT_RAIL.get() && block != SyrofenTechnology.LIFT_STOP.get()) {
                  break;
               }
            }

            player.displayClientMessage(Component.translatable("gui.lectoriatechnology." + (called ? "lift_called" : "lift_assembly")), true);
         }

         return InteractionResult.sidedSuccess(l.isClientSide);
      }
   }
}
