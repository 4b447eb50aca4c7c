/*
 * Checks the pack screen's logo, update banner, scrolling and click areas on a pack loaded at
 * start-up. The tests share one client, repo and exclusion list and run in @Order sequence, each
 * starting from the state the previous one left: test 1 excludes b-1.jar, and test 4 expects it
 * still excluded. Set-up makes three commits, writes a config holding only the repo URL, starts
 * the client and waits for the background load, so the screen opens on an already loaded pack.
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

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Logo, update banner and scrolling, on a pack loaded at start-up and never synced. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModpackScreenLayoutTest {
    @TempDir
    static Path tmp;
    static PackRepo repo;
    static Minecraft client;

    @BeforeAll
    static void start() throws Exception {
        repo = new PackRepo(tmp.resolve("repos"));
        repo.write("a-1.jar", "a").write("pack-icon.png", PackRepo.png(16)).commit("Add a");
        repo.write("b-1.jar", "b").commit("Add b");
        repo.write("c-1.jar", "c").commit("Add c");
        Path config = Files.createDirectories(tmp.resolve("game/config"));
        // Only lastRepoUrl is saved, so no synced commit is recorded, and the first test expects
        // the update banner.
        Files.writeString(config.resolve("ralberen_updater.json"), "{\"lastRepoUrl\": \"" + repo.url + "\"}");
        client = Minecraft.start(tmp.resolve("game"), RalberenUpdateSystem.class.getName());
        PackRepo.awaitStateLoad();
    }

    @AfterAll
    static void stop() {
        repo.close();
    }

    @Test
    @Order(1)
    void bannerLogoAndRowClicksLineUp() throws Exception {
        // Besides the banner and the newest commit, the logo is expected as a drawn texture with
        // the 16 px size of the PNG written in set-up.
        String frame = client.command("open");
        assertTrue(frame.contains("Updates available! Click Sync/Update to apply."));
        assertTrue(frame.contains("  • Add c"));
        assertTrue(frame.contains("ralberen_update_system:modpack_logo 16x16"));

        // The click lands 5 px below the y where the row's text is drawn, inside that row.
        client.command("click 20 " + (rowY(frame, "✓ b-1.jar") + 5));
        assertEquals(List.of("b-1.jar"), UpdateConfig.excludedMods);
    }

    @Test
    @Order(2)
    void halfAScrollMovesRowsFivePixels() throws Exception {
        // A scroll of -0.5 is expected to move rows up by 5 px, so a whole notch would move them
        // 10 px.
        int y = rowY(client.command(""), " a-1.jar");
        assertEquals(y - 5, rowY(client.command("scroll -0.5"), " a-1.jar"));
    }

    @Test
    @Order(3)
    void aLogoThatIsNoImageIsLeftOut() throws Exception {
        repo.write("pack-icon.png", "not a png").commit("Break logo");
        // The click at (340, 15) reloads the pack, and await waits until the new commit's message
        // is shown.
        client.command("click 340 15");
        String frame = await(client, "• Break logo");
        // pack-icon.png is now text that no longer decodes as an image, so no logo is drawn, while
        // the header still counts three mods, as the icon is no jar.
        assertFalse(frame.contains("modpack_logo"));
        assertTrue(frame.contains("vmaster • 3 mods"));
    }

    @Test
    @Order(4)
    void aClickBelowTheClippedListTogglesNothing() throws Exception {
        // Fifteen jars, m10 to m24, make the list longer than its clipped area.
        for (int i = 10; i < 25; i++) repo.write("m" + i + "-1.jar", "m");
        repo.commit("Add many");
        client.command("click 340 15");
        await(client, "• Add many");
        // y 205 lies below the list's clipped area; the exclusion list must stay as test 1 left
        // it.
        client.command("click 20 205");
        assertEquals(List.of("b-1.jar"), UpdateConfig.excludedMods);
    }
}
