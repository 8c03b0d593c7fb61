package com.lannoto.insanitywithothers.common.entity.social;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * Military class, alongside {@code MimicRole}. A worker's {@code MimicRole} answers "what does this soul do for the
 * hall?"; class answers "is this soul a soldier, and if so, with what arms?" Fields:
 * <ul>
 * <li>{@code color} — display colour, distinct per class.</li>
 * <li>{@code isMilitary} — true for every class but NONE.</li>
 * <li>{@code minCourage} — minimum courage for the class.</li>
 * <li>{@code titleKey} — translatable title.</li>
 * </ul>
 * Variants (Bow / Crossbow / Assassin etc.) are picked by personality — see the {@code *Style} nested enums.
 */
public enum MilitaryClass {
    NONE("Civilian", ChatFormatting.GRAY),
    WARRIOR("Warrior", ChatFormatting.RED),
    ARCHER("Archer", ChatFormatting.DARK_GREEN),
    SHAMAN("Shaman", ChatFormatting.LIGHT_PURPLE);

    /**
     * English class name; {@link #titleKey()} is the translatable one.
     */
    public final String displayName;
    public final ChatFormatting color;

    /**
     * The display name is plain English and is not translated; use titleKey for player-facing
     * text.
     */
    MilitaryClass(String displayName, ChatFormatting color) {
        this.displayName = displayName;
        this.color = color;
    }

    public boolean isMilitary() {
        return this != NONE;
    }

    /**
     * Minimum courage for this class; 0 for civilians.
     */
    public int minCourage() {
        // For example, a worker needs courage of at least 5 to be a WARRIOR. Civilians need none.
        return switch (this) {
            case WARRIOR -> 5;
            case ARCHER -> 3;
            case SHAMAN -> 2;
            default -> 0;
        };
    }

    /**
     * Translation key of the class title.
     */
    public String titleKey() {
        // Locale.ROOT keeps the key stable in every locale. WARRIOR gives
        // "class.insanitywithothers.warrior".
        return "class.insanitywithothers." + name().toLowerCase(Locale.ROOT);
    }

    // ── per-class variants, picked by personality (0..2) ──

    /**
     * Personality → Warrior fight style: 0 = TANK, 1 = BALANCED, 2 = AGGRESSIVE; anything else is TANK.
     */
    public enum WarriorStyle {TANK, BALANCED, AGGRESSIVE}

    /**
     * Personality → Archer style: 0 = BOW, 1 = CROSSBOW, 2 = ASSASSIN; anything else is BOW.
     */
    public enum ArcherStyle {BOW, CROSSBOW, ASSASSIN}

    /**
     * Personality → Shaman style: 0 = BUFF, 1 = BOTH, 2 = DEBUFF; anything else is BUFF.
     */
    public enum ShamanStyle {BUFF, BOTH, DEBUFF}

    /**
     * Any personality outside 1 or 2, including negatives, falls back to the first style.
     */
    public static ArcherStyle archerStyle(int personality) {
        return switch (personality) {
            case 1 -> ArcherStyle.CROSSBOW;
            case 2 -> ArcherStyle.ASSASSIN;
            default -> ArcherStyle.BOW;
        };
    }

    public static WarriorStyle warriorStyle(int personality) {
        return switch (personality) {
            case 1 -> WarriorStyle.BALANCED;
            case 2 -> WarriorStyle.AGGRESSIVE;
            default -> WarriorStyle.TANK;
        };
    }

    public static ShamanStyle shamanStyle(int personality) {
        return switch (personality) {
            case 1 -> ShamanStyle.BOTH;
            case 2 -> ShamanStyle.DEBUFF;
            default -> ShamanStyle.BUFF;
        };
    }

    /**
     * Short style label — the variant name for this class (WarriorStyle / ArcherStyle / ShamanStyle). Returns "-" for
     * civilians.
     */
    public String variantLabel(int personality) {
        // NONE always gives "-", whatever personality is passed.
        return switch (this) {
            case WARRIOR -> warriorStyle(personality).name();
            case ARCHER -> archerStyle(personality).name();
            case SHAMAN -> shamanStyle(personality).name();
            default -> "-";
        };
    }

    public static MilitaryClass byName(String s) {
        // A null name, or one matching no constant, maps to NONE instead of throwing. Lowercase
        // names are accepted because they are upper-cased first.
        if (s == null) {
            return NONE;
        }
        try {
            return MilitaryClass.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return NONE;
        }
    }
}
