// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.standin.Network;

/**
 * A channel of indexed messages. Each message sent is written with its encoder into a
 * FriendlyByteBuf (index byte first), read back with its decoder, and handed to the handler
 * on the other side of this process with a NetworkEvent.Context.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() { return name; }

    public String getVersion() { return version; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("message index out of range: " + index);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        if (byIndex.putIfAbsent(index, m) != null) throw new IllegalArgumentException("message index " + index + " used twice on " + name);
        if (byType.putIfAbsent(messageType, m) != null) throw new IllegalArgumentException(messageType + " registered twice on " + name);
    }

    /** Client to server: the server handles it with the local player as sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = Network.serverPlayerOfClient();
        if (sender == null) {
            Network.log("dropped " + message.getClass().getSimpleName() + ": no server connection");
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Server to client(s): each target player with a client connected gets it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.players()) sendTo(message, p);
    }

    private <M> void sendTo(M message, ServerPlayer player) {
        FriendlyByteBuf buf = encode(message);
        // Only a player whose client runs in this process gets the message; for any other player
        // the encoded bytes are released unread. Forge sends the message over each player's
        // connection.
        if (Network.hasClient(player)) receive(buf, NetworkDirection.PLAY_TO_CLIENT, null);
        else buf.release();
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        receive(encode(message), direction, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        try {
            Message<Object> m = (Message<Object>) byIndex.get((int) buf.readUnsignedByte());
            Object decoded = m.decoder().apply(buf);
            if (buf.readableBytes() > 0)
                Network.log(m.type().getSimpleName() + ": decoder left " + buf.readableBytes() + " bytes unread");
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
            Network.count(direction);
            // The handler runs at once, on the thread that called send or sendToServer, before
            // that call returns. In Forge it runs later, on the receiving side's network thread.
            m.handler().accept(decoded, () -> ctx);
        } finally {
            buf.release();
        }
    }
}
