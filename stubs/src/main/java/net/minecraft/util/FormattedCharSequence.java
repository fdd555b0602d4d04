// Stand-in for Minecraft's FormattedCharSequence: one line of laid-out text (its plain string here).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
