package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.network.chat.Component;

/**
 * How a mimic's chat lines are formatted: {@code <Name> message}.
 */
public final class SpeechFormat {

    private SpeechFormat() {}

    /** A chat line in the mimic's own voice: {@code <Name> message}. */
    public static Component chat(String speaker, Component said) {
        return Component.m_237113_("<" + safe(speaker) + "> ").m_7220_(said);
    }

    /** {@link #chat}, for a plain string. */
    public static Component chat(String speaker, String said) {
        return chat(speaker, Component.m_237113_(said));
    }

    /** {@link #chat}, with a prefix string put before the message. */
    public static Component chat(String speaker, String colour, Component rest) {
        return chat(speaker, Component.m_237113_(colour).m_7220_(rest));
    }

    private static String safe(String speaker) {
        // A null or empty name shows as "Mimic", so a line never opens with empty brackets.
        return speaker == null || speaker.isEmpty() ? "Mimic" : speaker;
    }
}
