// Stand-in for Minecraft's GuiGraphics, the renderer: it draws nothing, but records each text with
// its x and y (and a blit as the texture's id and image size), dropping what falls outside the
// scissor area, so that a frame can be printed as text lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private record Text(int y, int x, String text) {}

    private final List<Text> texts = new ArrayList<>();
    private int[] scissor;

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void drawString(Font font, String text, int x, int y, int color) {
        record(x, y, text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        record(x - font.width(text) / 2, y, text);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        String size = registered == null ? "missing" : registered.getPixels().getWidth() + "x" + registered.getPixels().getHeight();
        record(x, y, texture + " " + size);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    public void disableScissor() {
        scissor = null;
    }

    private void record(int x, int y, String text) {
        if (scissor != null && (x < scissor[0] || y < scissor[1] || x >= scissor[2] || y >= scissor[3])) return;
        texts.add(new Text(y, x, text));
    }

    /** The recorded texts, a line each as "y x text", sorted by y then x. */
    public String frame() {
        StringBuilder out = new StringBuilder();
        texts.stream().sorted(Comparator.comparingInt(Text::y).thenComparingInt(Text::x))
                .forEach(t -> out.append(String.format("%4d %4d %s%n", t.y(), t.x(), t.text())));
        return out.toString();
    }
}
