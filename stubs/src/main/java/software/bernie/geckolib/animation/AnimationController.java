// Stand-in for GeckoLib's AnimationController: a named controller whose handler picks the animation; a new animation restarts its tick.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final int transitionTicks;
    protected final AnimationStateHandler<T> stateHandler;
    protected RawAnimation currentRawAnimation;
    protected boolean shouldResetTick;
    protected double tickOffset;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable; this.name = name; this.transitionTicks = transitionTicks; this.stateHandler = handler;
    }

    public void setAnimation(RawAnimation animation) {
        // A null animation throws here, where GeckoLib's controller stops instead.
        if (animation.equals(currentRawAnimation)) return;
        currentRawAnimation = animation;
        shouldResetTick = true;
    }

    /**
     * No animation speed multiplier applies here, unlike GeckoLib's.
     */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        return Math.max(tick - tickOffset, 0);
    }

    public interface AnimationStateHandler<A extends GeoAnimatable> { PlayState handle(AnimationState<A> state); }
}
