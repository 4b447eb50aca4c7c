/*
 * Loads a modpack description from a repository URL on a background thread, shows its header, mod
 * list, extra local jars and recent commits, and lets the player install or sync mods into the
 * mods directory. Worker threads write the volatile fields and synchronized lists, and each frame
 * render reads them to pick one view: the install progress bar, the sync progress view, a status
 * line, or the loaded content. init copies a prior load from ModpackState, so a reopened screen
 * shows it without fetching again, and loadRepo writes its results back there. mouseClicked
 * repeats render's layout arithmetic to find which mod row was clicked and toggles that file's
 * exclusion; install and sync then delete excluded jars.
 */
package com.ralberen.updatesystem.client;

import com.ralberen.updatesystem.ModDownloader;
import com.ralberen.updatesystem.ModpackManifest;
import com.ralberen.updatesystem.UpdateConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public class ModpackScreen extends Screen {

    /**
     * Screen restored by the Back button.
     */
    private final Screen parent;
    private EditBox urlField;
    /**
     * Null until a load succeeds; loadRepo clears it, and the load and sync threads set it while
     * render reads it.
     */
    private volatile ModpackManifest manifest;
    /**
     * The load thread replaces this list with a new one; render iterates whichever list it sees.
     */
    private volatile List<String> commits = new ArrayList<>();
    private volatile ResourceLocation logoTexture;
    private volatile GiteaAPI api;
    private volatile String status = "";
    private volatile boolean loaded = false;
    /**
     * Pixels subtracted from every content row's y; it is only touched on the render thread, so it
     * is not volatile.
     */
    private int scrollOffset = 0;
    /**
     * Install progress, written by the install thread's callbacks and drawn while downloading is
     * true.
     */
    private volatile int downloadCurrent = 0;
    private volatile int downloadTotal = 0;
    private volatile boolean downloading = false;
    private volatile String currentDownloadFile = "";
    // Sync progress
    private volatile String syncPhase = "";
    private volatile String syncFile = "";
    private volatile int syncCurrent = 0;
    private volatile int syncTotal = 0;
    /**
     * While true, render draws only the sync view and returns before the status line or content.
     */
    private volatile boolean syncing = false;
    /**
     * Byte counts for the current file. onProgress resets them to 0, so the per-file bar stays
     * hidden until a size is reported.
     */
    private volatile long fileDownloaded = 0;
    private volatile long fileSize = 0;
    /**
     * Synchronized because the sync thread adds entries while render iterates; render also holds
     * each list's lock while indexing it.
     */
    private final List<String> foundUpdates = Collections.synchronizedList(new ArrayList<>());
    private final List<String> foundRemovals = Collections.synchronizedList(new ArrayList<>());
    private final List<String> foundMissing = Collections.synchronizedList(new ArrayList<>());

    public ModpackScreen(Screen parent) {
        super(Component.literal("Modpack"));
        this.parent = parent;
    }

    /**
     * Runs on each open and resize, rebuilding the widgets. The Install or Sync button is chosen
     * from UpdateConfig.installed here, so it only changes when init runs again.
     */
    @Override
    protected void init() {
        // Top bar: URL input + Load button
        urlField = new EditBox(this.font, 10, 10, this.width - 120, 20, Component.literal("Repo URL"));
        urlField.setMaxLength(256);
        urlField.setHint(Component.literal("enter url in this box and press 'LOAD'"));
        // Prefilled with the last URL saved by loadRepo.
        urlField.setValue(UpdateConfig.lastRepoUrl);
        this.addRenderableWidget(urlField);

        this.addRenderableWidget(Button.builder(Component.literal("Load"), btn -> loadRepo())
                .bounds(this.width - 105, 10, 45, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Back"), btn -> this.minecraft.setScreen(parent))
                .bounds(this.width - 55, 10, 45, 20).build());

        // Bottom buttons
        if (!UpdateConfig.installed) {
            this.addRenderableWidget(Button.builder(Component.literal("Install Mods"), btn -> installMods())
                    .bounds(this.width / 2 - 50, this.height - 30, 100, 20).build());
        } else {
            this.addRenderableWidget(Button.builder(Component.literal("Sync/Update"), btn -> syncMods())
                    .bounds(this.width / 2 - 50, this.height - 30, 100, 20).build());
        }

        // If already loaded via ModpackState, populate immediately
        if (ModpackState.loaded && ModpackState.manifest != null) {
            // Reuses an earlier successful load, whether from ModpackState.load or this screen's
            // loadRepo.
            this.api = ModpackState.api;
            this.manifest = ModpackState.manifest;
            this.logoTexture = ModpackState.logoTexture;
            // Copied, so later clears of ModpackState.recentCommits leave this screen's list
            // intact.
            this.commits = new ArrayList<>(ModpackState.recentCommits);
            this.loaded = true;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Positive scrollY moves the content up. Example: scrollY 1 from offset 20 gives 10, and a
        // touchpad's 0.5 moves 5 px. Only the lower end is clamped, at 0.
        scrollOffset = Math.max(0, scrollOffset - (int) (scrollY * 10));
        // Returning true consumes the scroll event.
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the URL box win over mod rows beneath them.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Rows react only to the left button once a manifest is shown.
        if (!loaded || manifest == null || button != 0) return false;

        // Check click on mod rows (left panel)
        int top = 35;
        // Rows outside the clipped area (top to height - 40) are not drawn, so they take no click.
        if (mouseY < top || mouseY >= height - 40) return false;
        // Repeats render's layout: content starts at top + 5 minus the scroll, and the header is
        // 38 px tall. Example: scroll 0 gives 35 + 5 + 38 = 78, then 90 after the label, so the
        // first row covers y 90 to 99.
        int y = top + 5 - scrollOffset + 38; // after header
        // Must match render's banner: 14 px, 10 px per commit up to three, then 6. With five
        // commits that is 14 + 30 + 6 = 50 px.
        if (ModpackState.hasPendingChanges) y += 14 + 10 * Math.min(3, ModpackState.recentCommits.size()) + 6; // after sync banner
        y += 12; // after "Mods:" label
        // Rows are hit-tested across the left column only.
        int leftW = width / 2 - 10;

        for (ModpackManifest.ModEntry mod : manifest.mods) {
            // Each row is 10 px tall, matching render's y += 10 per mod.
            if (mouseX >= 10 && mouseX <= leftW && mouseY >= y && mouseY < y + 10) {
                toggleExclude(mod.file);
                return true;
            }
            y += 10;
        }
        return false;
    }

    /**
     * Toggles one file in a copy of the excluded list and saves it. remove drops only the first
     * match if the name appears twice.
     */
    private void toggleExclude(String file) {
        List<String> excluded = new ArrayList<>(UpdateConfig.excludedMods);
        if (excluded.contains(file)) {
            excluded.remove(file);
        } else {
            excluded.add(file);
        }
        UpdateConfig.saveExcludedMods(excluded);
    }

    /**
     * Resets the view on the render thread, then fetches on a new thread. A blank or
     * whitespace-only URL does nothing.
     */
    private void loadRepo() {
        String url = urlField.getValue().trim();
        if (url.isEmpty()) return;
        // The URL is saved before fetching, so it persists even if the load fails.
        UpdateConfig.save(url);
        status = "Loading...";
        loaded = false;
        manifest = null;
        commits.clear();
        logoTexture = null;
        scrollOffset = 0;

        new Thread(() -> {
            try {
                api = new GiteaAPI(url);
                manifest = api.fetchManifest();
                // With no manifest, loaded stays false, so render shows only the status.
                if (manifest == null) {
                    status = "Failed to load repo contents";
                    return;
                }
                // Fetch last 5 commits
                commits = api.fetchRecentCommits(5);
                // Fetch logo
                if (manifest.logo != null && !manifest.logo.isEmpty()) {
                    // The logo is fetched only when the manifest names one.
                    logoTexture = api.fetchLogo(manifest.logo);
                }
                // Set after the commits and logo, and render needs loaded before drawing content,
                // so a half-filled load is never shown.
                loaded = true;
                status = "";
                // Save to state so a reopened screen shows it right away
                ModpackState.api = api;
                ModpackState.manifest = manifest;
                ModpackState.logoTexture = logoTexture;
                ModpackState.loaded = true;
                ModpackState.recentCommits.clear();
                ModpackState.recentCommits.addAll(commits);
            } catch (Exception e) {
                // Any failure leaves loaded false and shows the exception message as the status.
                status = "Error: " + e.getMessage();
            }
        }).start();
    }

    /**
     * Needs a loaded manifest and api; the downloading flag keeps a second click from starting
     * another run.
     */
    private void installMods() {
        if (manifest == null || manifest.mods == null || api == null || downloading) return;

        downloading = true;
        downloadCurrent = 0;
        // Starting total is the manifest's mod count; the progress callback replaces it with the
        // downloader's own total.
        downloadTotal = manifest.mods.size();
        currentDownloadFile = "";

        new Thread(() -> {
            // Removal list from the API is fetched first and passed to the downloader with the
            // repository coordinates.
            List<String> removed = api.fetchRemovedFiles(50);
            ModDownloader.syncMods(manifest, FMLPaths.MODSDIR.get(), api.getBaseUrl(),
                    api.getOwner(), api.getRepo(), api.getBranch(),
                    removed,
                    (current, total) -> {
                        downloadCurrent = current;
                        downloadTotal = total;
                    },
                    file -> currentDownloadFile = file);

            // Runs after the downloader, so any excluded jar present at this point is deleted.
            removeExcludedMods();

            // Cleared before the commit lookup, so the progress bar vanishes before the final
            // status is set.
            downloading = false;
            UpdateConfig.setInstalled();
            String latestCommit = api.fetchLatestCommitSha();
            // On a null SHA the stored synced commit stays as it was, and a later
            // ModpackState.load still compares against the old one.
            if (latestCommit != null) {
                UpdateConfig.saveSyncedCommit(latestCommit);
            }
            ModpackState.hasPendingChanges = false;
            status = "Installed! Restart to apply.";
        }).start();
    }

    /**
     * Needs only an api, because the manifest is fetched again. Progress fields and found lists
     * are reset before the thread starts, so render never shows a previous run.
     */
    private void syncMods() {
        if (api == null || downloading || syncing) return;
        syncing = true;
        syncPhase = "";
        syncFile = "";
        syncCurrent = 0;
        syncTotal = 0;
        foundUpdates.clear();
        foundRemovals.clear();
        foundMissing.clear();

        new Thread(() -> {
            syncPhase = "Fetching modpack info...";
            var fresh = api.fetchManifest();
            // Clearing syncing makes render fall back to the status line.
            if (fresh == null) {
                status = "Failed to fetch repo";
                syncing = false;
                return;
            }

            // Fresh manifest replaces the displayed one, and loaded is set even if the screen had
            // not loaded before.
            manifest = fresh;
            loaded = true;

            syncPhase = "Checking recent commits...";
            var commitRemoved = api.fetchRemovedFiles(50);

            // Callbacks below write the volatile fields and synchronized lists that render's sync
            // view reads.
            ModDownloader.syncWithProgress(manifest, FMLPaths.MODSDIR.get(), api.getBaseUrl(),
                    api.getOwner(), api.getRepo(), api.getBranch(),
                    commitRemoved,
                    new ModDownloader.SyncCallback() {
                        @Override
                        public void onPhase(String phase) {
                            syncPhase = phase;
                        }

                        @Override
                        public void onProgress(String file, int current, int total) {
                            syncFile = file;
                            syncCurrent = current;
                            syncTotal = total;
                            // New file: reset the byte counts so the per-file bar waits for this
                            // file's size.
                            fileDownloaded = 0;
                            fileSize = 0;
                        }

                        @Override
                        public void onDownloadProgress(long downloaded, long total) {
                            fileDownloaded = downloaded;
                            fileSize = total;
                        }

                        @Override
                        public void onFoundUpdate(String file) {
                            foundUpdates.add(file);
                        }

                        @Override
                        public void onFoundRemoval(String file) {
                            foundRemovals.add(file);
                        }

                        @Override
                        public void onFoundMissing(String file) {
                            foundMissing.add(file);
                        }

                        // Result counts are not used; the final status is chosen from the found
                        // lists instead.
                        @Override
                        public void onDone(int updated, int removed, int added) {
                            // handled below
                        }
                    });

            // removeExcludedMods overwrites syncFile, syncCurrent and syncTotal, so the bar then
            // shows exclusion progress.
            syncPhase = "Removing excluded mods...";
            removeExcludedMods();

            syncing = false;
            // Clears the pending markers, so the screen's update banner is no longer drawn.
            ModpackState.hasPendingChanges = false;
            ModpackState.pendingUpdates.clear();
            ModpackState.pendingRemovals.clear();
            ModpackState.pendingMissing.clear();

            UpdateConfig.setInstalled();
            String latestCommit = api.fetchLatestCommitSha();
            if (latestCommit != null) {
                UpdateConfig.saveSyncedCommit(latestCommit);
            }

            // Status depends on whether the sync reported anything. Example: no updates, removals
            // or missing files gives "Up to date!".
            if (foundUpdates.isEmpty() && foundRemovals.isEmpty() && foundMissing.isEmpty()) {
                status = "Up to date!";
            } else {
                status = "Sync complete! Restart to apply.";
            }
        }).start();
    }

    /**
     * Deletes each excluded file from the mods directory and reports progress through the sync
     * fields. Each name is resolved and normalized and must stay inside the directory without
     * being the directory itself. Example: "../x.jar" normalizes outside the mods directory and is
     * skipped. Files that do not exist, and deletes that fail, are passed over silently.
     */
    private void removeExcludedMods() {
        List<String> excluded = UpdateConfig.excludedMods;
        if (excluded.isEmpty()) return;
        Path modsDir = FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
        for (int i = 0; i < excluded.size(); i++) {
            String file = excluded.get(i);
            syncFile = file;
            syncCurrent = i + 1;
            syncTotal = excluded.size();
            Path target = modsDir.resolve(file).normalize();
            if (!target.startsWith(modsDir) || target.equals(modsDir)) continue;
            if (Files.exists(target)) {
                try { Files.delete(target); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Draws widgets, then exactly one of: the install bar, the sync view, or the status and
     * content. Each branch returns early.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Download progress bar (mod install)
        if (downloading) {
            int barX = width / 2 - 100;
            int barY = height - 60;
            int barW = 200;
            int barH = 12;
            // Guards against a zero total. Example: 3 of 12 gives 0.25, so 50 of 200 px are
            // filled.
            float progress = downloadTotal > 0 ? (float) downloadCurrent / downloadTotal : 0;
            int filled = (int)(barW * progress);
            // White one-pixel border, black track, then the green filled part.
            graphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFFFFFFFF);
            graphics.fill(barX, barY, barX + barW, barY + barH, 0xFF000000);
            graphics.fill(barX, barY, barX + filled, barY + barH, 0xFF00CC00);
            String text = downloadCurrent + " / " + downloadTotal;
            graphics.drawCenteredString(font, text, width / 2, barY + 2, 0xFFFFFF);
            if (!currentDownloadFile.isEmpty()) {
                // Names longer than 50 characters are cut to 50 plus "...".
                String shortFile = currentDownloadFile.length() > 50 ? currentDownloadFile.substring(0, 50) + "..." : currentDownloadFile;
                graphics.drawCenteredString(font, shortFile, width / 2, barY + 15, 0xAAAAAA);
            }
            return;
        }

        // Sync/install progress screen
        if (syncing) {
            int centerX = width / 2;
            int cy = 45;

            // Phase label
            graphics.drawCenteredString(font, syncPhase, centerX, cy, 0xFFFF55);
            cy += 14;

            // Overall progress bar
            if (syncTotal > 0) {
                int barX = centerX - 100;
                int barW = 200;
                int barH = 12;
                float progress = (float) syncCurrent / syncTotal;
                int filled = (int)(barW * progress);
                graphics.fill(barX - 1, cy - 1, barX + barW + 1, cy + barH + 1, 0xFFFFFFFF);
                graphics.fill(barX, cy, barX + barW, cy + barH, 0xFF000000);
                graphics.fill(barX, cy, barX + filled, cy + barH, 0xFF00CC00);
                String text = syncCurrent + " / " + syncTotal;
                graphics.drawCenteredString(font, text, centerX, cy + 2, 0xFFFFFF);
                cy += 18;
            }

            // Current file + per-file download bar
            if (!syncFile.isEmpty()) {
                String shortFile = syncFile.length() > 55 ? syncFile.substring(0, 55) + "..." : syncFile;
                graphics.drawCenteredString(font, shortFile, centerX, cy, 0xAAAAAA);
                cy += 12;

                // Per-file download progress bar
                if (fileSize > 0) {
                    int fBarX = centerX - 80;
                    int fBarW = 160;
                    int fBarH = 8;
                    float fProgress = (float) fileDownloaded / fileSize;
                    int fFilled = (int)(fBarW * fProgress);
                    graphics.fill(fBarX - 1, cy - 1, fBarX + fBarW + 1, cy + fBarH + 1, 0xFF888888);
                    graphics.fill(fBarX, cy, fBarX + fBarW, cy + fBarH, 0xFF000000);
                    graphics.fill(fBarX, cy, fBarX + fFilled, cy + fBarH, 0xFF4488FF);
                    String sizeText = (fileDownloaded / 1024) + " / " + (fileSize / 1024) + " KB";
                    graphics.drawCenteredString(font, sizeText, centerX, cy + fBarH + 2, 0x999999);
                    cy += fBarH + 14;
                } else {
                    cy += 6;
                }
            }

            // Found items summary (3 columns)
            int colY = cy + 5;
            // Updates (left)
            if (!foundUpdates.isEmpty()) {
                graphics.drawString(font, "Updates: " + foundUpdates.size(), 10, colY, 0xFFAA00);
                int uy = colY + 11;
                synchronized (foundUpdates) {
                    // Shows the last four entries. Holding the lock stops an add from changing the
                    // size between size() and get(). Example: six entries show indices 2 to 5.
                    for (int i = Math.max(0, foundUpdates.size() - 4); i < foundUpdates.size(); i++) {
                        String f = foundUpdates.get(i);
                        if (f.length() > 30) f = f.substring(0, 30) + "...";
                        graphics.drawString(font, "  " + f, 10, uy, 0xFFCC44);
                        uy += 10;
                    }
                }
            }
            // Removals (middle)
            if (!foundRemovals.isEmpty()) {
                // Three columns start at 0, one third and two thirds of the width.
                int rx = width / 3;
                graphics.drawString(font, "Removals: " + foundRemovals.size(), rx, colY, 0xFF5555);
                int ry = colY + 11;
                synchronized (foundRemovals) {
                    for (int i = Math.max(0, foundRemovals.size() - 4); i < foundRemovals.size(); i++) {
                        String f = foundRemovals.get(i);
                        if (f.length() > 30) f = f.substring(0, 30) + "...";
                        graphics.drawString(font, "  " + f, rx, ry, 0xFF8888);
                        ry += 10;
                    }
                }
            }
            // Missing (right)
            if (!foundMissing.isEmpty()) {
                int mx = width * 2 / 3;
                graphics.drawString(font, "Missing: " + foundMissing.size(), mx, colY, 0x55FF55);
                int my = colY + 11;
                synchronized (foundMissing) {
                    for (int i = Math.max(0, foundMissing.size() - 4); i < foundMissing.size(); i++) {
                        String f = foundMissing.get(i);
                        if (f.length() > 30) f = f.substring(0, 30) + "...";
                        graphics.drawString(font, "  " + f, mx, my, 0x88FF88);
                        my += 10;
                    }
                }
            }
            return;
        }

        if (!status.isEmpty()) {
            graphics.drawCenteredString(this.font, status, this.width / 2, 40, 0xFFFF55);
            // While nothing is loaded, the status line is all that is drawn.
            if (!loaded) return;
        }

        if (!loaded || manifest == null) return;

        // Clip the content area below the top bar
        int top = 35;
        int bottom = height - 40;
        // Content is clipped between the top bar and the bottom buttons; loops also stop once y
        // passes bottom.
        graphics.enableScissor(0, top, width, bottom);

        int y = top + 5 - scrollOffset;

        // Logo + title header; downloaded logo bytes become a texture here, on the render thread
        if (GiteaAPI.pendingLogoData != null) ModpackState.logoTexture = logoTexture = GiteaAPI.registerPendingLogo();
        int headerX = 10;
        if (logoTexture != null) {
            graphics.blit(logoTexture, headerX, y, 0.0F, 0.0F, 32, 32, 32, 32);
            // Title shifts right past the 32 px logo plus a 6 px gap.
            headerX += 38;
        }
        graphics.drawString(font, manifest.name, headerX, y + 4, 0xFFFFFF);
        // Drawing the name again one pixel to the right makes it thicker.
        graphics.drawString(font, manifest.name, headerX + 1, y + 4, 0xFFFFFF);
        graphics.drawString(font, "v" + manifest.version + " • " + manifest.mods.size() + " mods",
                headerX, y + 16, 0x55FF55);
        // Header height of 38 must match mouseClicked and the right column's start.
        y += 38;

        // Sync banner (if update available)
        if (ModpackState.hasPendingChanges) {
            // Banner layout must match the offset added in mouseClicked.
            graphics.fill(5, y - 2, width - 5, y + 10, 0x44FF0000);
            graphics.drawString(font, "Updates available! Click Sync/Update to apply.", 10, y, 0xFFFF55);
            y += 14;
            // Show recent commits preview
            if (!ModpackState.recentCommits.isEmpty()) {
                for (int ci = 0; ci < Math.min(3, ModpackState.recentCommits.size()); ci++) {
                    String c = ModpackState.recentCommits.get(ci);
                    if (c.length() > 60) c = c.substring(0, 60) + "...";
                    graphics.drawString(font, "  • " + c, 10, y, 0xCCCCCC);
                    y += 10;
                }
            }
            y += 6;
        }

        // 2-column layout
        int leftW = width / 2 - 10;
        int rightX = width / 2 + 10;
        int rightW = width / 2 - 20;

        // Left column: mod list
        graphics.drawString(font, "Mods (click to exclude):", 10, y, 0xFFFF55);
        y += 12;

        for (ModpackManifest.ModEntry mod : manifest.mods) {
            // Rows past the clip edge are skipped; mouseClicked rejects clicks there.
            if (y > bottom) break;
            boolean excluded = UpdateConfig.excludedMods.contains(mod.file);
            String prefix = excluded ? "✗ " : "✓ ";
            int color = excluded ? 0xFF5555 : 0xDDDDDD;
            String name = mod.file;
            // When a name is too wide for the column, it is cut to 28 characters regardless of
            // pixel width.
            if (font.width(name) > leftW - 25) {
                name = name.substring(0, Math.min(28, name.length())) + "...";
            }
            graphics.drawString(font, prefix + name, 15, y, color);
            y += 10;
        }

        // Client-only mods (jars in mods dir not in manifest)
        y += 10;
        // Pack file names, used to filter the local listing below.
        Set<String> packFiles = new HashSet<>();
        for (ModpackManifest.ModEntry m : manifest.mods) packFiles.add(m.file);
        try {
            var modsDir = FMLPaths.MODSDIR.get();
            List<String> clientMods = new ArrayList<>();
            // The directory is listed every frame, and try-with-resources closes the stream. A
            // listing error skips the whole section.
            try (var files = Files.list(modsDir)) {
                files.filter(p -> p.toString().endsWith(".jar"))
                        .filter(p -> !packFiles.contains(p.getFileName().toString()))
                        .filter(p -> !p.getFileName().toString().startsWith("ralberen_update_system"))
                        .forEach(p -> clientMods.add(p.getFileName().toString()));
            }
            if (!clientMods.isEmpty()) {
                graphics.drawString(font, "Your mods (" + clientMods.size() + "):", 10, y, 0x55CCFF);
                y += 12;
                for (String cm : clientMods) {
                    if (y > bottom) break;
                    String shortFile = cm.length() > 35 ? cm.substring(0, 35) + "..." : cm;
                    graphics.drawString(font, "  " + shortFile, 15, y, 0x88BBDD);
                    y += 10;
                }
            }
        } catch (Exception ignored) {}

        // Right column: Recent changes
        int cy = top + 5 - scrollOffset + 38;
        graphics.drawString(font, "Recent Changes:", rightX, cy, 0xFFFF55);
        cy += 12;
        for (String commit : commits) {
            if (cy > bottom) break;
            // Truncate to the column width
            int maxChars = rightW / 6;
            String c = commit.length() > maxChars ? commit.substring(0, maxChars) + "..." : commit;
            graphics.drawString(font, "• " + c, rightX, cy, 0xBBBBBB);
            cy += 10;
        }

        // Every path that enables the scissor reaches here, because the listing errors are caught
        // above.
        graphics.disableScissor();
    }
}
