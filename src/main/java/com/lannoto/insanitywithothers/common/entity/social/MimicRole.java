package com.lannoto.insanitywithothers.common.entity.social;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.util.RandomSource;

/**
 * What a mimic does for a living.
 */
public enum MimicRole
{
   /**
    * Declaration order sets the index used by assign's uniform pick through values(). byName
    * depends on the constant names.
    */
   LEADER ("Leader",      ChatFormatting.GOLD),
   GUARD  ("Guard",       ChatFormatting.BLUE),
   FARMER ("Farmer",      ChatFormatting.GREEN),
   THIEF  ("Thief",       ChatFormatting.DARK_RED),
   MERCHANT("Merchant",   ChatFormatting.YELLOW),
   BUILDER("Builder",     ChatFormatting.GOLD),
   LAZY   ("Layabout",    ChatFormatting.GRAY),
   HUNTER ("Hunter",      ChatFormatting.DARK_GREEN),
   HERMIT ("Hermit",      ChatFormatting.DARK_GRAY),
   SCHOLAR("Scholar",     ChatFormatting.LIGHT_PURPLE),
   BARD   ("Bard",        ChatFormatting.DARK_PURPLE),
   HEALER ("Healer",      ChatFormatting.WHITE),
   MERCENARY("Mercenary", ChatFormatting.DARK_AQUA),
   EXPLORER("Explorer",   ChatFormatting.DARK_BLUE),
   // CRAFTER, MINER, BLACKSMITH and STABLE_MASTER are never picked by assign()
   CRAFTER ("Artisan",     ChatFormatting.GRAY),
   WAITER  ("Waiter",      ChatFormatting.YELLOW),
   COOK    ("Cook",        ChatFormatting.RED),
   MINER  ("Miner",        ChatFormatting.GRAY),
   BLACKSMITH("Blacksmith", ChatFormatting.DARK_RED),
   STABLE_MASTER("Stable Master", ChatFormatting.GOLD),
   LUMBERJACK("Lumberjack", ChatFormatting.DARK_GREEN),
   FISHER("Fisher", ChatFormatting.AQUA),
   FLORIST("Florist", ChatFormatting.LIGHT_PURPLE);

   public final String displayName;
   public final ChatFormatting color;

   /**
    * Per-role daily income. Idle and criminal roles earn the least.
    */
   public int dailyIncome() {
      // This switch must name every constant, so a new role without a case won't compile.
      return switch (this) {
         case LEADER     -> 20;
         case SCHOLAR    -> 17;
         case HEALER     -> 16;
         case GUARD      -> 15;
         case MERCHANT   -> 14;
         case HUNTER, BUILDER, MINER -> 13;
         case BLACKSMITH, CRAFTER    -> 11;
         case COOK, BARD, WAITER     -> 10;
         case EXPLORER, STABLE_MASTER, FISHER -> 9;
         case LUMBERJACK -> 8;
         case HERMIT, FLORIST -> 7;
         case FARMER     -> 6;
         case MERCENARY  -> 5;
         case THIEF      -> 2;
         case LAZY       -> 1;
      };
   }

   /**
    * Lower-case translation key for the role's specialty name.
    */
   public String specialtyKey() {
      // Locale.ROOT keeps the lowercasing independent of the system locale. Example: STABLE_MASTER
      // becomes "level.insanitywithothers.specialty.stable_master".
      return "level.insanitywithothers.specialty." + this.name().toLowerCase(java.util.Locale.ROOT);
   }

    /**
     * Same translation-key helper as {@link #specialtyKey()}, but for the
     * role's title.
     */
    public String titleKey() {
        return "role.insanitywithothers." + this.name().toLowerCase(java.util.Locale.ROOT);
    }

   MimicRole(String displayName, ChatFormatting color) {
      this.displayName = displayName;
      this.color = color;
   }

   // Role behaviour flags
   public boolean isCriminal()      { return this == THIEF; }
   public boolean isLawEnforcer()   { return this == GUARD || this == LEADER; }
   public boolean livesOutside()    { return this == HERMIT || this == EXPLORER; }
   public boolean avoidsWork()      { return this == LAZY; }
   public boolean isSocial()        { return this == BARD || this == MERCHANT || this == LEADER; }
   public boolean canFight()        { return this == GUARD || this == HUNTER
                                          || this == MERCENARY || this == LEADER; }
   public boolean helpsOthers()     { return this == HEALER; }

   public float villageAffinity() {
      // Unlisted roles such as BUILDER, LAZY or COOK get 0.7.
      return switch (this) {
         case LEADER, SCHOLAR, GUARD, MERCHANT, BARD -> 1.0f;
         case HUNTER, FARMER -> 0.4f;
         case EXPLORER, HERMIT -> 0.0f;
         case MERCENARY, THIEF -> 0.5f;
         default -> 0.7f;
      };
   }

    /** Assign a role, weighted by personality line. */
    public static MimicRole assign(int personality, RandomSource rng) {
        // 30% genuine variety regardless of personality: any eligible role is fair game.
        if (rng.m_188501_() < 0.30f) {
            // The loop ends because most roles pass the filter.
            MimicRole r;
            do { r = values()[rng.m_188503_(values().length)]; }
            while (r == CRAFTER || r == MINER || r == BLACKSMITH || r == STABLE_MASTER || isShelved(r)); // these roles and shelved roles are never picked here
            return r;
        }
        // Repeats raise a role's weight: in pool 0, FARMER, HEALER and BARD each have 2 in 10. Any
        // personality other than 0 or 1 uses the third pool.
        MimicRole[] pool = switch (personality) {
            case 0 ->
                    new MimicRole[]{FARMER, HEALER, BARD, MERCHANT, BUILDER, SCHOLAR, FARMER, HEALER, BARD, LAZY};
            case 1 ->
                    new MimicRole[]{MERCHANT, BUILDER, SCHOLAR, EXPLORER, FARMER, GUARD, HUNTER, BARD, LEADER, LAZY};
            default ->
                    new MimicRole[]{GUARD, HUNTER, THIEF, MERCENARY, HERMIT, LEADER, GUARD, HUNTER, EXPLORER, THIEF};
        };
        // Re-roll shelved picks a few times, falling back to GUARD
        MimicRole picked;
        // Draws are capped at 16, after which a shelved pick becomes GUARD.
        int tries = 0;
        do { picked = pool[rng.m_188503_(pool.length)]; }
        while (isShelved(picked) && ++tries < 16);
        return isShelved(picked) ? GUARD : picked;
    }

    /**
     * Whether a role is kept out of random assignment. Currently no role is.
     */
    public static boolean isShelved(MimicRole r) {
        if (r == THIEF)      return false;
        return false;
    }

   public static MimicRole byName(String name) {
      // An unknown name, or null (valueOf throws NullPointerException for it), falls back to
      // FARMER.
      try { return valueOf(name); } catch (Exception e) { return FARMER; }
   }
}
