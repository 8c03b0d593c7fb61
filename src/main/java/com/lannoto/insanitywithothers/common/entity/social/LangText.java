/*
 * Builds stored strings that are later turned back into chat text. of() and key() write them, and
 * item() and entity() turn registry ids into key arguments. component() splits a stored string
 * back into a translatable component, and read() flattens it to a string.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Text stored as a translation key plus arguments, so it is rendered in the reader's language.
 *
 * <p>Parts are joined by a unit-separator character; an argument starting with {@code @} is itself a
 * translation key.</p>
 */
public final class LangText {

    private static final char SEP = '\u001f';
    private static final String KEY_ARG = "@";

    private LangText() {}

    /** Encode a translation key plus arguments for receiver-side rendering. */
    public static String of(String key, Object... args) {
        StringBuilder sb = new StringBuilder(key);
        // A null argument becomes an empty part, so each argument still keeps its own position.
        for (Object arg : args) sb.append(SEP).append(arg == null ? "" : String.valueOf(arg));
        return sb.toString();
    }

    public static String key(String translationKey) {
        return KEY_ARG + translationKey;
    }

    public static String item(String id) {
        try {
            // Any exception, such as a malformed id rejected by ResourceLocation, makes this fall
            // back to the raw id as plain text.
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
            return key(item.m_5524_());
        } catch (Exception e) {
            return id;
        }
    }

    public static String entity(String id) {
        try {
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(id));
            return key(type.m_20675_());
        } catch (Exception e) {
            return id;
        }
    }

    /**
     * A string without the separator still counts as encoded when it starts with the quest prefix,
     * so a bare quest key is translated.
     */
    public static boolean isEncoded(String s) {
        return s != null
                && (s.indexOf(SEP) >= 0
                || s.startsWith("quest.insanitywithothers."));
    }

    public static Component component(String stored) {
        if (stored == null || stored.isEmpty()) return Component.m_237119_();
        if (!isEncoded(stored)) return Component.m_237113_(stored);
        // The -1 limit keeps trailing empty parts: key "k" with arguments "a" and null splits into
        // "k", "a" and "", giving two arguments.
        String[] parts = stored.split(String.valueOf(SEP), -1);
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            String arg = parts[i];
            // The @ is stripped and the rest becomes a nested translatable component.
            args[i - 1] = arg.startsWith(KEY_ARG)
                    ? Component.m_237115_(arg.substring(KEY_ARG.length()))
                    : arg;
        }
        return Component.m_237110_(parts[0], args);
    }

    public static String read(String stored) {
        return component(stored).getString();
    }
}
