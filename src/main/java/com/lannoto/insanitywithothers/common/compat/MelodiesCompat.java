package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class MelodiesCompat {

    public static final String MOD = "immersive_melodies";

    // The NBT tags the instrument item writes, so a bard can read which tune is playing and stop it.
    private static final String TAG_PLAYING = "playing";
    private static final String TAG_MELODY = "melody";

    /** Every instrument the mod ships, in the bard's order of preference. */
    private static final String[] PREFERENCE = {
            "lute", "vielle", "flute", "didgeridoo", "tiny_drum", "trumpet",
            "triangle", "handpan", "bagpipe", "piano", "ender_bass"};
    /** What a bard may CRAFT and PLAY. */
    private static final List<Item> INSTRUMENT_ITEMS = new ArrayList<>();
    private MelodiesCompat() {
    }

    // -----------------------------------------------------------------------------------------
    // The instruments a bard may carry.
    //
    // A stack counts if it is in the pack's instrument tag or is one of the resolved items above.
    // -----------------------------------------------------------------------------------------

    /** The pack's tag — present only when the pack defines it. */
    private static final TagKey<Item> INSTRUMENTS =
        ItemTags.create(new ResourceLocation(MOD, "instruments"));

    /**
     * Clears first so a second call rebuilds the list instead of appending duplicates. The list
     * keeps PREFERENCE order, and ids that don't resolve are skipped.
     */
    public static void init() {
        INSTRUMENT_ITEMS.clear();
        List<String> found = new ArrayList<>();
        for (String path : PREFERENCE) {
            Item i = ModCompat.item(MOD, path);
            if (i != null) {
                INSTRUMENT_ITEMS.add(i);
                found.add(path);
            }
        }

        if (INSTRUMENT_ITEMS.isEmpty()) {
            IWOMod.LOGGER.warn(
                "[Compat] {} is loaded but none of its {} instruments resolved — the ids have "
                    + "changed and a bard will fall back to singing", MOD, PREFERENCE.length);
            return;
        }

        // Say which instruments the bard can actually play.
        IWOMod.LOGGER.info("[Compat] {} - a bard can craft and PLAY {} instrument(s): {}"
                + " (the mod drives the melody itself)",
            MOD, INSTRUMENT_ITEMS.size(), String.join(", ", found));
    }

    /** Whether any instrument resolved at all. */
    public static boolean active() {
        // Stays false until init() has resolved at least one instrument. Every other method here
        // treats that case as "mod absent".
        return !INSTRUMENT_ITEMS.isEmpty();
    }

    /** The instruments a bard will CRAFT and PLAY — empty when the mod is absent. */
    public static List<Item> instruments() {
        // Hands out a copy, so callers can never add to or remove from the list this class checks
        // against.
        return List.copyOf(INSTRUMENT_ITEMS);
    }

    /** True if this stack is one of the mod's playable instruments. */
    public static boolean isInstrument(ItemStack stack) {
        // With nothing resolved this is always false, even for a stack in the pack's instrument
        // tag.
        if (stack.m_41619_() || INSTRUMENT_ITEMS.isEmpty()) return false;
        // The tag matches only when the pack defines it. The resolved items still count without
        // it.
        return stack.m_204117_(INSTRUMENTS) || INSTRUMENT_ITEMS.contains(stack.m_41720_());
    }

    /** Stop whatever this instrument is playing. No-op if it isn't. */
    public static void stopPlaying(ItemStack stack) {
        // Leaves a stack without tags untouched, so stopping never creates a tag.
        if (stack.m_41619_() || !stack.m_41782_()) return;
        CompoundTag tag = stack.m_41783_();
        // Writes only when the flag is currently true. A silent instrument is not modified.
        if (tag != null && tag.m_128471_(TAG_PLAYING)) {
            tag.m_128379_(TAG_PLAYING, false);
        }
    }

    /**
     * The melody an instrument is currently playing, or {@code null} if it is silent.
     *
     * <p>Read from the NBT the instrument item writes when one is played; if those keys are
     * missing this returns {@code null}.
     */
    public static String nowPlaying(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128471_(TAG_PLAYING)) return null;
        String id = tag.m_128461_(TAG_MELODY);
        // An empty melody id counts as silent, the same as a missing flag.
        return id.isEmpty() ? null : id;
    }

    // -----------------------------------------------------------------------------------------
    // How a mimic HOLDS the instrument. Pure vanilla state.
    // -----------------------------------------------------------------------------------------

    /** Raise the instrument and hold it, the way a busker does. */
    public static void hold(PlayerMimic npc, ItemStack instrument) {
        npc.m_8061_(EquipmentSlot.MAINHAND, instrument);
        // Drop chance 0 while the instrument is held.
        npc.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    /** Put it back to normal drops. */
    public static void release(PlayerMimic npc) {
        // Restores this fixed value, whatever the chance was before hold() set it to 0.
        npc.m_21409_(EquipmentSlot.MAINHAND, DEFAULT_HAND_DROP_CHANCE);
    }

    private static final float DEFAULT_HAND_DROP_CHANCE = 0.085F;

    // -----------------------------------------------------------------------------------------
    // The songs in this world — read from the mod's own data.
    // -----------------------------------------------------------------------------------------

    /** A melody, by its id and the name it is known by. */
    public record Song(String id, String name) {
    }

    private static final Set<String> WARNED = new HashSet<>();

    /** Warn once per problem: a broken reflection path must read as one line in the log, not a flood. */
    private static void warnOnce(String what, Exception e) {
        // Keyed by the description, not the exception, so each message logs at most once per run,
        // even when the cause differs.
        if (WARNED.add(what)) {
            IWOMod.LOGGER.warn("[Compat] {} — {}: {}", MOD, what, e.toString());
        }
    }

    /**
     * The melodies in this world, read from the mod's own data, sorted by name.
     *
     * <p>There are TWO sets: the datapack's melodies and the ones in the manager's index. A melody
     * without a usable name falls back to {@link #melodyTitle}.
     */
    public static List<Song> songs() {
        List<Song> out = new ArrayList<>();
        // Without a resolved instrument no reflection is attempted and the list is empty.
        if (!active()) return out;
        try {
            Class<?> manager = Class.forName("immersive_melodies.resources.ServerMelodyManager");

            Object datapack = manager.getMethod("getDatapackMelodies").invoke(null);
            if (datapack instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    String id = String.valueOf(e.getKey());
                    String name = null;
                    try {
                        // Use the public name field when the value has one.
                        name = (String) e.getValue().getClass().getField("name").get(e.getValue());
                    } catch (Exception ignored) {
                    }
                    // A null or blank name falls back to a title built from the id, so every Song
                    // has a non-null name for the sort below.
                    out.add(new Song(id, name != null && !name.isBlank() ? name : melodyTitle(id)));
                }
            }

            // Uploaded / extra melodies live in the index (ServerMelodyManager.getIndex()).
            try {
                // Fenced separately, so a failure here keeps the datapack melodies already
                // collected.
                Object index = manager.getMethod("getIndex").invoke(null);
                Object custom = index.getClass().getMethod("getMelodies").invoke(index);
                if (custom instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        String id = String.valueOf(e.getKey());
                        String name = null;
                        try {
                            name = (String) e.getValue().getClass().getMethod("getName").invoke(e.getValue());
                        } catch (Exception ignored) {
                        }
                        out.add(new Song(id, name != null && !name.isBlank() ? name : melodyTitle(id)));
                    }
                }
            } catch (Exception noUploadsYet) {
                warnOnce("could not read the uploaded melodies", noUploadsYet);
            }
        } catch (Exception e) {
            // The song list could not be read — whatever was collected so far, not a crash.
            warnOnce("could not read the melody list", e);
        }
        // Case-insensitive sort under Locale.ROOT, so the order doesn't depend on the server's
        // locale.
        out.sort(Comparator.comparing(s -> s.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Play a melody through the instrument item's own {@code play} method, called by reflection.
     *
     * <p>If that call fails, the melody, playing flag and start time are written to the stack's
     * tags directly. Returns {@code false} for a blank or invalid id, a non-instrument, or a
     * client-side mimic.
     */
    public static boolean playSong(PlayerMimic npc, ItemStack instrument, String id) {
        // Cheap argument checks come first. No world access happens for a bad id or a stack that
        // isn't an instrument.
        if (id == null || id.isBlank() || !isInstrument(instrument)) return false;
        // A mimic outside a ServerLevel never plays; the caller gets false.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        ResourceLocation melody;
        try {
            // An id the ResourceLocation constructor rejects counts as invalid and returns false
            // rather than throwing.
            melody = new ResourceLocation(id);
        } catch (Exception e) {
            return false;
        }

        // Any failure to find or call play(ItemStack, ResourceLocation, Level, Entity) lands in
        // the fallback below, so this method still returns true.
        try {
            ((Object) instrument.m_41720_()).getClass()
                .getMethod("play", ItemStack.class, ResourceLocation.class,
                    Level.class,
                    Entity.class)
                .invoke(instrument.m_41720_(), instrument, melody, level, npc);
        } catch (Exception e) {
            // The call broke — write the playing state into the tags ourselves.
            warnOnce("InstrumentItem.play could not be called — writing the melody tags directly", e);
            CompoundTag tag = instrument.m_41784_();
            tag.m_128359_(TAG_MELODY, melody.toString());
            tag.m_128379_(TAG_PLAYING, true);
            // The start time is written with the other two keys so that startedAt() reads it back
            // in the fallback case too.
            tag.m_128356_(TAG_START_TIME, level.m_46467_());
        }
        return true;
    }

    private static final String TAG_START_TIME = "start_time";

    /** The game tick the instrument started playing at, or {@code Long.MIN_VALUE} if it has never played. */
    public static long startedAt(ItemStack stack) {
        // Long.MIN_VALUE marks "never played", for a stack without tags or without the key.
        if (stack.m_41619_() || !stack.m_41782_()) return Long.MIN_VALUE;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_START_TIME) ? tag.m_128454_(TAG_START_TIME) : Long.MIN_VALUE;
    }

    /**
     * Melody lengths in ticks, cached by id; {@code -1} when the length could not be read.
     * The mod reports the length in milliseconds.
     */
    private static final Map<String, Integer> LENGTH_TICKS = new HashMap<>();

    public static int lengthTicks(String id) {
        if (id == null || id.isBlank()) return -1;
        // Failures are cached as -1 too, so an id whose length could not be read is never looked
        // up again. Entries are never evicted.
        Integer known = LENGTH_TICKS.get(id);
        if (known != null) return known;

        int ticks = -1;
        try {
            Object melody = Class.forName("immersive_melodies.resources.ServerMelodyManager")
                .getMethod("getMelody", ResourceLocation.class)
                .invoke(null, new ResourceLocation(id));
            if (melody != null) {
                int ms = (int) melody.getClass().getMethod("getLength").invoke(melody);
                // Milliseconds to ticks at 50 ms per tick, rounded up, with a floor of 20. For
                // example 1234 ms gives (1234 + 49) / 50 = 25 ticks, and 500 ms gives 10, raised
                // to 20. A length of zero or less stays -1.
                if (ms > 0) ticks = Math.max(20, (ms + 49) / 50);
            }
        } catch (Exception e) {
            warnOnce("could not read a melody's length", e);
        }
        LENGTH_TICKS.put(id, ticks);
        return ticks;
    }

    // -----------------------------------------------------------------------------------------
    // A bard who is spoken to lowers his instrument.
    // -----------------------------------------------------------------------------------------

    /**
     * When a player interacts with a mimic, any instrument in its hands stops playing and is moved
     * into its inventory, if it fits. Runs at {@code LOWEST}, server side only.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dontDisarmTheBard(PlayerInteractEvent.EntityInteract event) {
        // Nothing to do when no instrument resolved.
        if (INSTRUMENT_ITEMS.isEmpty()) return;
        if (event.getLevel().m_5776_()) return;

        if (!(event.getTarget() instanceof PlayerMimic npc)) return;

        // Both hands are checked, since an instrument may be held in either.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack held = npc.m_6844_(slot);
            if (!isInstrument(held)) continue;
            // Stops the tune even when the instrument then doesn't fit and stays in hand.
            stopPlaying(held);

            MimicInventory inv = npc.getInventory();
            // A copy is offered to the inventory. The hand is cleared only when nothing is left
            // over. With no inventory, or a partial fit, the instrument stays held.
            if (inv != null && inv.m_19173_(held.m_41777_()).m_41619_()) {
                npc.m_8061_(slot, ItemStack.f_41583_);
                // Only the main hand's drop chance is lowered by hold(), so only it is restored.
                if (slot == EquipmentSlot.MAINHAND) release(npc);
                IWOMod.LOGGER.info("[Bard] {} lowered its {} to talk", npc.getBaseName(), held.m_41786_().getString());
            }
        }
    }

    /** "mod:minstrel_s_gig_for_adventurers.mid" → "Minstrel's Gig for Adventurers". */
    public static String melodyTitle(String id) {
        if (id == null) return null;
        // Drops everything up to the first colon, the namespace.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        int slash = path.lastIndexOf('/');
        // Keeps only the last path segment: "mod:songs/a_b.mid" becomes "a_b.mid".
        if (slash >= 0) path = path.substring(slash + 1);
        if (path.endsWith(".midi")) path = path.substring(0, path.length() - 5);
        else if (path.endsWith(".mid")) path = path.substring(0, path.length() - 4);
        // An id with nothing left after stripping, such as "mod:.mid", is returned unchanged.
        if (path.isEmpty()) return id;

        StringBuilder out = new StringBuilder(path.length());
        boolean cap = true;
        // Underscores become spaces and the next character is upper-cased. Every other character
        // is copied as it is.
        for (char c : path.toCharArray()) {
            if (c == '_') {
                out.append(' ');
                cap = true;
            } else {
                out.append(cap ? Character.toUpperCase(c) : c);
                cap = false;
            }
        }
        return asATitle(out.toString());
    }

    /** Lowercase the small connector words so it reads as a title, not a shouted filename. */
    private static String asATitle(String spaced) {
        String[] words = spaced.split(" ");
        StringBuilder out = new StringBuilder(spaced.length());
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            // A lone "s" word is joined to the previous word: "Minstrel S Gig" becomes "Minstrel's
            // Gig".
            if (i > 0 && w.equalsIgnoreCase("s") && out.length() > 0) {
                out.append("'s");
                continue;
            }
            // The first word is never lowered, so a title still starts with a capital even when it
            // begins with "The" or "A".
            if (i > 0) {
                out.append(' ');
                String low = w.toLowerCase();
                w = switch (low) {
                    case "a", "an", "and", "the", "of", "in", "on", "to", "for", "or", "at" -> low;
                    default -> w;
                };
            }
            out.append(w);
        }
        return out.toString();
    }
}
