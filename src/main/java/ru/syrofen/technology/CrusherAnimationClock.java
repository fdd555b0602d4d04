package ru.syrofen.technology;

public final class CrusherAnimationClock {
    private double speed;
    private double phase;

    public double advance(double ticks, boolean working) {
        var target = working ? 1.0 : 0.0;
        // Speed ramps linearly over 20 ticks; phase integrates the ramp, then the settled speed
        var rampTicks = Math.min(ticks, Math.abs(target - speed) * 20.0);
        var next = Math.clamp(speed + (working ? 1.0 : -1.0) * rampTicks / 20.0, 0.0, 1.0);
        phase += 0.5 * (speed + next) * rampTicks + next * (ticks - rampTicks);
        speed = next;
        return phase;
    }

    public double speed() { return speed; }
    public void resetPhase() { phase = 0; }
}
