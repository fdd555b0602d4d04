// Stand-in for GeckoLib's GeoItem: an animated item with its renderer provider; a stack's id is its identity here.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends GeoAnimatable {
    /**
     * Identity hash; GeckoLib stores a stack id.
     */
    static long getOrAssignId(ItemStack stack, ServerLevel level) { return System.identityHashCode(stack); }

    default boolean isPerspectiveAware() { return false; }
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
