/*
 * Drives the pack screen through the order a player follows: loading a URL, excluding a mod,
 * installing and then syncing after the repo changes. The tests share one client, repo and mods
 * folder and run in @Order sequence, each depending on what the earlier ones left. The client
 * starts with no config file, so the first open shows an empty screen. own-mod.jar, which is not
 * in the pack, is put in mods to check that install and sync leave unrelated jars alone.
 */
package com.ralberen.updatesystem.client;

import static com.ralberen.updatesystem.PackRepo.await;
import static com.ralberen.updatesystem.PackRepo.rowY;
import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.updatesystem.PackRepo;
import com.ralberen.updatesystem.RalberenUpdateSystem;
import com.ralberen.updatesystem.UpdateConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The screen's jobs in the order a player does them, through the stand-in client. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModpackScreenTest {
    @TempDir
    static Path tmp;
    static PackRepo repo;
    static Minecraft client;
    static Path mods;

    @BeforeAll
    static void start() throws Exception {
        repo = new PackRepo(tmp.resolve("repos"));
        repo.write("a-1.jar", "a1").write("b-1.jar", "b").write("c-1.jar", "c").commit("Pack");
        client = Minecraft.start(tmp.resolve("game"), RalberenUpdateSystem.class.getName());
        mods = tmp.resolve("game/mods");
        // This write needs game/mods to exist already, so start is expected to have created it.
        Files.writeString(mods.resolve("own-mod.jar"), "mine");
    }

    @AfterAll
    static void stop() {
        repo.close();
    }

    @Test
    @Order(1)
    void loadShowsThePackAndSavesTheUrl() throws Exception {
        String empty = client.command("open");
        assertTrue(empty.contains("Install Mods"));
        // With no URL entered, the load click must leave the frame unchanged and write no config.
        assertEquals(empty, client.command("click 340 15"));
        assertFalse(Files.exists(tmp.resolve("game/config/ralberen_updater.json")));

        // Clicking at (20, 15) focuses the URL box, which the type command then fills.
        client.command("click 20 15");
        client.command("type " + repo.url.replace("/pack", "/missing"));
        client.command("click 340 15");
        // The server answers 404 for a repo folder that does not exist, and the screen must report
        // that as a load failure.
        await(client, "Failed to load repo contents");

        client.command("click 20 15");
        client.command("type " + repo.url);
        client.command("click 340 15");
        String frame = await(client, "✓ c-1.jar");
        assertTrue(frame.contains("vmaster • 3 mods"));
        // The count of 1 is own-mod.jar, the only file in mods at this point.
        assertTrue(frame.contains("Your mods (1):"));
        assertTrue(frame.contains("• Pack"));
        // The URL is saved only after a successful load, unlike the empty click above.
        assertTrue(Files.readString(tmp.resolve("game/config/ralberen_updater.json")).contains(repo.url));
    }

    @Test
    @Order(2)
    void clickingARowTogglesItsExclusion() throws Exception {
        int y = rowY(client.command(""), "✓ b-1.jar");
        // Each click on the row flips its mark and the exclusion list together.
        assertTrue(client.command("click 20 " + (y + 5)).contains("✗ b-1.jar"));
        assertEquals(List.of("b-1.jar"), UpdateConfig.excludedMods);
        assertTrue(client.command("click 20 " + (y + 5)).contains("✓ b-1.jar"));
        assertTrue(UpdateConfig.excludedMods.isEmpty());
        // A third click leaves b-1.jar excluded, and the saved config must list it, so the install
        // below skips it.
        client.command("click 20 " + (y + 5));
        assertTrue(Files.readString(tmp.resolve("game/config/ralberen_updater.json")).contains("b-1.jar"));
    }

    @Test
    @Order(3)
    void installDownloadsThePackButExcludedJars() throws Exception {
        // The button at (220, 216) installs here and syncs once installed.
        client.command("click 220 216");
        await(client, "Installed! Restart to apply.");
        // b-1.jar is excluded and stays out, while own-mod.jar is untouched.
        assertEquals(Set.of("a-1.jar", "c-1.jar", "own-mod.jar"), jars());
        assertEquals("a1", Files.readString(mods.resolve("a-1.jar")));
        assertTrue(UpdateConfig.installed);
        // After install, the synced commit is the repo head.
        assertEquals(repo.git("rev-parse", "HEAD"), UpdateConfig.lastSyncedCommit);
    }

    @Test
    @Order(4)
    void syncBringsModsToTheNewPack() throws Exception {
        // a-1.jar changes, c-1.jar is deleted and d-1.jar added in one commit.
        repo.write("a-1.jar", "a2").delete("c-1.jar").write("d-1.jar", "d").commit("Change pack");
        String frame = client.command("open");
        assertTrue(frame.contains("Sync/Update"));
        // An excluded jar is fetched and deleted again on every sync, so b is taken back first
        client.command("click 20 " + (rowY(frame, "✗ b-1.jar") + 5));
        client.command("click 220 216");
        await(client, "Sync complete! Restart to apply.");
        // c-1.jar is gone, while b-1.jar and d-1.jar were fetched and own-mod.jar kept.
        assertEquals(Set.of("a-1.jar", "b-1.jar", "d-1.jar", "own-mod.jar"), jars());
        assertEquals("a2", Files.readString(mods.resolve("a-1.jar")));
        // A second sync right after, with nothing changed, must report the pack as up to date.
        client.command("click 220 216");
        await(client, "Up to date!");
    }

    private static Set<String> jars() throws Exception {
        try (Stream<Path> files = Files.list(mods)) {
            // Only .jar names are kept, so the sync's own record file in mods does not count.
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).collect(Collectors.toSet());
        }
    }
}
