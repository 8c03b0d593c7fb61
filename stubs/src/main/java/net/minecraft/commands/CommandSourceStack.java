// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: feedback target, position, level, permission level, name, server and entity. */
public class CommandSourceStack {
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** Stand-in: the source of a player typing a command (feedback to their chat; permission from the player). */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        int level = 0;
        while (level < 4 && player.m_20310_(level + 1)) level++;
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(), level,
                player.m_7755_().getString(), player.m_5446_(), player.m_20194_(), player);
    }

    /**
     * broadcastToAdmins is ignored in this stub, so only the source's own feedback is sent. The
     * game also relays the message to operators when that flag is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.m_6999_()) source.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    public void m_243053_(Component message) { source.m_213846_(message); }

    public boolean m_6761_(int level) { return permission >= level; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw f_81286_.create();
    }

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    public Entity m_81373_() { return entity; }

    public Entity m_81374_() throws CommandSyntaxException {
        if (entity == null) throw f_81287_.create();
        return entity;
    }

    public boolean m_230897_() { return entity instanceof ServerPlayer; }

    public MinecraftServer m_81377_() { return server; }

    public ServerLevel m_81372_() { return level; }

    public Vec3 m_81371_() { return position; }

    public String m_81368_() { return textName; }

    public Component m_81357_() { return displayName; }

    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(source, position, this.level, level, textName, displayName, server, entity);
    }

    public CommandSourceStack m_81324_() { return new CommandSourceStack(CommandSource.f_80164_, position, level, permission, textName, displayName, server, entity); }
}
