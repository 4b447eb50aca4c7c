/*
 * Wraps the Gitea REST API for one repository branch, turning its top-level files and recent
 * commits into data for the updater. The constructor splits a repository URL into base URL, owner
 * and repo name, and every request URL is then built from those parts plus the fixed branch. Each
 * fetch goes through openConnection and handles failures itself: the error is logged and null or a
 * possibly empty list is returned. The logo is fetched in two steps: fetchLogo stores raw bytes in
 * a shared static buffer, and registerPendingLogo later turns them into a texture on the render
 * thread.
 */
package com.ralberen.updatesystem.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.ralberen.updatesystem.ModpackManifest;
import com.ralberen.updatesystem.RalberenUpdateSystem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class GiteaAPI {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    private final String baseUrl;
    private final String owner;
    private final String repo;
    private final String branch;

    public GiteaAPI(String repoUrl) {
        // Parse: <baseUrl>/<owner>/<repo>
        String url = repoUrl.endsWith("/") ? repoUrl.substring(0, repoUrl.length() - 1) : repoUrl;
        int lastSlash = url.lastIndexOf('/');
        int secondLastSlash = url.lastIndexOf('/', lastSlash - 1);
        this.repo = url.substring(lastSlash + 1);
        this.owner = url.substring(secondLastSlash + 1, lastSlash);
        this.baseUrl = url.substring(0, secondLastSlash);
        // The branch is fixed, and every request and download URL uses it.
        this.branch = "master";
    }

    /** Fetch entire repo as a modpack manifest via Gitea API */
    public ModpackManifest fetchManifest() {
        // Lists only the repository root at the branch, so jars inside subfolders never become mod
        // entries.
        String url = baseUrl + "/api/v1/repos/" + owner + "/" + repo
                + "/contents/?ref=" + branch;

        ModpackManifest manifest = new ModpackManifest();
        manifest.name = repo;
        manifest.description = owner + "/" + repo;
        manifest.version = branch;
        manifest.mods = new ArrayList<>();

        // Any failure, including a parse or missing-field error, discards the partly built
        // manifest and returns null.
        try (InputStreamReader reader = new InputStreamReader(openConnection(url))) {
            JsonArray arr = GSON.fromJson(reader, JsonArray.class);
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                String name = obj.get("name").getAsString();
                if (name.endsWith(".jar")) {
                    ModpackManifest.ModEntry entry = new ModpackManifest.ModEntry();
                    entry.file = name;
                    // Strips everything from the first "-digit" to the end, then turns dashes into
                    // spaces, so "create-fabric-0.5.jar" becomes "create fabric". A name with no
                    // "-digit" keeps its ".jar" suffix.
                    entry.name = name.replaceAll("-[\\d].*\\.jar$", "").replace("-", " ");
                    entry.version = "";
                    // Takes the sha field of the contents entry for this file.
                    entry.sha = obj.get("sha").getAsString();
                    entry.required = true;
                    manifest.mods.add(entry);
                } else if (name.equals("pack-icon.png")) {
                    // The logo is only recognised by this exact name at the root.
                    manifest.logo = "pack-icon.png";
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to fetch repo contents", e);
            return null;
        }

        return manifest;
    }

    /** Fetch latest commit SHA on the branch */
    public String fetchLatestCommitSha() {
        String url = baseUrl + "/api/v1/repos/" + owner + "/" + repo
                + "/commits?limit=1&sha=" + branch;

        try (InputStreamReader reader = new InputStreamReader(openConnection(url))) {
            JsonArray arr = GSON.fromJson(reader, JsonArray.class);
            // An empty commit list returns null, the same result as a failure.
            if (arr.size() > 0) {
                return arr.get(0).getAsJsonObject().get("sha").getAsString();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to fetch latest commit", e);
        }
        return null;
    }

    /** Fetch the first lines of recent commit messages */
    public List<String> fetchRecentCommits(int count) {
        String url = baseUrl + "/api/v1/repos/" + owner + "/" + repo
                + "/commits?limit=" + count + "&sha=" + branch;

        List<String> commits = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(openConnection(url))) {
            JsonArray arr = GSON.fromJson(reader, JsonArray.class);
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                JsonObject commit = obj.getAsJsonObject("commit");
                // Keeps only the first line of each commit message.
                String msg = commit.get("message").getAsString().split("\n")[0];
                commits.add(msg);
            }
        } catch (Exception e) {
            // On failure, returns the messages collected before the error, which may be none.
            LOGGER.error("Failed to fetch commits", e);
        }
        return commits;
    }

    /** Collect .jar files removed in the recent commits */
    public List<String> fetchRemovedFiles(int commitCount) {
        // Get a list of recent commit SHAs
        String url = baseUrl + "/api/v1/repos/" + owner + "/" + repo
                + "/commits?limit=" + commitCount + "&sha=" + branch;

        List<String> removed = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(openConnection(url))) {
            JsonArray commits = GSON.fromJson(reader, JsonArray.class);
            for (JsonElement el : commits) {
                String sha = el.getAsJsonObject().get("sha").getAsString();
                // Makes one extra request per commit, so commitCount commits cost commitCount + 1
                // requests. Paths are not deduplicated, so a jar removed in two commits appears
                // twice.
                removed.addAll(fetchDeletedInCommit(sha));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to fetch commits for removals", e);
        }
        return removed;
    }

    private List<String> fetchDeletedInCommit(String sha) {
        // Get the changed files of a specific commit
        String url = baseUrl + "/api/v1/repos/" + owner + "/" + repo
                + "/git/commits/" + sha;

        List<String> deleted = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(openConnection(url))) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // A response without "files" yields an empty list.
            if (obj.has("files")) {
                JsonArray files = obj.getAsJsonArray("files");
                for (JsonElement f : files) {
                    JsonObject file = f.getAsJsonObject();
                    String status = file.get("status").getAsString();
                    String filename = file.get("filename").getAsString();
                    // Only entries with status "removed" whose path ends in ".jar" are kept. The
                    // full path is stored, not just the file name.
                    if ("removed".equals(status) && filename.endsWith(".jar")) {
                        deleted.add(filename);
                    }
                }
            }
        } catch (Exception e) {
            // Logged at debug level, and an empty list comes back, so one failing commit does not
            // stop fetchRemovedFiles from checking the rest.
            LOGGER.debug("Could not get diff for commit {}", sha);
        }
        return deleted;
    }

    /** Download the logo bytes; the texture is created later by registerPendingLogo() */
    public ResourceLocation fetchLogo(String logoPath) {
        // Uses the same raw-file URL form as getDownloadUrl.
        String url = baseUrl + "/" + owner + "/" + repo + "/raw/branch/" + branch + "/" + logoPath;
        try (InputStream in = openConnection(url)) {
            // Both paths return null; the caller gets the image through pendingLogoData and
            // registerPendingLogo.
            pendingLogoData = in.readAllBytes();
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to fetch logo", e);
            return null;
        }
    }

    /**
     * Written by fetchLogo on any thread and read and cleared by registerPendingLogo; volatile
     * makes the write visible across threads. A second fetch before registration overwrites the
     * first bytes.
     */
    public static volatile byte[] pendingLogoData = null;

    /** Call this on the render thread to create the texture from the downloaded logo */
    public static ResourceLocation registerPendingLogo() {
        // Returns null cheaply when nothing is pending, so it can be polled repeatedly.
        if (pendingLogoData == null) return null;
        try {
            NativeImage image = NativeImage.read(pendingLogoData);
            DynamicTexture texture = new DynamicTexture(image);
            // The location is fixed, so each registration reuses the same id for the new texture.
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(RalberenUpdateSystem.MOD_ID, "modpack_logo");
            Minecraft.getInstance().getTextureManager().register(loc, texture);
            pendingLogoData = null;
            return loc;
        } catch (Exception e) {
            LOGGER.error("Failed to register logo texture", e);
            // Also cleared on failure, so an unreadable image is not retried on every call.
            pendingLogoData = null;
            return null;
        }
    }

    /** Raw download URL of a file by its path in the repo */
    public String getDownloadUrl(String filename) {
        return baseUrl + "/" + owner + "/" + repo
                + "/raw/branch/" + branch + "/" + filename;
    }

    public String getBranch() { return branch; }

    public String getBaseUrl() { return baseUrl; }

    public String getOwner() { return owner; }
    public String getRepo() { return repo; }

    /**
     * Connect and read each time out after 10 seconds. The caller owns and closes the returned
     * stream, and an HTTP error status makes getInputStream throw, which the fetch methods catch.
     */
    private InputStream openConnection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn.getInputStream();
    }
}
