// Stand-in for NeoForge's FMLPaths: folders under a game directory that the host sets.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return gameDir.resolve(folder);
    }

    /** Sets the game directory and creates its folders, as the loader does at start. */
    public static void setGameDir(Path dir) throws IOException {
        gameDir = dir;
        for (FMLPaths path : values()) Files.createDirectories(path.get());
    }
}
