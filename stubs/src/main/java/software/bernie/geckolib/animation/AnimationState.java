// Stand-in for GeckoLib's AnimationState: the data a controller's handler reads, and the way it sets the animation.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimationState<T extends GeoAnimatable> {
    private final AnimationController<T> controller;
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    /**
     * Built from the controller alone, while GeckoLib's state also carries the animatable, partial
     * tick and movement.
     */
    public AnimationState(AnimationController<T> controller) { this.controller = controller; }

    public <D> void setData(DataTicket<D> ticket, D value) { data.put(ticket, value); }
    @SuppressWarnings("unchecked") public <D> D getData(DataTicket<D> ticket) { return (D) data.get(ticket); }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
