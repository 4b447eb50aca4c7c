/*
 * Brings a local mods directory in line with a modpack manifest whose jars are served from a
 * repository branch over HTTP. syncWithProgress first plans the work by checking the given removed
 * names and comparing each manifest entry's sha with a JSON sha cache kept in the mods directory.
 * It then runs fixed phases in order (delete outdated, delete removed, download updated, download
 * missing), reporting each step through a SyncCallback. The cache is read once at the start and
 * written once at the end, and it changes only for files deleted or downloaded successfully in
 * this run. syncMods adapts the callback to two plain consumers.
 */
package com.ralberen.updatesystem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class ModDownloader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /**
     * Receives every event of a sync. onProgress gives a 1-based position within the current
     * phase's list. onDownloadProgress gets a total of -1 when the server sends no length. onDone
     * gets the planned counts, not the number of successes.
     */
    public interface SyncCallback {
        void onPhase(String phase);
        void onProgress(String file, int current, int total);
        void onDownloadProgress(long downloaded, long total);
        void onFoundUpdate(String file);
        void onFoundRemoval(String file);
        void onFoundMissing(String file);
        void onDone(int updated, int removed, int added);
    }

    public static void syncWithProgress(ModpackManifest manifest, Path modsDir, String baseUrl, String owner, String repo, String branch, List<String> removedFiles, SyncCallback cb) {
        // These early exits and the one below return without calling onDone.
        if (manifest == null || manifest.mods == null) return;
        try { Files.createDirectories(modsDir); } catch (Exception e) { return; }

        // Maps each manifest file name to the sha last installed for it; no hash is ever computed
        // from the jar itself.
        Path shaFile = modsDir.resolve(".ralberen_shas.json");
        Map<String, String> storedShas = loadShas(shaFile);
        cb.onPhase("Comparing hashes...");
        List<ModpackManifest.ModEntry> toUpdate = new ArrayList<>();
        List<ModpackManifest.ModEntry> toAdd = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();

        // removedFiles must be non-null. A name is queued only if its file still exists on disk.
        for (String file : removedFiles) {
            // A jar that a later commit added back is still in the pack and stays.
            if (manifest.mods.stream().anyMatch(m -> file.equals(m.file))) continue;
            Path target = resolveInside(modsDir, file);
            if (target == null) { LOGGER.warn("Ignoring removal outside mods directory: {}", file); continue; }
            if (Files.exists(target)) {
                toRemove.add(file);
                cb.onFoundRemoval(file);
            }
        }

        int total = manifest.mods.size();
        // Progress is reported for every entry, skipped ones included; the third of 40 mods
        // reports 3/40.
        for (int i = 0; i < total; i++) {
            ModpackManifest.ModEntry mod = manifest.mods.get(i);
            cb.onProgress(mod.file, i + 1, total);
            Path target = resolveInside(modsDir, mod.file);
            if (target == null) { LOGGER.warn("Ignoring mod entry outside mods directory: {}", mod.file); continue; }
            if (Files.exists(target)) {
                // A jar on disk with no cache entry, or an entry whose manifest sha is null,
                // counts as outdated and is replaced.
                if (mod.sha != null && mod.sha.equals(storedShas.get(mod.file))) continue;
                toUpdate.add(mod);
                cb.onFoundUpdate(mod.file);
            } else {
                toAdd.add(mod);
                cb.onFoundMissing(mod.file);
            }
        }

        // Outdated jars are deleted and their cache entries dropped before downloading. If the
        // later download fails, the next run finds the file missing and adds it.
        if (!toUpdate.isEmpty()) {
            cb.onPhase("Removing outdated mods...");
            for (int i = 0; i < toUpdate.size(); i++) {
                ModpackManifest.ModEntry mod = toUpdate.get(i);
                cb.onProgress(mod.file, i + 1, toUpdate.size());
                // No containment check is needed here: only entries that passed resolveInside
                // during planning were queued.
                Path target = modsDir.resolve(mod.file);
                try { Files.deleteIfExists(target); storedShas.remove(mod.file); }
                catch (Exception e) { LOGGER.error("Failed to delete: {}", mod.file, e); }
            }
        }
        if (!toRemove.isEmpty()) {
            cb.onPhase("Removing deleted mods...");
            for (int i = 0; i < toRemove.size(); i++) {
                String file = toRemove.get(i);
                cb.onProgress(file, i + 1, toRemove.size());
                Path target = modsDir.resolve(file);
                try { Files.deleteIfExists(target); storedShas.remove(file); }
                catch (Exception e) { LOGGER.error("Failed to delete: {}", file, e); }
            }
        }
        if (!toUpdate.isEmpty()) {
            cb.onPhase("Downloading updated mods...");
            for (int i = 0; i < toUpdate.size(); i++) {
                ModpackManifest.ModEntry mod = toUpdate.get(i);
                cb.onProgress(mod.file, i + 1, toUpdate.size());
                Path target = modsDir.resolve(mod.file);
                String url = buildUrl(baseUrl, owner, repo, branch, mod.file);
                // The sha is recorded only on success, so a failed download is retried on the next
                // sync.
                if (downloadMod(target, url, cb)) storedShas.put(mod.file, mod.sha);
            }
        }
        if (!toAdd.isEmpty()) {
            cb.onPhase("Downloading missing mods...");
            for (int i = 0; i < toAdd.size(); i++) {
                ModpackManifest.ModEntry mod = toAdd.get(i);
                cb.onProgress(mod.file, i + 1, toAdd.size());
                Path target = modsDir.resolve(mod.file);
                String url = buildUrl(baseUrl, owner, repo, branch, mod.file);
                if (downloadMod(target, url, cb)) storedShas.put(mod.file, mod.sha);
            }
        }
        // Saved even when some deletes or downloads failed, so successful ones are not repeated.
        saveShas(shaFile, storedShas);
        cb.onDone(toUpdate.size(), toRemove.size(), toAdd.size());
    }

    /**
     * Reports current/total and the file name for each step, then (1, 1) and an empty name when
     * done; all other events are dropped.
     */
    public static void syncMods(ModpackManifest manifest, Path modsDir, String baseUrl, String owner, String repo, String branch, List<String> removedFiles, BiConsumer<Integer, Integer> progress, Consumer<String> currentFile) {
        syncWithProgress(manifest, modsDir, baseUrl, owner, repo, branch, removedFiles, new SyncCallback() {
            public void onPhase(String p) {}
            public void onProgress(String f, int c, int t) { progress.accept(c, t); currentFile.accept(f); }
            public void onDownloadProgress(long d, long t) {}
            public void onFoundUpdate(String f) {}
            public void onFoundRemoval(String f) {}
            public void onFoundMissing(String f) {}
            public void onDone(int u, int r, int a) { progress.accept(1, 1); currentFile.accept(""); }
        });
    }

    /**
     * Returns the normalized absolute target, or null if it escapes or equals the base. With base
     * /game/mods, "../config/x.jar" normalizes to /game/config/x.jar and is rejected, and "."
     * resolves to the base itself and is rejected too.
     */
    private static Path resolveInside(Path base, String file) {
        if (file == null) return null;
        Path root = base.toAbsolutePath().normalize();
        Path target = root.resolve(file).normalize();
        return target.startsWith(root) && !target.equals(root) ? target : null;
    }

    private static String buildUrl(String baseUrl, String owner, String repo, String branch, String file) {
        // URLEncoder form-encodes spaces as "+", which is turned into %20 for a path, so "My
        // Mod.jar" becomes "My%20Mod.jar". A "/" inside the name is encoded as %2F.
        return baseUrl + "/" + owner + "/" + repo + "/raw/branch/" + branch + "/" + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns true only for an HTTP 200 response that streamed to the end without an exception;
     * callers use this to decide whether to record the sha.
     */
    private static boolean downloadMod(Path target, String url, SyncCallback cb) {
        LOGGER.info("Downloading: {}", target.getFileName());
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            int status = conn.getResponseCode();
            if (status != 200) { LOGGER.error("Failed to download {}: HTTP {}", target.getFileName(), status); return false; }

            // -1 when the response has no known length.
            long totalBytes = conn.getContentLengthLong();
            long downloaded = 0;
            cb.onDownloadProgress(0, totalBytes);

            // Creates the target or truncates an existing one.
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    downloaded += read;
                    cb.onDownloadProgress(downloaded, totalBytes);
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to download: {}", target.getFileName(), e);
            return false;
        }
    }

    /**
     * A missing or unreadable cache gives an empty map, so every existing jar will be treated as
     * outdated and downloaded again.
     */
    private static Map<String, String> loadShas(Path file) {
        try { if (Files.exists(file)) return GSON.fromJson(Files.readString(file), new TypeToken<HashMap<String, String>>(){}.getType()); } catch (Exception e) { LOGGER.error("Failed to load sha cache", e); }
        return new HashMap<>();
    }

    private static void saveShas(Path file, Map<String, String> shas) {
        // Overwrites the whole cache file; a failure is only logged.
        try { Files.writeString(file, GSON.toJson(shas)); } catch (Exception e) { LOGGER.error("Failed to save sha cache", e); }
    }
}
