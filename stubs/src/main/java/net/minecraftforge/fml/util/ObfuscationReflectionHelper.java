// Stand-in for Forge's ObfuscationReflectionHelper: finds a field by its SRG name through a table of the names the mod uses
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.util.Map;

public final class ObfuscationReflectionHelper {
    private static final Map<String, String> SRG = Map.of("f_9737_", "aboveGroundTickCount");

    public static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(SRG.getOrDefault(name, name));
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + type.getName(), e);
        }
    }
}
