// Stand-in for Minecraft's DropExperienceBlock: an ore block (experience drops are not modelled).
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;

public class DropExperienceBlock extends Block {
    public DropExperienceBlock(IntProvider experience, Properties properties) { super(properties); }
}
