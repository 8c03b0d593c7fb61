/*
 * Builds and stores one mimic's likes and dislikes, rolled once from role, temperament and
 * personality, then queried for gift reactions and social text. The static roll call fills a fresh
 * instance in a fixed order: temperament traits, role traits, homelessness, random extras,
 * language, food and gift picks, then the anger response. Because later steps use put while the
 * random extras use putIfAbsent, role and temperament traits are never replaced by the extras. The
 * instance is kept across reloads through save and load, which write and read the same tag keys.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Per-mimic likes/dislikes, derived from the role, temperament and a few
 * personal rolls. Implements Gifts.Taste to rate offered items.
 */
public class MimicPreferences implements Gifts.Taste
{
   // Traits a mimic can love or hate
   public enum Subject { ANIMAL_HARM, SOLITUDE, CROWDS, ENEMIES_NEARBY,
                         FOREIGN_FACTIONS, HOMELESSNESS, FOOD, LANGUAGE }

   // How it reacts when angered
   public enum AngerResponse {REFUSE_CONTRACT, REFUSE_TRADE, REFUSE_BOTH,
                              REFUSE_TALK, HOSTILE, SLANDER}

   /**
    * A subject missing from the map is neutral: likes and dislikes both return false for it, and
    * describe skips it.
    */
   private final Map<Subject, Boolean> traits = new EnumMap<>(Subject.class);
   /**
    * These field defaults remain for instances that never go through roll, and after load when the
    * tag lacks the matching key.
    */
   private Item likedFood = Items.f_42406_;
   private Item dislikedFood = null;
   private Item likedGift = Items.f_41940_;
   private AngerResponse angerResponse = AngerResponse.REFUSE_CONTRACT;

   private static final Item[] FOOD_POOL = {
      Items.f_42410_, Items.f_42406_, Items.f_42580_, Items.f_42582_,
      Items.f_42619_, Items.f_42674_, Items.f_42780_, Items.f_42572_,
      Items.f_42687_, Items.f_42575_, Items.f_42530_
   };

   // A small pool of "disliked foods" - cheap fillers
   private static final Item[] YUCK_POOL = {
      Items.f_42583_, Items.f_42591_, Items.f_42675_, Items.f_42529_
   };

   // Things that are decent gifts
   private static final Item[] GIFT_POOL = {
      Items.f_41940_, Items.f_41939_, Items.f_41949_, Items.f_42417_,
      Items.f_42616_, Items.f_42415_, Items.f_42572_, Items.f_42502_,
      Items.f_42517_, Items.f_42780_, Items.f_151079_
   };

   // -------------------------------------------------------------------------

    public static MimicPreferences roll(MimicRole role, SocialTemperament temperament, int personality,
                                        RandomSource rng) {
        MimicPreferences p = new MimicPreferences();

        // Social leanings from temperament
        if (temperament == SocialTemperament.LONER) {
            p.traits.put(Subject.SOLITUDE, true);
            p.traits.put(Subject.CROWDS, false);
        } else if (temperament == SocialTemperament.FACTION_SEEKER || temperament == SocialTemperament.GROUP_DWELLER) {
            p.traits.put(Subject.SOLITUDE, false);
            if (rng.m_188499_()) {
                p.traits.put(Subject.CROWDS, true);
            }
        }

        // Some strong traits from profession
        if (role != null) {
            switch (role) {
                case HUNTER:
                case MERCENARY:
                    p.traits.put(Subject.ANIMAL_HARM, true);
                    break;  // Killing animals is good
                case FARMER:
                case HEALER:
                case BARD:
                case STABLE_MASTER:
                    p.traits.put(Subject.ANIMAL_HARM, false);
                    break;  // Loves animals
                case HERMIT:
                    p.traits.put(Subject.FOREIGN_FACTIONS, false);
                    p.traits.put(Subject.SOLITUDE, true);
                    break;
                case GUARD:
                case LEADER:
                    p.traits.put(Subject.ENEMIES_NEARBY, false);
                    break;  // Dislikes enemies nearby
                default:
                    break;
            }
        }

        // Wanderers may love being unsettled; everyone else dislikes it
        boolean wanderer = (role == MimicRole.EXPLORER || role == MimicRole.HERMIT);
        // Every mimic gets an entry here, so non-wanderers always dislike homelessness. Because &&
        // short-circuits, the rng draw is made only for explorers and hermits, which shifts every
        // later roll for them.
        p.traits.put(Subject.HOMELESSNESS, wanderer && rng.m_188499_());

        // A few random flippers for variety
        Subject[] all = Subject.values();
        // The random extras can only add subjects that are still absent, so they never override
        // the temperament or role choices above.
        int extra = 1 + rng.m_188503_(2);
        for (int i = 0; i < extra; i++) {
            Subject s = all[rng.m_188503_(all.length)];
            if (s != Subject.FOOD) {
                p.traits.putIfAbsent(s, rng.m_188499_());
            }
        }

        // Personality 2 mimics may also hate foul language
        if (personality == 2 && rng.m_188501_() < 0.6f) {
            p.traits.put(Subject.LANGUAGE, false);
        }

        p.likedFood = FOOD_POOL[rng.m_188503_(FOOD_POOL.length)];
        // Put, not putIfAbsent, so FOOD is always a like, and describe always lists the liked
        // food's name.
        p.traits.put(Subject.FOOD, true);
        if (rng.m_188501_() < 0.6f) {
            p.dislikedFood = YUCK_POOL[rng.m_188503_(YUCK_POOL.length)];
        }
        // When the draw picks likedFood, the gift and the food are the same item, and opinionOf
        // then reports it as LOVED rather than LIKED.
        p.likedGift = rng.m_188499_() ? p.likedFood : GIFT_POOL[rng.m_188503_(GIFT_POOL.length)];

        p.angerResponse = rollAnger(role, personality, rng);
        return p;
   }
   
   private static AngerResponse rollAnger(MimicRole role, int personality, RandomSource rng) {
        // Duplicate entries act as weights. For example, a personality 2 LEADER gets five base
        // entries plus REFUSE_TALK, HOSTILE and SLANDER, so eight in all, with REFUSE_CONTRACT and
        // REFUSE_TALK each holding two of the eight.
        List<AngerResponse> pool = new ArrayList<>();
        pool.add(AngerResponse.REFUSE_CONTRACT); // Baseline
        pool.add(AngerResponse.REFUSE_CONTRACT); // Higher weight
        pool.add(AngerResponse.REFUSE_TRADE);
        pool.add(AngerResponse.REFUSE_BOTH);
        pool.add(AngerResponse.REFUSE_TALK);

        if (personality == 2) // Easier to escalate
        {
            pool.add(AngerResponse.REFUSE_TALK);
        }
        // A null role gets neither HOSTILE nor SLANDER, even for personality 2, because that check
        // sits inside this block.
        if (role != null) {
            if (role.canFight() || personality == 2) {
                pool.add(AngerResponse.HOSTILE);
            }
            if (role == MimicRole.THIEF || role == MimicRole.MERCHANT || role == MimicRole.LEADER) {
                pool.add(AngerResponse.SLANDER);
            }
        }

        // Pick a random response
        return pool.get(rng.m_188503_(pool.size()));
    }

    /**
     * Boolean.TRUE.equals treats a missing entry as false, so these calls never throw on absent
     * subjects.
     */
    public boolean likes(Subject s) { return Boolean.TRUE.equals(traits.get(s)); }
    public boolean dislikes(Subject s) { return Boolean.FALSE.equals(traits.get(s)); }
    public Item likedGift() { return likedGift; }
    public Item likedFood() { return likedFood; }
    public Item dislikedFood() { return dislikedFood; }

    /** Gifts.Taste: how much the mimic cares about a given item. */
    @Override
    public Gifts.Tier opinionOf(Item item) {
        if (item == null) return null;
        // The order of checks decides overlaps: an item that is both the disliked food and the
        // liked gift (for example after forceLikedGift) counts as DISLIKED.
        if (item == dislikedFood) return Gifts.Tier.DISLIKED;
        if (item == likedGift) return Gifts.Tier.LOVED;
        if (item == likedFood) return Gifts.Tier.LIKED;
        // A null result means the mimic has no opinion of the item.
        return null;
    }

    /** Gifts.Taste: the prized item. */
    @Override
    public Item somethingWanted() { return likedGift != null ? likedGift : likedFood; }

    public AngerResponse angerResponse() { return angerResponse; }

    /** Pin a specific gift, overriding the rolled one. */
    public void forceLikedGift(Item item) { this.likedGift = item; }

    /** True if the item is on this mimic's good side - gifts and favourite food. */
    public boolean isLikedGift(net.minecraft.world.item.Item item) {
        // Unlike opinionOf, this method ignores dislikedFood, so an item can be both liked here
        // and disliked by isDislikedFood.
        return item != null && (item == likedGift || item == likedFood);
    }

    /** True if the item is this mimic's hated food. */
    public boolean isDislikedFood(net.minecraft.world.item.Item item) {
        return item != null && item == dislikedFood;
    }

   /** Human-readable rundown of likes and dislikes. */
   public String describe() {
      // The likes list always gets "gifts" and the hates list always gets "insults", so both
      // headings always appear in the output.
      List<String> likesList = new ArrayList<>(), hatesList = new ArrayList<>();
      for (Subject s : Subject.values()) {
         Boolean v = traits.get(s);
         if (v == null) continue;
         String txt = phrase(s, v);
         if (txt == null) continue;
         (v ? likesList : hatesList).add(txt);
      }
      likesList.add("gifts" + (likedGift != null ? " (especially " + itemName(likedGift) + ")" : ""));
      hatesList.add("insults");
      if (dislikedFood != null) hatesList.add(itemName(dislikedFood));

      StringBuilder sb = new StringBuilder();
        if (!likesList.isEmpty()) {
            // § codes are Minecraft chat formatting: §a is green and §c is red for the headings,
            // and §f switches back to white for the items.
            sb.append("§aLikes: §f").append(String.join(", ", likesList)).append(". ");
        }
        if (!hatesList.isEmpty()) {
            sb.append("§cCan't stand: §f").append(String.join(", ", hatesList)).append(".");
        }
      return sb.toString();
   }

    private String phrase(Subject s, boolean like) {
        return switch (s) {
            // The switch expression covers every Subject, so a new constant will not compile until
            // it is given a phrase here.
            case ANIMAL_HARM -> like ? "hunting animals" : "animals being harmed";
            case SOLITUDE -> like ? "solitude" : "being alone";
            case CROWDS -> like ? "good company" : "crowds";
            case ENEMIES_NEARBY -> like ? "danger" : "having enemies nearby";
            case FOREIGN_FACTIONS -> like ? "meeting outsiders" : "other factions";
            case HOMELESSNESS -> like ? "the wandering life" : "having no home of their own";
            case FOOD -> like ? itemName(likedFood) : null;
            case LANGUAGE -> like ? "crude talk" : "foul language and raving";
        };
   }

   private static String itemName(Item item) {
        // The item's registry path is used without its namespace, so a path such as golden_carrot
        // reads as "golden carrot".
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
        return path.replace('_', ' ');
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // Each trait becomes its own compound holding the enum name and the boolean, so neutral
        // subjects are not written at all.
        for (Map.Entry<Subject, Boolean> e : traits.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Subj", e.getKey().name());
            t.m_128379_("Like", e.getValue());
            list.add(t);
        }
        tag.m_128365_("Traits", list);
        tag.m_128359_("Anger", angerResponse.name());
        // Null items are left out of the tag, and load then keeps whatever value the field already
        // holds.
        if (likedFood != null) tag.m_128359_("LikedFood", key(likedFood));
        if (dislikedFood != null) tag.m_128359_("DislikedFood", key(dislikedFood));
        if (likedGift != null) tag.m_128359_("LikedGift", key(likedGift));
        return tag;
    }

    public void load(CompoundTag tag) {
        // Only the traits are cleared; the item and anger fields are overwritten only when their
        // keys are present.
        traits.clear();
        // 10 is the NBT compound tag type, so list entries of any other type are not returned.
        ListTag list = tag.m_128437_("Traits", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            try {
                // Unknown subject names throw IllegalArgumentException from valueOf and are
                // skipped, so the other traits still load.
                traits.put(Subject.valueOf(t.m_128461_("Subj")), t.m_128471_("Like"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (tag.m_128441_("Anger")) {
            try {
                angerResponse = AngerResponse.valueOf(tag.m_128461_("Anger"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (tag.m_128441_("LikedFood")) likedFood = item(tag.m_128461_("LikedFood"));
        if (tag.m_128441_("DislikedFood")) dislikedFood = item(tag.m_128461_("DislikedFood"));
        if (tag.m_128441_("LikedGift")) likedGift = item(tag.m_128461_("LikedGift"));
    }
    
    private static String key(Item item) {
        // Writes the full namespaced id, which item() parses back when loading.
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }
}
