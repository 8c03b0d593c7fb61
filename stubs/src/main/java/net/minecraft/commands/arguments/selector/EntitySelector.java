// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** @s, @p, @a, @r, @e or a name / UUID, resolved against the server's players and levels. */
public class EntitySelector {
    static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final Random RANDOM = new Random();
    private final char kind;          // 's', 'p', 'a', 'r', 'e', or 0 for a name / UUID
    private final String name;
    private final boolean playersOnly;

    public EntitySelector(char kind, String name, boolean playersOnly) {
        this.kind = kind;
        this.name = name;
        this.playersOnly = playersOnly || kind == 'p' || kind == 'a' || kind == 'r';
    }

    public boolean m_121138_() { return kind == 0 || kind == 's' || kind == 'p' || kind == 'r'; }

    public boolean m_121164_() { return playersOnly; }

    /**
     * No permission check is made here. The game refuses @ selectors to sources below permission
     * level 2.
     */
    public List<? extends Entity> m_121160_(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        Entity self = source.m_81373_();
        switch (kind) {
            case 's' -> { if (self != null && (!playersOnly || self instanceof ServerPlayer)) found.add(self); }
            case 'p', 'a', 'r' -> found.addAll(source.m_81377_().m_6846_().m_11314_());
            case 'e' -> all(source, found);
            default -> {
                List<Entity> everything = new ArrayList<>();
                if (playersOnly) everything.addAll(source.m_81377_().m_6846_().m_11314_());
                else all(source, everything);
                for (Entity e : everything) {
                    // A name matches any entity whose name equals it, player or not. In the game a
                    // name looks up only an online player, and just a UUID finds other entities.
                    if (e.m_20149_().equalsIgnoreCase(name) || e.m_7755_().getString().equals(name)) found.add(e);
                }
            }
        }
        if (kind == 'p' && !found.isEmpty()) {
            found.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(source.m_81371_())));
            return List.of(found.get(0));
        }
        if (kind == 'r' && !found.isEmpty()) return List.of(found.get(RANDOM.nextInt(found.size())));
        return found;
    }

    private static void all(CommandSourceStack source, List<Entity> out) {
        for (ServerLevel level : source.m_81377_().m_129785_()) for (Entity e : level.m_8583_()) out.add(e);
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> all = m_121160_(source);
        if (all.isEmpty()) throw NO_ENTITY.create();
        if (all.size() > 1) throw TOO_MANY_ENTITIES.create();
        return all.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : m_121160_(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = m_121166_(source);
        if (all.size() != 1) throw all.isEmpty() ? NO_PLAYER.create() : TOO_MANY_PLAYERS.create();
        return all.get(0);
    }
}
