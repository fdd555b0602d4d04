/*
 * Plays a machine's looping work animation, with the playback tick supplied by a
 * CrusherAnimationClock that is advanced by elapsed ticks and the block's ACTIVE state.
 */
package ru.syrofen.technology;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public final class CrusherAnimationController extends AnimationController<MachineEntity> {
    private final MachineEntity machine;
    private final CrusherAnimationClock clock = new CrusherAnimationClock();
    private double previousTick;

    public CrusherAnimationController(MachineEntity machine) {
        // The looped animation name is built from the machine kind's asset name plus ".work".
        super(machine, "mechanism", 0, state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation." + machine.kind().assetName() + ".work")));
        this.machine = machine;
    }

    @Override protected double adjustTick(double tick) {
        if (shouldResetTick) { clock.resetPhase(); previousTick = tick; return super.adjustTick(tick); }
        // Clamping turns a backwards tick into 0 and caps a long gap, such as 100 ticks, at 20.
        var elapsed = Math.clamp(tick - previousTick, 0.0, 20.0);
        previousTick = tick;
        return clock.advance(elapsed, machine.getBlockState().getValue(MachineBlock.ACTIVE));
    }
}
