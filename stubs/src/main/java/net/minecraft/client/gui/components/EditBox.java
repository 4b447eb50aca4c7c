// Stand-in for Minecraft's EditBox: a one-line text field that records its value, or its hint
// while empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    /**
     * Minecraft also cuts a longer current value to the new length here, but this stub leaves it
     * until the next setValue.
     */
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setHint(Component hint) { this.hint = hint; }
    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    @Override
    public void render(GuiGraphics graphics) {
        String text = value.isEmpty() && hint != null ? hint.getString() : value;
        graphics.drawString(font, text, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
