// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.minecraftforge.standin.Console;

/**
 * A boss bar the server shows to chosen players. The players' screens are the console here: a line
 * when it shows, changes name or moves by a tenth, and when it hides.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;
    private int shownTenths = -1;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    private boolean shown() { return visible && !players.isEmpty(); }
    private void show(String what) {
        Console.print("bossbar", f_18840_.getString() + " [" + Math.round(f_146638_ * 100) + "%] " + what);
    }

    public void m_6543_(ServerPlayer player) {
        boolean was = shown();
        if (players.add(player) && visible && !was) show("shown");
    }
    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && visible && players.isEmpty()) show("hidden");
    }
    public void m_7706_() {
        if (shown()) show("hidden");
        players.clear();
    }
    public boolean m_8323_() { return visible; }
    public void m_8321_(boolean b) {
        if (b == visible) return;
        visible = b;
        if (!players.isEmpty()) show(b ? "shown" : "hidden");
    }
    public Collection<ServerPlayer> m_8324_() { return List.copyOf(players); }

    @Override public void m_142711_(float progress) {
        super.m_142711_(progress);
        int tenths = (int) Math.floor(progress * 10);
        if (tenths != shownTenths) {
            shownTenths = tenths;
            if (shown()) show("");
        }
    }
    @Override public void m_6456_(Component name) {
        super.m_6456_(name);
        if (shown()) show("");
    }
}
