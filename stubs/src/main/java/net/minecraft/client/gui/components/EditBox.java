package net.minecraft.client.gui.components;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's text field: typed text goes in at the end, up to the length limit. */
public final class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, cursor) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /**
     * Ignored here; the game turns the border drawing on or off.
     */
    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    public void setHint(Component text) {
        hint = text;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() {
        return value;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> textFormatter) {
        formatter = textFormatter;
    }

    public void setEditable(boolean canEdit) {
        editable = canEdit;
    }

    /**
     * Appends at the end; the game inserts at the cursor, replaces any selection and drops
     * characters not allowed in chat.
     */
    public void insertText(String text) {
        if (editable) {
            setValue(value + text);
        }
    }

    private String shown() {
        return formatter.apply(value, value.length()).text();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean showHint = value.isEmpty() && hint != null;
        graphics.drawString(font, showHint ? hint.getString() : shown(), x, y + (height - 8) / 2, showHint ? 0xFF808080 : textColor);
    }

    @Override
    public String toString() {
        return super.toString() + " value \"" + shown() + "\"";
    }
}
