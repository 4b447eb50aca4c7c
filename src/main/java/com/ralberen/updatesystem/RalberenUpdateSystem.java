/*
 * Mod entry point. On construction it loads the saved updater config, registers ModpackScreen as
 * the mod's config screen, and deletes every jar in the mods directory that the config lists as
 * excluded.
 */
package com.ralberen.updatesystem;

import com.mojang.logging.LogUtils;
import com.ralberen.updatesystem.client.ModpackScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.slf4j.Logger;

@Mod(RalberenUpdateSystem.MOD_ID)
public class RalberenUpdateSystem {
    public static final String MOD_ID = "ralberen_update_system";
    private static final Logger LOGGER = LogUtils.getLogger();

    public RalberenUpdateSystem(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Ralberen Update System loaded");
        // Must run before the loop below; until then excludedMods is the empty default.
        UpdateConfig.load();
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new ModpackScreen(parent));

        // Delete excluded mod files
        Path modsDir = FMLPaths.MODSDIR.get();
        for (String file : UpdateConfig.excludedMods) {
            Path target = modsDir.resolve(file);
            if (Files.exists(target)) {
                // A failure is logged per file and does not stop the remaining deletions.
                try { Files.delete(target); LOGGER.info("Removed excluded mod: {}", file); }
                catch (Exception e) { LOGGER.error("Failed to remove excluded mod: {}", file, e); }
            }
        }
    }
}
