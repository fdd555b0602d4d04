// Stand-in for Minecraft's language: the en_us.json files under assets/<namespace>/lang/ on the classpath, and the game's %s and %1$s formatting
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public final class Lang {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> texts;

    // The key's text with the arguments in its places; a key with no text reads as the key
    public static synchronized String translate(String key, Object... args) {
        if (texts == null) {
            texts = new HashMap<>();
            DataFiles.read("assets", "lang").forEach((id, json) -> {
                if (id.getPath().equals("en_us")) json.entrySet().forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString()));
            });
        }
        String text = texts.getOrDefault(key, key);
        var out = new StringBuilder();
        var place = FORMAT.matcher(text);
        int end = 0, next = 0;
        while (place.find()) {
            out.append(text, end, place.start());
            end = place.end();
            if (place.group(2).equals("%")) { out.append('%'); continue; }
            int index = place.group(1) == null ? next++ : Integer.parseInt(place.group(1)) - 1;
            out.append(index >= args.length ? place.group() : args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]));
        }
        return out.append(text, end, text.length()).toString();
    }
}
