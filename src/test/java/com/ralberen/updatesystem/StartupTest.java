/*
 * Checks what the mod does when Minecraft starts it with a saved config that names a repo.
 * Start-up must delete the jars listed as excluded, load each config field into UpdateConfig, and
 * begin loading the pack into ModpackState in the background. Pending changes are expected while
 * the saved commit differs from the repo head, and none once it equals the head.
 */
package com.ralberen.updatesystem;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.updatesystem.client.ModpackState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    Path tmp;

    @Test
    void startDeletesExcludedJarsAndLoadsTheSavedPack() throws Exception {
        try (PackRepo repo = new PackRepo(tmp.resolve("repos"))) {
            repo.write("a-1.0.jar", "a").commit("Add a");
            String head = repo.write("b-2.0.jar", "b").commit("Add b");
            Path game = tmp.resolve("game");
            Files.createDirectories(game.resolve("mods"));
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("mods/excluded.jar"), "x");
            Files.writeString(game.resolve("mods/kept.jar"), "k");
            // The saved commit "old" matches no commit in the repo, and excluded.jar is listed for
            // exclusion while kept.jar is not.
            Files.writeString(game.resolve("config/ralberen_updater.json"), "{\"lastRepoUrl\": \"" + repo.url
                    + "\", \"lastSyncedCommit\": \"old\", \"installed\": true, \"excludedMods\": [\"excluded.jar\"]}");

            // The deletion and config values are checked as soon as start returns, with no
            // waiting, while the pack load is awaited before its checks.
            Minecraft.start(game, RalberenUpdateSystem.class.getName());

            assertFalse(Files.exists(game.resolve("mods/excluded.jar")));
            assertTrue(Files.exists(game.resolve("mods/kept.jar")));
            assertEquals(repo.url, UpdateConfig.lastRepoUrl);
            assertEquals("old", UpdateConfig.lastSyncedCommit);
            assertTrue(UpdateConfig.installed);
            assertEquals(List.of("excluded.jar"), UpdateConfig.excludedMods);

            PackRepo.awaitStateLoad();
            assertTrue(ModpackState.loaded);
            assertEquals(2, ModpackState.manifest.mods.size());
            // Commit messages are expected newest first.
            assertEquals(List.of("Add b", "Add a"), ModpackState.recentCommits);
            assertTrue(ModpackState.hasPendingChanges);

            // The pack at the synced commit has nothing pending
            UpdateConfig.lastSyncedCommit = head;
            // The load is run again and awaited, because the first load happened while the saved
            // commit was still "old".
            ModpackState.load(repo.url);
            PackRepo.awaitStateLoad();
            assertFalse(ModpackState.hasPendingChanges);
        }
    }
}
