package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.RecordItem;

/**
 * "What's on" — the shared rule for which record a bard drops into their
 * jukebox. Kept apart from the goal so the choice is a pure function: given a
 * bard and the records they own, which ONE of them is next?
 */
public final class BardSet {

    private BardSet() {}

    /** How a hired bard picks from their discs. */
    public enum Mode {
        RANDOM, FAVOURITES, ONE;

        public String titleKey() {
            return "gui.insanitywithothers.bard.mode." + name().toLowerCase(Locale.ROOT);
        }

        public static Mode byOrdinal(int i) {
            // Any out-of-range ordinal, negative or too large, falls back to RANDOM rather than
            // throwing.
            return (i < 0 || i >= values().length) ? RANDOM : values()[i];
        }
    }

    /** When the bard is allowed to put a disc on. */
    public enum When {
        DAY, NIGHT, ALWAYS;

        public String titleKey() {
            return "gui.insanitywithothers.bard.when." + name().toLowerCase(Locale.ROOT);
        }

        public static When byOrdinal(int i) {
            // Any out-of-range ordinal falls back to ALWAYS.
            return (i < 0 || i >= values().length) ? ALWAYS : values()[i];
        }

        public When next() {
            // This wraps around, so ALWAYS → DAY.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Every disc: the bard's shop offers first, then any other disc in the item
     * registry, without duplicates.
     */
    public static List<Item> catalogue() {
        // A list is used so shop discs come first, in shop order. Each contains check is linear.
        List<Item> out = new ArrayList<>();
        for (ShopOffer offer : ShopOffer.offersFor(MimicRole.BARD)) {
            if (isDisc(offer.item) && !out.contains(offer.item)) out.add(offer.item);
        }
        for (Item item : BuiltInRegistries.f_257033_) {
            if (isDisc(item) && !out.contains(item)) out.add(item);
        }
        return out;
    }

    public static boolean isDisc(Item item) {
        // Both null and Items.f_41852_ count as not a disc.
        if (item == null || item == Items.f_41852_) return false;
        if (item instanceof RecordItem) return true;
        // Tag check catches disc items that aren't RecordItem subclasses.
        return new ItemStack(item).m_204117_(ItemTags.f_13158_);
    }

    public static String idOf(Item item) {
        // null gives an empty id, and byId maps a blank id back to null.
        if (item == null) return "";
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    public static Item byId(String id) {
        if (id == null || id.isBlank()) return null;
        // A malformed id throws from the ResourceLocation constructor. Any exception means no
        // item, as does a lookup that returns Items.f_41852_.
        try {
            Item it = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
            return it == Items.f_41852_ ? null : it;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Which of the records I HOLD should be next. Ownership is the whole rule: a
     * disc the bard no longer holds is bypassed on the next pick. UNHIRED the
     * bard has no plan to follow: they shuffle everything they happen to hold.
     */
    public static Item choose(PlayerMimic bard, List<Item> owned) {
        if (owned == null || owned.isEmpty()) return null;
        if (!bard.isHired()) {
            // An unhired bard picks from every held disc, and the mode is ignored.
            return owned.get(bard.m_217043_().m_188503_(owned.size()));
        }
        switch (bard.getBardMode()) {
            // Arrow cases never fall through. A case that finds nothing ends the switch and
            // reaches the pick from all held discs below.
            case ONE -> {
                Item one = byId(bard.getBardOne());
                if (one != null && owned.contains(one)) return one;
                // The named disc isn't held: shuffle what's held rather than fall silent.
            }
            case FAVOURITES -> {
                List<Item> liked = new ArrayList<>();
                for (Item i : owned) if (bard.isBardFavourite(idOf(i))) liked.add(i);
                if (!liked.isEmpty())
                    return liked.get(bard.m_217043_().m_188503_(liked.size()));
                // No favourite left in hand: shuffle the rest.
            }
            default -> { /* RANDOM */ }
        }
        return owned.get(bard.m_217043_().m_188503_(owned.size()));
    }

    // ---- Melodies songs ----------------------------------------------------

    /** Ids of every song {@link MelodiesCompat} lists. */
    public static Set<String> songIds() {
        Set<String> out = new HashSet<>();
        for (MelodiesCompat.Song s : MelodiesCompat.songs()) out.add(s.id());
        return out;
    }

    /**
     * Which SONG from {@code known} to play next, by the hired bard's melody mode.
     * {@code null} when the bard is unhired, nothing is known, the mode is RANDOM,
     * or the pinned / favourite songs aren't among the known ones.
     */
    public static String chooseMelody(PlayerMimic bard, Collection<String> known) {
        if (!bard.isHired() || known == null || known.isEmpty()) return null;
        // Unlike choose, a case that finds nothing here reaches return null, so no song is picked.
        switch (bard.getBardMelodyMode()) {
            case ONE -> {
                String one = bard.getBardMelodyOne();
                if (known.contains(one)) return one;
                // The named song isn't known: no pick.
            }
            case FAVOURITES -> {
                List<String> liked = new ArrayList<>();
                for (String id : bard.getBardMelodyFavourites())
                    if (known.contains(id)) liked.add(id);
                if (!liked.isEmpty())
                    return liked.get(bard.m_217043_().m_188503_(liked.size()));
                // No liked song known: no pick.
            }
            default -> { /* RANDOM */ }
        }
        return null;
    }

    /**
     * "Play that again" from the panel — swap the song that's on NOW (the held
     * item shows it) to the planned one immediately. RANDOM never re-rolls
     * mid-song; FAVOURITES only steps off a non-liked song; ONE pins.
     */
    public static void applyMelodyNow(PlayerMimic bard) {
        ItemStack held = bard.m_21205_();
        String now = MelodiesCompat.nowPlaying(held);
        if (now == null) return;
        Mode m = bard.getBardMelodyMode();
        if (m == Mode.RANDOM) return;
        if (m == Mode.FAVOURITES && bard.isBardMelodyFavourite(now)) return;
        // songIds is rebuilt on each call, so the pick is made against every song MelodiesCompat
        // lists.
        String pick = chooseMelody(bard, songIds());
        // There is no swap when there is no pick or the pick is already playing.
        if (pick != null && !pick.equals(now)) MelodiesCompat.playSong(bard, held, pick);
    }
}
