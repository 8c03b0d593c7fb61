// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.authlib;

public class Agent {
    public static final Agent MINECRAFT = new Agent("Minecraft", 1);
    private final String name;
    private final int version;

    public Agent(String name, int version) { this.name = name; this.version = version; }

    public String getName() { return name; }

    public int getVersion() { return version; }
}
