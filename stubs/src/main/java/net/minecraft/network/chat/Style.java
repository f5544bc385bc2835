// Stand-in for the game's chat Style: a click event and underlining.
package net.minecraft.network.chat;

public record Style(ClickEvent clickEvent, boolean underlined) {
    public static final Style EMPTY = new Style(null, false);

    public Style withClickEvent(ClickEvent event) {
        return new Style(event, underlined);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(clickEvent, Boolean.TRUE.equals(value));
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
