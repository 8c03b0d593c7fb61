/*
 * Picks a line of mimic dialogue as a translatable Component, drawing from pools that are arrays
 * of translation keys named prefix.index. The public pick and pickChat entry points take a speech
 * or chat type plus role, personality, hired flag and relationship score, and route them through
 * private selectors that each return a pool. line then draws one key using the caller's
 * RandomSource. Relationship is first reduced to a three-value tier, and wherever both are used a
 * friendly or hostile tier takes precedence over personality. Some pools are static arrays built
 * once at class load and others are rebuilt on every call; randomness comes only from the
 * RandomSource each caller passes in.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Pools de falas dos Mimicos.
 *
 * Estrutura: cada pool eh uma String[] de translation KEYS; {@code line()} sorteia uma key
 * e a resolve como componente traduzivel.
 */
public final class MimicDialogue {
    /**
     * Private constructor: the class only holds static pools and selectors.
     */
    private MimicDialogue() {}

    /** Monta um array de translation keys {@code prefix.0..(n-1)}. */
    public static String[] keys(String prefix, int count) {
        // Example: keys("a.b", 3) yields {"a.b.0", "a.b.1", "a.b.2"}. A count of 0 yields an empty
        // pool, which line cannot draw from, and a negative count throws
        // NegativeArraySizeException here. Each call allocates a new array.
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = prefix + "." + i;
        return out;
    }

    private static Component line(String[] pool, RandomSource rng) {
        // The RandomSource call gets pool.length as its bound and its result is used directly as
        // the index, so every pool passed in must be non-empty; the drawn key is then wrapped with
        // no arguments.
        return Component.m_237115_(pool[rng.m_188503_(pool.length)]);
    }

    /**
     * pick switches over these with a switch expression and no default, so a new constant must get
     * its own case there or the code stops compiling.
     */
    public enum Speech { AMBIENT, GREET_PLAYER, HIRED_TALK, COMBAT, THEFT, NIGHT, TO_MIMIC, CONSPIRACY, PARKOUR, GRIEF, HURT }

    public static Component pick(Speech type, MimicRole role, int personality, boolean hired, boolean isCrazy, int relationship, RandomSource rng) {
        // A crazy mimic always speaks gibberish: this check runs before the switch, so type, role,
        // personality, hired and relationship are ignored and no pool is built.
        if (isCrazy) return gibberish(rng);
        // PARKOUR, GRIEF and HURT build their 50-key pools inline on each call; CONSPIRACY
        // consumes one extra draw from rng to choose a category before line draws the key.
        String[] pool = switch (type) {
            case AMBIENT -> ambientByRole(role, personality);
            case GREET_PLAYER -> greetings(personality, hired, relationship);
            case HIRED_TALK -> hiredLines(role);
            case COMBAT -> combatLines(personality);
            case THEFT -> theftLines(role);
            case NIGHT -> nightLines(personality);
            case TO_MIMIC -> mimicChat(role);
            case CONSPIRACY -> conspiracyRandom(rng);
            case PARKOUR -> keys("dialogue.insanitywithothers.parkourlines", 50);
            case GRIEF -> keys("dialogue.insanitywithothers.grieflines", 50);
            case HURT -> keys("dialogue.insanitywithothers.hurtlines", 50);
        };
        return line(pool, rng);
    }

    public static Component pick(Speech type, MimicRole role, int personality, boolean hired, boolean isCrazy, RandomSource rng) {
        // Delegates with relationship 0, which relationshipTier maps to the neutral tier, so
        // greetings fall back to personality.
        return pick(type, role, personality, hired, isCrazy, 0, rng);
    }

    /** Tier do relacionamento: 1 = amigo (>=15), -1 = desafeto (<=-15), 0 = neutro. */
    private static int relationshipTier(int relationship) {
        // Both bounds are inclusive: 15 gives 1, 14 gives 0, -15 gives -1 and -14 gives 0.
        if (relationship >= 15) return 1;
        if (relationship <= -15) return -1;
        return 0;
    }

    // ─── gibberish (louco) ───
    private static final String[] GIBBERISH = keys("dialogue.insanitywithothers.gibberish", 100);

    private static Component gibberish(RandomSource rng) {
        return line(GIBBERISH, rng);
    }

    // Pool neutro mesclado ao de cada role (reduz repeticao).
    private static final String[] NEUTRAL_AMBIENT = {
            "dialogue.insanitywithothers.neutral_ambient.0", "dialogue.insanitywithothers.neutral_ambient.1", "dialogue.insanitywithothers.neutral_ambient.2", "dialogue.insanitywithothers.neutral_ambient.3", "dialogue.insanitywithothers.neutral_ambient.4", "dialogue.insanitywithothers.neutral_ambient.5", "dialogue.insanitywithothers.neutral_ambient.6", "dialogue.insanitywithothers.neutral_ambient.7", "dialogue.insanitywithothers.neutral_ambient.8", "dialogue.insanitywithothers.neutral_ambient.9",
            "dialogue.insanitywithothers.neutral_ambient.10", "dialogue.insanitywithothers.neutral_ambient.11", "dialogue.insanitywithothers.neutral_ambient.12", "dialogue.insanitywithothers.neutral_ambient.13", "dialogue.insanitywithothers.neutral_ambient.14", "dialogue.insanitywithothers.neutral_ambient.15", "dialogue.insanitywithothers.neutral_ambient.16", "dialogue.insanitywithothers.neutral_ambient.17", "dialogue.insanitywithothers.neutral_ambient.18", "dialogue.insanitywithothers.neutral_ambient.19",
            "dialogue.insanitywithothers.neutral_ambient.20", "dialogue.insanitywithothers.neutral_ambient.21", "dialogue.insanitywithothers.neutral_ambient.22", "dialogue.insanitywithothers.neutral_ambient.23", "dialogue.insanitywithothers.neutral_ambient.24", "dialogue.insanitywithothers.neutral_ambient.25", "dialogue.insanitywithothers.neutral_ambient.26", "dialogue.insanitywithothers.neutral_ambient.27", "dialogue.insanitywithothers.neutral_ambient.28", "dialogue.insanitywithothers.neutral_ambient.29",
            "dialogue.insanitywithothers.neutral_ambient.30", "dialogue.insanitywithothers.neutral_ambient.31", "dialogue.insanitywithothers.neutral_ambient.32", "dialogue.insanitywithothers.neutral_ambient.33", "dialogue.insanitywithothers.neutral_ambient.34", "dialogue.insanitywithothers.neutral_ambient.35", "dialogue.insanitywithothers.neutral_ambient.36", "dialogue.insanitywithothers.neutral_ambient.37", "dialogue.insanitywithothers.neutral_ambient.38", "dialogue.insanitywithothers.neutral_ambient.39",
            "dialogue.insanitywithothers.neutral_ambient.40", "dialogue.insanitywithothers.neutral_ambient.41", "dialogue.insanitywithothers.neutral_ambient.42", "dialogue.insanitywithothers.neutral_ambient.43", "dialogue.insanitywithothers.neutral_ambient.44", "dialogue.insanitywithothers.neutral_ambient.45", "dialogue.insanitywithothers.neutral_ambient.46", "dialogue.insanitywithothers.neutral_ambient.47", "dialogue.insanitywithothers.neutral_ambient.48", "dialogue.insanitywithothers.neutral_ambient.49",
            "dialogue.insanitywithothers.neutral_ambient.50", "dialogue.insanitywithothers.neutral_ambient.51", "dialogue.insanitywithothers.neutral_ambient.52", "dialogue.insanitywithothers.neutral_ambient.53", "dialogue.insanitywithothers.neutral_ambient.54", "dialogue.insanitywithothers.neutral_ambient.55", "dialogue.insanitywithothers.neutral_ambient.56", "dialogue.insanitywithothers.neutral_ambient.57", "dialogue.insanitywithothers.neutral_ambient.58", "dialogue.insanitywithothers.neutral_ambient.59",
            "dialogue.insanitywithothers.neutral_ambient.60", "dialogue.insanitywithothers.neutral_ambient.61", "dialogue.insanitywithothers.neutral_ambient.62", "dialogue.insanitywithothers.neutral_ambient.63", "dialogue.insanitywithothers.neutral_ambient.64", "dialogue.insanitywithothers.neutral_ambient.65", "dialogue.insanitywithothers.neutral_ambient.66", "dialogue.insanitywithothers.neutral_ambient.67", "dialogue.insanitywithothers.neutral_ambient.68", "dialogue.insanitywithothers.neutral_ambient.69",
            "dialogue.insanitywithothers.neutral_ambient.70", "dialogue.insanitywithothers.neutral_ambient.71"
    };

    private static String[] ambientByRole(MimicRole role, int personality) {
        // A switch expression without a default, so every MimicRole constant has a case here; a
        // new role needs its own 50-key prefix added here or this stops compiling.
        String[] roleLines = switch (role) {
            case FARMER -> keys("dialogue.insanitywithothers.ambientbyrole.farmer", 50);
            case MERCHANT -> keys("dialogue.insanitywithothers.ambientbyrole.merchant", 50);
            case THIEF -> keys("dialogue.insanitywithothers.ambientbyrole.thief", 50);
            case GUARD -> keys("dialogue.insanitywithothers.ambientbyrole.guard", 50);
            case BUILDER -> keys("dialogue.insanitywithothers.ambientbyrole.builder", 50);
            case LEADER -> keys("dialogue.insanitywithothers.ambientbyrole.leader", 50);
            case LAZY -> keys("dialogue.insanitywithothers.ambientbyrole.lazy", 50);
            case HUNTER -> keys("dialogue.insanitywithothers.ambientbyrole.hunter", 50);
            case HERMIT -> keys("dialogue.insanitywithothers.ambientbyrole.hermit", 50);
            case SCHOLAR -> keys("dialogue.insanitywithothers.ambientbyrole.scholar", 50);
            case BARD -> keys("dialogue.insanitywithothers.ambientbyrole.bard", 50);
            case HEALER -> keys("dialogue.insanitywithothers.ambientbyrole.healer", 50);
            case MERCENARY -> keys("dialogue.insanitywithothers.ambientbyrole.mercenary", 50);
            case EXPLORER -> keys("dialogue.insanitywithothers.ambientbyrole.explorer", 50);
            case CRAFTER -> keys("dialogue.insanitywithothers.ambientbyrole.crafter", 50);
            case WAITER -> keys("dialogue.insanitywithothers.ambientbyrole.waiter", 50);
            case COOK -> keys("dialogue.insanitywithothers.ambientbyrole.cook", 50);
            case MINER -> keys("dialogue.insanitywithothers.ambientbyrole.miner", 50);
            case BLACKSMITH -> keys("dialogue.insanitywithothers.ambientbyrole.blacksmith", 50);
            case STABLE_MASTER -> keys("dialogue.insanitywithothers.ambientbyrole.stable_master", 50);
            case LUMBERJACK -> keys("dialogue.insanitywithothers.ambientbyrole.lumberjack", 50);
            case FISHER -> keys("dialogue.insanitywithothers.ambientbyrole.fisher", 50);
            case FLORIST -> keys("dialogue.insanitywithothers.ambientbyrole.florist", 50);
        };
        // Mescla falas neutras pra diversidade (anti-repeticao)
        String[] combined = new String[roleLines.length + NEUTRAL_AMBIENT.length];
        // Role keys occupy indexes 0 to 49 and the 72 neutral keys follow at 50 to 121, giving a
        // 122-entry pool; because a fresh array is built on each call, NEUTRAL_AMBIENT itself is
        // never written to.
        System.arraycopy(roleLines, 0, combined, 0, roleLines.length);
        System.arraycopy(NEUTRAL_AMBIENT, 0, combined, roleLines.length, NEUTRAL_AMBIENT.length);
        return combined;
    }

    /**
     * Built once at class load, unlike the hired and personality greeting pools, which are rebuilt
     * on every call.
     */
    private static final String[] GREETINGS_GOOD = keys("dialogue.insanitywithothers.greetings_good", 50);
    private static final String[] GREETINGS_BAD = keys("dialogue.insanitywithothers.greetings_bad", 50);

    /** Saudacao conforme o relacionamento (amigo, desafeto); neutro escolhe pela personalidade. */
    private static String[] greetings(int personality, boolean hired, int relationship) {
        int tier = relationshipTier(relationship);
        // Hired mimics have their own three pools keyed only by tier, so personality matters only
        // for a non-hired mimic whose relationship lies between -14 and 14. Example: hired with
        // relationship 20 returns greetings_2.0 to .49, while not hired with relationship 0 and
        // personality 2 returns greetings.2.0 to .49.
        if (hired) {
            // The hostile hired pool uses the bare greetings prefix, producing greetings.0 to
            // greetings.49; these keys differ from the personality pools below, whose keys carry
            // an extra segment, as in greetings.2.7.
            if (tier < 0) return keys("dialogue.insanitywithothers.greetings", 50);
            if (tier > 0) return keys("dialogue.insanitywithothers.greetings_2", 50);
            return keys("dialogue.insanitywithothers.greetings_3", 50);
        }
        if (tier > 0) return GREETINGS_GOOD;
        if (tier < 0) return GREETINGS_BAD;
        // Only personalities 0 and 2 have dedicated pools; every other value, including negatives,
        // falls to the default prefix.
        return switch (personality) {
            case 2 -> keys("dialogue.insanitywithothers.greetings.2", 50);
            case 0 -> keys("dialogue.insanitywithothers.greetings.0", 50);
            default -> keys("dialogue.insanitywithothers.greetings.default", 50);
        };
    }

    private static String[] hiredLines(MimicRole role) {
        // The same 100-key pool is returned whatever the role.
        return keys("dialogue.insanitywithothers.hiredlines", 100);
    }

    private static String[] combatLines(int personality) {
        return switch (personality) {
            case 0 -> keys("dialogue.insanitywithothers.combatlines.0", 50);
            case 2 -> keys("dialogue.insanitywithothers.combatlines.2", 50);
            default -> keys("dialogue.insanitywithothers.combatlines.default", 50);
        };
    }

    private static String[] theftLines(MimicRole role) {
        // Only THIEF gets the first pool; any other role value, null included, gets theftlines_2.
        if (role == MimicRole.THIEF) {
            return keys("dialogue.insanitywithothers.theftlines", 50);
        }
        return keys("dialogue.insanitywithothers.theftlines_2", 50);
    }

    private static String[] nightLines(int personality) {
        // Only personality 2 differs at night; 0 and every other value share the default pool.
        return switch (personality) {
            case 2 -> keys("dialogue.insanitywithothers.nightlines.2", 50);
            default -> keys("dialogue.insanitywithothers.nightlines.default", 50);
        };
    }

    private static String[] mimicChat(MimicRole role) {
        return keys("dialogue.insanitywithothers.mimicchat", 100);
    }

    // ═══════════════ FALAS SOBRE PROCURADOS ═══════════════

    /** Guarda CONFIRMA suspeito (chama por nome) */
    public static Component guardWantedYes(String suspectName, RandomSource rng) {
        // Unlike line, this passes suspectName as an argument to Component.m_237110_ along with
        // the drawn key, so the translation can insert the name; the 100-key pool is rebuilt on
        // every call.
        String[] pool = keys("dialogue.insanitywithothers.guardwantedyes", 100);
        return Component.m_237110_(pool[rng.m_188503_(pool.length)], suspectName);
    }

    /** Guarda NAO tem suspeito */
    public static Component guardWantedNone(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.guardwantednone", 100);
        return line(pool, rng);
    }

    /** Resposta de um Mimico que nao eh guarda */
    public static Component nonGuardWantedReply(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.nonguardwantedreply", 100);
        return line(pool, rng);
    }

    // ═══════════════ LOCATION-AWARE LINES ═══════════════

    public enum Location { CAVE, FOREST, NIGHT, HIGH_UP, WATER, OPEN }

    /** Falas sobre teorias da conspiracao conforme o local. */
    public static Component conspiracyByLocation(Location loc, RandomSource rng) {
        // NIGHT here is a Location and has no link to Speech.NIGHT; only OPEN reaches the default
        // branch, which draws a category from rng before line draws again.
        String[] pool = switch (loc) {
            case CAVE -> keys("dialogue.insanitywithothers.conspiracybylocation.cave", 100);
            case FOREST -> keys("dialogue.insanitywithothers.conspiracybylocation.forest", 100);
            case NIGHT -> keys("dialogue.insanitywithothers.conspiracybylocation.night", 100);
            case HIGH_UP -> keys("dialogue.insanitywithothers.conspiracybylocation.high_up", 100);
            case WATER -> keys("dialogue.insanitywithothers.conspiracybylocation.water", 100);
            default -> conspiracyGeneral(rng);
        };
        return line(pool, rng);
    }

    /** Teorias gerais da conspiracao (quando OPEN ou fallback). Sorteia a categoria a cada chamada. */
    private static String[] conspiracyGeneral(RandomSource rng) {
        // All three category pools, 300 keys in all, are built on every call and only one is kept;
        // followed by line, a call therefore consumes two draws from rng.
        String[][] categories = {
            keys("dialogue.insanitywithothers.conspiracygeneral.categories.0", 100),
            keys("dialogue.insanitywithothers.conspiracygeneral.categories.1", 100),
            keys("dialogue.insanitywithothers.conspiracygeneral.categories.2", 100),
        };
        return categories[rng.m_188503_(categories.length)];
    }

    /** Usado por Speech.CONSPIRACY. Sorteia 1 das 3 categorias. */
    private static String[] conspiracyRandom(RandomSource rng) {
        // Speech.CONSPIRACY carries no location, so it always goes through the general categories.
        return conspiracyGeneral(rng);
    }

    // =====================================================================
    //  Falas do player e respostas dos Mimicos no menu de conversa.
    // =====================================================================

    /** As 15 falas que o PLAYER pode dizer. Conteudo: {@code dialogue.insanitywithothers.you.<key>}. */
    public enum PlayerLine {
        /**
         * Each constant's lowercased name becomes the key segment after you., so renaming a
         * constant changes which translation keys are looked up.
         */
        TALK, HOW_DAY, DEEP_TALK, TALE, COMPLIMENT, INSULT, ASK_LIKES, GIFT, BUSINESS, ASK_TRADE,
        BUY, SELL, HIRE, DISMISS, BONUS
    }

    /** Chaves com 50 falas cada (as demais 20) - definindo a profundidade sorteada. */
    public static String[] playerLines(PlayerLine which) {
        // The first six constants get 50 variants and the other nine get 20; any constant added to
        // PlayerLine gets 20 unless it is listed in the first case.
        int depth = switch (which) {
            case TALK, HOW_DAY, DEEP_TALK, TALE, COMPLIMENT, INSULT -> 50;
            default -> 20;
        };
        // Example: HOW_DAY becomes dialogue.insanitywithothers.you.how_day.0 through .49.
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale, so the same
        // constant maps to the same keys everywhere.
        return keys("dialogue.insanitywithothers.you." + which.name().toLowerCase(Locale.ROOT), depth);
    }

    /** Converte o nome da acao no enum; null se nao houver fala correspondente. */
    public static PlayerLine playerLineFor(String actionName) {
        try {
            // Enum.valueOf matches the exact constant name, so talk or Talk return null like any
            // unknown name; a null actionName raises NullPointerException rather than
            // IllegalArgumentException, and that exception is not caught here.
            return PlayerLine.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            return null;     // nome desconhecido
        }
    }

    /** Sorteia a CHAVE de traducao de uma fala do player. */
    public static String pickPlayerKey(PlayerLine which, RandomSource rng) {
        String[] pool = playerLines(which);
        // Returns the key rather than a Component, so the caller must resolve it; the draw uses
        // pool.length just as line does.
        return pool[rng.m_188503_(pool.length)];
    }

    /** Tipo de fala que o Mimico pode responder (menu "Conversar"). */
    public enum Chat {
        /**
         * pickChat switches over these with no default, so each new constant needs a case there.
         */
        JOKE, HOW_DAY, INSULT_REPLY, COMPLIMENT_REPLY, DEEP_TALK, ANECDOTE, RIDDLE
    }

    /** Resposta conforme o relacionamento. Conteudo via translation keys. */
    public static Component pickChat(Chat c, MimicRole role, int personality, int relationship, RandomSource rng) {
        // Only HOW_DAY, INSULT_REPLY and COMPLIMENT_REPLY depend on personality and relationship;
        // jokes, deep talk, anecdotes and riddles use static 100-key pools shared by every mimic,
        // and role affects no branch.
        String[] pool = switch (c) {
            case JOKE -> JOKES;
            case HOW_DAY -> howDay(personality, relationship);
            case INSULT_REPLY -> insultReplies(personality, relationship);
            case COMPLIMENT_REPLY -> complimentReplies(personality, relationship);
            case DEEP_TALK -> DEEP_TALK;
            case ANECDOTE -> ANECDOTES;
            case RIDDLE -> RIDDLES;
        };
        return line(pool, rng);
    }

    /** Compat: sem relacionamento = neutro. */
    public static Component pickChat(Chat c, MimicRole role, int personality, RandomSource rng) {
        // Relationship 0 falls in the neutral tier, so replies depend on personality alone.
        return pickChat(c, role, personality, 0, rng);
    }

    // ---------- pools ----------

    private static final String[] JOKES = keys("dialogue.insanitywithothers.jokes", 100);

    private static String[] howDay(int personality, int relationship) {
        int tier = relationshipTier(relationship);
        // Tier is checked before personality, so a friend or an enemy gets the same pool whatever
        // their personality.
        if (tier > 0) return keys("dialogue.insanitywithothers.howday", 50);   // amigo
        if (tier < 0) return keys("dialogue.insanitywithothers.howday_2", 50);   // desafeto
        return switch (personality) {
            case 0 -> keys("dialogue.insanitywithothers.howday.0", 50);
            case 2 -> keys("dialogue.insanitywithothers.howday.2", 50);
            default -> keys("dialogue.insanitywithothers.howday.default", 50);
        };
    }

    private static String[] insultReplies(int personality, int relationship) {
        int tier = relationshipTier(relationship);
        // A friend (relationship 15 or more) gets insultreplies and an enemy (-15 or less) gets
        // insultreplies_2; only the neutral band reaches the personality switch.
        if (tier > 0) return keys("dialogue.insanitywithothers.insultreplies", 50);   // amigo
        if (tier < 0) return keys("dialogue.insanitywithothers.insultreplies_2", 50);   // desafeto
        return switch (personality) {
            case 2 -> keys("dialogue.insanitywithothers.insultreplies.2", 50);
            case 0 -> keys("dialogue.insanitywithothers.insultreplies.0", 50);
            default -> keys("dialogue.insanitywithothers.insultreplies.default", 50);
        };
    }

    private static String[] insultReplies(int personality) {
        // Returns the same pools as the two-argument form with a neutral relationship.
        return insultReplies(personality, 0);
    }

    /**
     * Like the fatigue and grumpy replies below, this is called directly rather than through
     * pickChat, takes no personality or relationship, and rebuilds its 100-key pool on each call.
     */
    public static Component jokeDislikeReply(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.jokedislikereply", 100);
        return line(pool, rng);
    }

    public static Component noBusinessReply(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.nobusinessreply", 100);
        return line(pool, rng);
    }

    private static String[] complimentReplies(int personality, int relationship) {
        int tier = relationshipTier(relationship);
        // The tier order is reversed compared with howDay and insultReplies: here the enemy pool
        // is the unsuffixed complimentreplies and the friend pool is complimentreplies_2.
        if (tier < 0) return keys("dialogue.insanitywithothers.complimentreplies", 50);   // desafeto
        if (tier > 0) return keys("dialogue.insanitywithothers.complimentreplies_2", 50);   // amigo
        return switch (personality) {
            case 0 -> keys("dialogue.insanitywithothers.complimentreplies.0", 50);
            case 2 -> keys("dialogue.insanitywithothers.complimentreplies.2", 50);
            default -> keys("dialogue.insanitywithothers.complimentreplies.default", 50);
        };
    }

    /**
     * Built once at class load, like JOKES, ANECDOTES and RIDDLES, and shared by every pickChat
     * call.
     */
    private static final String[] DEEP_TALK = keys("dialogue.insanitywithothers.deep_talk", 100);

    private static final String[] ANECDOTES = keys("dialogue.insanitywithothers.anecdotes", 100);

    private static final String[] RIDDLES = keys("dialogue.insanitywithothers.riddles", 100);

    /** FADIGA: recusa educada. */
    public static Component fatigueReply(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.fatiguereply", 100);
        return line(pool, rng);
    }

    /** RABUGENTO: o Mimico se DIVERTE com a ofensa. */
    public static Component grumpyInsultAmusedReply(RandomSource rng) {
        // Skips relationshipTier and personality entirely; the 100-key pool is rebuilt on each
        // call.
        String[] pool = keys("dialogue.insanitywithothers.grumpyinsultamusedreply", 100);
        return line(pool, rng);
    }

    /** RABUGENTO: o Mimico se IRRITA com o elogio. */
    public static Component grumpyComplimentAnnoyedReply(RandomSource rng) {
        String[] pool = keys("dialogue.insanitywithothers.grumpycomplimentannoyedreply", 100);
        return line(pool, rng);
    }
}
