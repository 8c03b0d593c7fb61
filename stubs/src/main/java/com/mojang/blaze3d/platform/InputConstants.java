// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.blaze3d.platform;

/** Key codes and their kinds. */
public class InputConstants {
    public static final int KEY_ESCAPE = 256;

    private InputConstants() {}

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
