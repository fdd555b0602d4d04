// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its GameTests name, registered as in the game.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A plain block here, while Minecraft's diamond ore is a DropExperienceBlock that drops 3 to 7
 * experience when mined.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1).noLootTable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_BLOCK =
            register("diamond_block", new Block(Properties.of().strength(5).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().strength(3).requiresCorrectToolForDrops()));
    public static final Block IRON_ORE = register("iron_ore",
            new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore",
            new DropExperienceBlock(ConstantInt.of(0), Properties.ofFullCopy(IRON_ORE).strength(4.5F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().strength(2)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops()));
    public static final Block REDSTONE_BLOCK =
            register("redstone_block", new PoweredBlock(Properties.of().strength(5).requiresCorrectToolForDrops()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid().lightLevel(state -> 15)));
    /**
     * A plain block here, while Minecraft's fire is a FireBlock with its own spreading and
     * burning-out logic.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().replaceable().noCollission().noLootTable().lightLevel(state -> 15)));
    public static final Block SOUL_FIRE =
            register("soul_fire", new Block(Properties.of().replaceable().noCollission().noLootTable().lightLevel(state -> 10)));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().noCollission().strength(-1).noLootTable()));

    private static Properties liquid() { return Properties.of().replaceable().noCollission().strength(100).noLootTable(); }

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }
}
