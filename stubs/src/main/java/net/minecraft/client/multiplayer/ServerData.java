// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.multiplayer;

/** A server in the server list. */
public class ServerData {
    /** name */
    public String f_105362_;
    /** ip */
    public String f_105363_;
    private final boolean lan;

    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
        this.lan = lan;
    }

    /** isLan */
    public boolean m_105389_() { return lan; }
}
