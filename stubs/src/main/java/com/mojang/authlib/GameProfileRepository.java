// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.authlib;

public interface GameProfileRepository {
    void findProfilesByNames(String[] names, Agent agent, ProfileLookupCallback callback);
}
