// Stand-in for the Minecraft client: it constructs the mod as NeoForge does, then runs typed lines
// (open, click X Y, type TEXT, scroll DY, wait MS) against the current screen and prints each
// rendered frame as text. Usage: Minecraft <game dir> <mod class>
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ModContainer modContainer = new ModContainer();
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }
    public TextureManager getTextureManager() { return textureManager; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        screen.init(this, 427, 240);
    }

    /** Sets the game directory, constructs the mod class as NeoForge does and shows a title screen. */
    public static Minecraft start(Path gameDir, String modClass) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(BusBuilder.builder().build(), INSTANCE.modContainer);
        INSTANCE.setScreen(new Screen(Component.literal("Minecraft")) {});
        return INSTANCE;
    }

    /** Runs one typed line, then renders the current screen and returns the frame as text. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> {}
            // What the Mods list's Config button does
            case "open" -> setScreen(modContainer.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(modContainer, screen));
            case "click" -> screen.mouseClicked(Double.parseDouble(arg.split(" ")[0]), Double.parseDouble(arg.split(" ")[1]), 0);
            case "type" -> {
                if (screen.getFocused() instanceof EditBox box) box.setValue(arg);
            }
            case "scroll" -> screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, Double.parseDouble(arg));
            case "wait" -> Thread.sleep(Long.parseLong(arg));
            default -> {
                return "Unknown command: " + line + "\n";
            }
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return "== " + screen.getTitle().getString() + "\n" + graphics.frame();
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = start(Path.of(args[0]), args[1]);
        System.out.print(client.command(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) System.out.print(client.command(line));
    }
}
