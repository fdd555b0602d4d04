// Stand-in for Minecraft's MutableComponent: a literal text or a translation key with its arguments, and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import standin.Lang;

public class MutableComponent implements Component {
    private final String text;
    @Nullable private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this(text, null); }
    MutableComponent(String key, @Nullable Object[] args) { this.text = key; this.args = args; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    @Override public String getString() {
        var out = new StringBuilder(args == null ? text : Lang.translate(text, args));
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }
}
