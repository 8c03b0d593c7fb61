// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Network events; Context is what a message handler gets with each message. */
public class NetworkEvent extends Event {
    /** The receiving side's view of one message: who sent it, which way, and its main thread. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The sending player for messages to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /**
         * Queues the work for the receiving side's main thread, as the game does: it runs after
         * what the sender is doing now (the launcher runs the queue after each input and tick).
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return net.minecraftforge.standin.MainThread.submit(work);
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
