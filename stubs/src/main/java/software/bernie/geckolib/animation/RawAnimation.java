// Stand-in for GeckoLib's RawAnimation: an ordered list of animation stages, equal when the stages are.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public record RawAnimation(List<Stage> stages) {
    public static RawAnimation begin() { return new RawAnimation(List.of()); }

    public RawAnimation thenLoop(String animation) { return then(animation, "loop"); }
    public RawAnimation thenPlayAndHold(String animation) { return then(animation, "hold_on_last_frame"); }

    /**
     * Returns a copy; GeckoLib's builder changes itself.
     */
    private RawAnimation then(String animation, String loopType) {
        var next = new ArrayList<>(stages);
        next.add(new Stage(animation, loopType));
        return new RawAnimation(List.copyOf(next));
    }

    public record Stage(String animationName, String loopType) {}
}
