// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) { this.start = start; this.text = text; }

    public int getStart() { return start; }

    public String getText() { return text; }

    @Override public String toString() { return text; }
}
