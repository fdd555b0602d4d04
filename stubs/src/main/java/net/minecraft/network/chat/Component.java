// Stand-in for Minecraft's Component: chat text; translatable text reads as its key (no language files here).
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent empty() { return new MutableComponent(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent translatable(String key) { return new MutableComponent(key); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key); }
}
