// Stand-in for Minecraft's Component: chat text; translatable text reads through the language files with its arguments.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent empty() { return new MutableComponent(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent translatable(String key) { return new MutableComponent(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args); }
}
