/*
 * Holds fixed recipe tables for three machine kinds (CNC, chip and assembly) and matches the chart
 * item in a machine's slot against them. Each recipe's blueprint key is joined to a kind-specific
 * prefix to form an item id, which is resolved through the Forge item registry. The int overloads
 * route kind 2 to assembly and hand every other kind to the boolean overloads.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ProductionRecipes {
    /**
     * inputs and amounts are paired by index, so both arrays need the same length; count is how
     * many output items one run yields.
     */
    public record Recipe(String blueprint, String output, int count, String[] inputs, int[] amounts,
                         int ticks, EnergyTier tier, String waste) {}

    /**
     * A recipe here is chosen by an item named "blueprint_" plus its key, e.g. "blueprint_gear"
     * selects steel_gear.
     */
    public static final List<Recipe> CNC = List.of(
            r("gear","steel_gear",1,new String[]{"steel_ingot"},new int[]{2},200,EnergyTier.MV,"steel_shavings"),
            r("shaft","steel_shaft",1,new String[]{"steel_ingot"},new int[]{2},160,EnergyTier.MV,"steel_shavings"),
            r("screw","steel_screw",8,new String[]{"steel_ingot"},new int[]{1},120,EnergyTier.MV,"steel_shavings"),
            r("housing","precision_housing",1,new String[]{"machine_casing","iron_plate"},new int[]{1,2},320,EnergyTier.MV,"iron_shavings"),
            r("wafer","silicon_wafer",4,new String[]{"silicon_ingot"},new int[]{1},240,EnergyTier.MV,"")
    );

    /**
     * Chosen by "scheme_" plus the key; only the processor recipe needs the HV tier.
     */
    public static final List<Recipe> CHIPS = List.of(
            r("basic","basic_chip",1,new String[]{"blank_pcb","copper_wire","silicon_wafer","minecraft:redstone"},new int[]{1,2,1,1},300,EnergyTier.MV,""),
            r("advanced","advanced_chip",1,new String[]{"basic_chip","gold_plate","silicon_wafer","minecraft:redstone"},new int[]{2,1,2,2},500,EnergyTier.MV,""),
            r("processor","processor_chip",1,new String[]{"advanced_chip","titanium_ingot","silicon_wafer","minecraft:diamond"},new int[]{2,1,4,1},800,EnergyTier.HV,"")
    );

    /**
     * Chosen by "assembly_plan_" plus the key; the inputs are outputs of the CNC and chip tables,
     * e.g. the motor takes steel_shaft and steel_screw from CNC.
     */
    public static final List<Recipe> ASSEMBLY = List.of(
            r("motor","electric_motor",1,new String[]{"steel_shaft","copper_wire","steel_screw","minecraft:redstone"},new int[]{1,4,2,1},200,EnergyTier.MV,""),
            r("circuit","basic_circuit",2,new String[]{"blank_pcb","basic_chip","copper_wire","minecraft:redstone"},new int[]{1,1,2,2},240,EnergyTier.MV,""),
            r("servo","servo_drive",1,new String[]{"electric_motor","steel_gear","advanced_chip","steel_screw"},new int[]{1,2,1,4},320,EnergyTier.MV,""),
            r("control","control_unit",1,new String[]{"precision_housing","processor_chip","copper_wire","steel_screw"},new int[]{1,1,4,4},400,EnergyTier.MV,""),
            r("arm","robotic_arm",1,new String[]{"steel_shaft","servo_drive","control_unit","steel_screw"},new int[]{2,2,1,8},600,EnergyTier.MV,""),
            r("pump","pump_module",1,new String[]{"electric_motor","steel_gear","precision_housing","steel_screw"},new int[]{1,1,1,4},280,EnergyTier.MV,"")
    );

    public static Recipe find(int kind, ItemStack chart) {
        // kind 1 means chips, and any value other than 1 or 2 falls through to the CNC table.
        if (kind != 2) return find(kind == 1, chart);
        // The first recipe in list order whose plan item matches wins; null means no match.
        for (Recipe recipe : ASSEMBLY) if (chart.is(item("assembly_plan_" + recipe.blueprint()))) return recipe;
        return null;
    }

    /**
     * Assembly needs the toolkit; other kinds use the chip/CNC rule below.
     */
    public static boolean tool(int kind, ItemStack stack) { return kind == 2 ? stack.is(item("assembly_toolkit")) : tool(kind == 1, stack); }

    private static Recipe r(String blueprint, String output, int count, String[] inputs, int[] amounts,
                            int ticks, EnergyTier tier, String waste) {
        return new Recipe(blueprint, output, count, inputs, amounts, ticks, tier, waste);
    }

    public static Item item(String id) {
        // Ids with a colon keep their namespace, e.g. "minecraft:diamond"; bare ids such as "gear"
        // become "lectoriatechnology:gear".
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id.contains(":") ? id : "lectoriatechnology:" + id));
    }

    // Рецепт по чертежу (ЧПУ) или схеме (чипы) в слоте станка.
    public static Recipe find(boolean chip, ItemStack chart) {
        // The boolean picks both the table and the prefix, so the two always stay matched.
        for (Recipe recipe : chip ? CHIPS : CNC)
            if (chart.is(item((chip ? "scheme_" : "blueprint_") + recipe.blueprint()))) return recipe;
        return null;
    }

    // Для чипов нужна кассета, для ЧПУ — титановая или вольфрамовая фреза.
    public static boolean tool(boolean chip, ItemStack stack) {
        // For CNC, either cutter is enough.
        return chip ? stack.is(item("chip_cassette")) : stack.is(item("titanium_cutter")) || stack.is(item("tungsten_cutter"));
    }
}
