// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD overlays, in drawing order. */
public enum VanillaGuiOverlay {
    HOTBAR,
    PLAYER_HEALTH,
    ARMOR_LEVEL,
    FOOD_LEVEL,
    AIR_LEVEL,
    MOUNT_HEALTH,
    EXPERIENCE_BAR,
    DEBUG_TEXT,
    CHAT_PANEL;

    private final NamedGuiOverlay type =
            new NamedGuiOverlay(new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT)));

    public NamedGuiOverlay type() { return type; }

    public ResourceLocation id() { return type.id(); }
}
