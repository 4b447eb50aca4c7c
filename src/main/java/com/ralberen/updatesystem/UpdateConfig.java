/*
 * Keeps the updater's persistent settings as public static fields mirrored in a pretty-printed
 * JSON file in the config directory. load copies the file into the fields and replaces a null
 * commit or exclusion list with empty defaults. Each setter changes one field and then rewrites
 * the whole file from all four fields. For that reason load must run before the first save, or the
 * defaults would overwrite the stored values.
 */
package com.ralberen.updatesystem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import com.ralberen.updatesystem.client.ModpackState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public class UpdateConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("ralberen_updater.json");

    public static String lastRepoUrl = "";
    public static String lastSyncedCommit = "";
    public static boolean installed = false;
    public static List<String> excludedMods = new ArrayList<>();

    /**
     * Gson shape of the file; its field names are the JSON keys.
     */
    private static class ConfigData {
        String lastRepoUrl = "";
        String lastSyncedCommit = "";
        boolean installed = false;
        List<String> excludedMods = new ArrayList<>();
    }

    public static void load() {
        try {
            if (Files.exists(CONFIG_FILE)) {
                ConfigData data = GSON.fromJson(Files.readString(CONFIG_FILE), ConfigData.class);
                lastRepoUrl = data.lastRepoUrl;
                // A JSON key that is absent keeps the initializer, but an explicit null would not,
                // hence the guard here and for excludedMods.
                lastSyncedCommit = data.lastSyncedCommit != null ? data.lastSyncedCommit : "";
                installed = data.installed;
                excludedMods = data.excludedMods != null ? data.excludedMods : new ArrayList<>();
                LOGGER.info("Loaded config - URL: {}, installed: {}, excluded: {}", lastRepoUrl, installed, excludedMods.size());
                // ModpackState.loadFromConfig is called only when a repository URL has been saved.
                if (!lastRepoUrl.isEmpty()) {
                    ModpackState.loadFromConfig();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load config", e);
        }
    }

    public static void save(String url) {
        lastRepoUrl = url;
        writeFile();
    }

    public static void saveSyncedCommit(String commitSha) {
        lastSyncedCommit = commitSha;
        writeFile();
    }

    public static void setInstalled() {
        installed = true;
        writeFile();
    }

    public static void saveExcludedMods(List<String> mods) {
        // Copied so later changes to the caller's list do not change the stored exclusions.
        excludedMods = new ArrayList<>(mods);
        writeFile();
    }

    /**
     * Writes all four fields together. A failure is only logged, so memory and file can differ
     * until the next successful write.
     */
    private static void writeFile() {
        try {
            ConfigData data = new ConfigData();
            data.lastRepoUrl = lastRepoUrl;
            data.lastSyncedCommit = lastSyncedCommit;
            data.installed = installed;
            data.excludedMods = excludedMods;
            Files.writeString(CONFIG_FILE, GSON.toJson(data));
        } catch (Exception e) {
            LOGGER.error("Failed to save config", e);
        }
    }
}
