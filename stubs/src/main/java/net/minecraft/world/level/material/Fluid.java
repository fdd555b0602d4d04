// Stand-in for Minecraft's Fluid: a fluid kind with its tag, source state and the block it places.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Fluid {
    private final Supplier<Block> block;
    @Nullable private final TagKey<Fluid> tag;
    private final FluidState source;

    public Fluid(Supplier<Block> block, @Nullable TagKey<Fluid> tag) {
        this.block = block; this.tag = tag; this.source = new FluidState(this);
    }

    public FluidState defaultFluidState() { return source; }
    /**
     * Each fluid here has at most one tag, unlike Minecraft's tag lookup.
     */
    public boolean is(TagKey<Fluid> tag) { return tag.equals(this.tag); }
    Block block() { return block.get(); }
}
