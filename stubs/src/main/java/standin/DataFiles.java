// Stand-in for Minecraft's resource manager: the JSON files under data/<namespace>/<kind>/ (or assets/) on the classpath, by id
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class DataFiles {
    public static Map<ResourceLocation, JsonObject> read(String kind) { return read("data", kind); }

    public static Map<ResourceLocation, JsonObject> read(String root, String kind) {
        var found = new LinkedHashMap<ResourceLocation, JsonObject>();
        try {
            for (var url : Collections.list(DataFiles.class.getClassLoader().getResources(root))) {
                var uri = url.toURI();
                if (uri.getScheme().equals("jar")) try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) {}
                try (var namespaces = Files.list(Path.of(uri))) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        Path dir = namespace.resolve(kind);
                        if (!Files.isDirectory(dir)) continue;
                        try (var files = Files.walk(dir)) {
                            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                String path = dir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                                // A file that fails to parse or is not a JSON object aborts the
                                // whole read with IllegalStateException, while Minecraft's JSON
                                // loaders log such a file and skip it.
                                found.put(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5)),
                                    JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { throw new IllegalStateException("Cannot read " + root + "/*/" + kind, e); }
        return found;
    }
}
