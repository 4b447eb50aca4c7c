/*
 * Static state shared between screens and filled by a background load: the api, manifest, logo
 * texture and recent commits. load also compares the remote latest commit with the last synced one
 * to set hasPendingChanges, which ModpackScreen shows as a banner and clears after a sync.
 * ModpackScreen copies these fields at init and writes them back after its own successful load.
 */
package com.ralberen.updatesystem.client;

import com.mojang.logging.LogUtils;
import com.ralberen.updatesystem.ModpackManifest;
import com.ralberen.updatesystem.UpdateConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class ModpackState {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile because the load thread writes these fields and the render thread reads them.
     */
    public static volatile GiteaAPI api;
    public static volatile ModpackManifest manifest;
    public static volatile ResourceLocation logoTexture;
    public static volatile boolean loaded = false;
    /**
     * While true, further load calls return at once.
     */
    public static volatile boolean loading = false;
    public static volatile boolean hasPendingChanges = false;
    /**
     * Cleared by the screen's sync; nothing shown here adds to them.
     */
    public static final List<String> pendingUpdates = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> pendingRemovals = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> pendingMissing = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> recentCommits = Collections.synchronizedList(new ArrayList<>());

    /**
     * Does nothing when no repository URL was saved.
     */
    public static void loadFromConfig() {
        String url = UpdateConfig.lastRepoUrl;
        if (url == null || url.isEmpty()) return;
        load(url);
    }

    public static void load(String url) {
        if (loading) return;
        loading = true;
        loaded = false;
        // Only the logo is cleared up front; api and manifest keep their old values until the
        // thread replaces them.
        logoTexture = null;

        new Thread(() -> {
            try {
                api = new GiteaAPI(url);
                manifest = api.fetchManifest();
                if (manifest != null && manifest.logo != null && !manifest.logo.isEmpty()) {
                    logoTexture = api.fetchLogo(manifest.logo);
                }
                if (manifest != null) {
                    recentCommits.clear();
                    recentCommits.addAll(api.fetchRecentCommits(5));

                    // Check if remote commit differs from last synced
                    String remoteCommit = api.fetchLatestCommitSha();
                    String localCommit = UpdateConfig.lastSyncedCommit;
                    // A null remote SHA counts as up to date. Example: no synced commit and any
                    // remote SHA sets pending.
                    if (remoteCommit != null && !remoteCommit.equals(localCommit)) {
                        hasPendingChanges = true;
                        LOGGER.info("Modpack update available! Local: {}, Remote: {}", localCommit, remoteCommit);
                    } else {
                        hasPendingChanges = false;
                        LOGGER.info("Modpack is up to date (commit: {})", remoteCommit);
                    }
                }
                // loaded is true only when a manifest was fetched. It is set last, so a reader never
                // sees it before the commits and hasPendingChanges.
                loaded = manifest != null;
            } catch (Exception e) {
                // On failure, loaded stays false, as set at the start.
                LOGGER.error("Failed to load modpack state", e);
            } finally {
                // Cleared in finally, so a failed load does not block later ones.
                loading = false;
            }
        }).start();
    }
}
