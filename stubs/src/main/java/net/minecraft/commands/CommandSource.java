// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {
    CommandSource f_80164_ = message -> { };

    void m_213846_(Component message);

    default boolean m_6999_() { return true; }

    default boolean m_7028_() { return true; }

    default boolean m_6102_() { return false; }
}
