/*
 * Tests GiteaAPI against a real git repository served over local HTTP by PackRepo, and tests
 * ModDownloader's sync into a temporary mods folder. The first test builds a two-commit repo and
 * checks each thing the API reads from it: manifest entries, the mod name, blob shas, the logo,
 * commit messages, the head sha and removed files. The second runs sync through a sequence of repo
 * changes and checks the updated/removed/added counts and the folder's contents after each one.
 * The third checks that names reaching outside the mods folder are neither written nor deleted.
 */
package com.ralberen.updatesystem;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.updatesystem.client.GiteaAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GiteaSyncTest {
    @TempDir
    Path tmp;

    @Test
    void apiReadsThePackFromTheRepo() throws Exception {
        try (PackRepo repo = new PackRepo(tmp)) {
            // The first commit adds two jars, a PNG and a text file, and the second deletes
            // old-mod.jar and notes.txt, so the head holds only some-mod-1.2.jar and
            // pack-icon.png.
            repo.write("some-mod-1.2.jar", "s").write("old-mod.jar", "o").write("pack-icon.png", PackRepo.png(8))
                    .write("notes.txt", "n").commit("Add pack\n\nWith details");
            String head = repo.delete("old-mod.jar").delete("notes.txt").commit("Remove old mod");
            GiteaAPI api = new GiteaAPI(repo.url);

            ModpackManifest manifest = api.fetchManifest();
            // Of the two files at head, only the jar is expected as a mod; the PNG is expected as
            // the logo instead.
            assertEquals(1, manifest.mods.size());
            ModpackManifest.ModEntry mod = manifest.mods.get(0);
            assertEquals("some-mod-1.2.jar", mod.file);
            // The expected name drops the version and .jar and turns the dash into a space:
            // some-mod-1.2.jar gives some mod.
            assertEquals("some mod", mod.name);
            // The sha must be git's blob id for that file at HEAD, which is also the id the
            // server's contents listing reports.
            assertEquals(repo.git("rev-parse", "HEAD:some-mod-1.2.jar"), mod.sha);
            assertEquals("pack-icon.png", manifest.logo);
            // Newest first, and only the first line of each message: the body after the blank line
            // in the first commit is dropped.
            assertEquals(List.of("Remove old mod", "Add pack"), api.fetchRecentCommits(5));
            assertEquals(head, api.fetchLatestCommitSha());
            // notes.txt was also deleted in the head commit but is not expected in this list.
            assertEquals(List.of("old-mod.jar"), api.fetchRemovedFiles(50));
            // A URL whose repo folder does not exist must give a null manifest; a thrown exception
            // would fail the test instead.
            assertNull(new GiteaAPI(repo.url.replace("/pack", "/missing")).fetchManifest());
        }
    }

    @Test
    void syncMakesModsHoldWhatTheRepoHolds() throws Exception {
        // The repos go in a subfolder so that the mods folder can sit beside them under the same
        // temporary directory.
        try (PackRepo repo = new PackRepo(tmp.resolve("repos"))) {
            // The second name holds a space, plus sign, brackets, hash and percent sign, which all
            // have to survive URL encoding when the file is downloaded.
            repo.write("a-1.jar", "a1").write("b c+ [1] #2 50%.jar", "b").write("c-1.jar", "c").commit("Pack");
            GiteaAPI api = new GiteaAPI(repo.url);
            Path mods = tmp.resolve("mods");

            int[] first = sync(api, mods);
            // Counts are {updated, removed, added}, in onDone's order; an empty mods folder takes
            // all three jars as added.
            assertArrayEquals(new int[] {0, 0, 3}, first);
            assertEquals("b", Files.readString(mods.resolve("b c+ [1] #2 50%.jar")));
            assertTrue(Files.exists(mods.resolve(".ralberen_shas.json")));

            // a-1.jar changes content, c-1.jar goes and d-1.jar is new, which should give exactly
            // one of each count.
            repo.write("a-1.jar", "a2").delete("c-1.jar").write("d-1.jar", "d").commit("Change pack");
            assertArrayEquals(new int[] {1, 1, 1}, sync(api, mods));
            assertEquals("a2", Files.readString(mods.resolve("a-1.jar")));
            // The listing must match exactly, so no removed jar or partial download may be left
            // behind.
            try (Stream<Path> files = Files.list(mods)) {
                assertEquals(Set.of("a-1.jar", "b c+ [1] #2 50%.jar", "d-1.jar", ".ralberen_shas.json"),
                        files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
            }

            repo.write("c-1.jar", "c").commit("Add c back");
            // The first sync brings c-1.jar back; the second, with nothing changed, must report
            // zero for every count.
            sync(api, mods);
            assertArrayEquals(new int[] {0, 0, 0}, sync(api, mods));
            assertTrue(Files.exists(mods.resolve("c-1.jar")));
        }
    }

    @Test
    void namesOutsideModsAreIgnored() throws Exception {
        Path mods = Files.createDirectories(tmp.resolve("mods"));
        Files.writeString(tmp.resolve("y.jar"), "keep");
        ModpackManifest manifest = new ModpackManifest();
        ModpackManifest.ModEntry entry = new ModpackManifest.ModEntry();
        // The manifest entry and the removed name both climb out of mods with "..", so a sync that
        // respected neither would touch tmp itself.
        entry.file = "../x.jar";
        manifest.mods = List.of(entry);

        // The test passes only if y.jar outside mods survives and x.jar is never created there.
        ModDownloader.syncMods(manifest, mods, "http://127.0.0.1:1", "owner", "pack", "master", List.of("../y.jar"), (c, t) -> {}, f -> {});

        assertTrue(Files.exists(tmp.resolve("y.jar")));
        assertFalse(Files.exists(tmp.resolve("x.jar")));
    }

    /** Syncs the repo's pack into mods and gives the updated, removed and added counts. */
    private static int[] sync(GiteaAPI api, Path mods) {
        // syncWithProgress reports only through callbacks, so onDone's counts are captured here;
        // get(0) throws if onDone never ran.
        List<int[]> done = new ArrayList<>();
        // The removed names come from the last 50 commits and are passed in alongside the
        // manifest.
        ModDownloader.syncWithProgress(api.fetchManifest(), mods, api.getBaseUrl(), api.getOwner(), api.getRepo(),
                api.getBranch(), api.fetchRemovedFiles(50), new ModDownloader.SyncCallback() {
                    public void onPhase(String phase) {}
                    public void onProgress(String file, int current, int total) {}
                    public void onDownloadProgress(long downloaded, long total) {}
                    public void onFoundUpdate(String file) {}
                    public void onFoundRemoval(String file) {}
                    public void onFoundMissing(String file) {}
                    public void onDone(int updated, int removed, int added) { done.add(new int[] {updated, removed, added}); }
                });
        return done.get(0);
    }
}
