// Stand-in for Minecraft's GameOptions: keeps the key bindings in options.txt of the game folder.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private final Path file;

    public class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
    }

    /** write */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        for (class_304 binding : class_304.ALL) {
            lines.add("key_" + binding.translationKey + ":" + binding.boundKey.code());
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** load: the host reads the saved bindings once the mods have made theirs. */
    public void load() throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            int colon = line.lastIndexOf(':');
            for (class_304 binding : class_304.ALL) {
                if (colon > 0 && line.substring(0, colon).equals("key_" + binding.translationKey)) {
                    binding.method_1422(class_3675.method_15985(Integer.parseInt(line.substring(colon + 1)), 0));
                }
            }
        }
        class_304.method_1426();
    }
}
