// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.standin.Console;

/** The chat box: each message added goes to the console. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent() {}

    /** addMessage */
    public void m_93785_(Component message) {
        messages.add(message);
        Console.chat(message.getString());
    }

    /** The messages added so far. */
    public List<Component> messages() { return new ArrayList<>(messages); }
}
