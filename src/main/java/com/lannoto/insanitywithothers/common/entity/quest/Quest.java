/*
 * Holds one faction quest: its fixed type, giver and faction, a counted objective, rewards, and a
 * lifecycle state with an age counter. Callers set progress through addProgress, which keeps it
 * between 0 and targetCount; tick() ages the quest only while it is ACTIVE, and isExpired compares
 * that age to a limit the caller passes in. save() and load() turn every field into a CompoundTag
 * under fixed key names and back again, so the two must keep the same keys. load() builds the
 * quest through the constructor and then replaces the random id with the stored one.
 */
package com.lannoto.insanitywithothers.common.entity.quest;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A single quest offered, tracked and completed within a faction.
 *
 * <p>A quest has a <b>type</b> determining what the player must do, concrete
 * <b>objectives</b> (e.g. collect N items of a specific kind), and <b>rewards</b>
 * (coins, items, reputation). The player can accept, complete, or decline the quest;
 * declining carries a penalty.</p>
 */
public class Quest {

    // ─── Quest-Typen ─────────────────────────────────────────────────────────

    public enum Type {
        /** Hole ein Item / Material */
        FETCH_ITEM,
        /** Sammle Blumen */
        GATHER_FLOWERS,
        /** Toete Monster */
        KILL_MOBS,
        /** Jage Tiere */
        KILL_ANIMALS,
        /** Toete einen Spieler / NPC (Attentat) */
        ASSASSINATE,
        /** Verwende ein Buch als Bote zu einer anderen Fraktion */
        DELIVER_BOOK,
        /** Erkunde einen entfernten Ort */
        EXPLORE,
        /** Krieg gegen eine feindliche Fraktion */
        WAR
    }

    /**
     * Nothing in this class checks transitions between states; setState accepts any value, and
     * only tick() and isExpired() react to ACTIVE.
     */
    public enum State {
        OFFERED,      // Angeboten, noch nicht angenommen
        ACTIVE,       // Angenommen, wird bearbeitet
        COMPLETE,     // Erfolgreich abgeschlossen
        FAILED,       // Fehlgeschlagen
        DECLINED      // Abgelehnt
    }

    // ─── Identitaet & Ziel ───────────────────────────────────────────────────

    private UUID questId;
    /**
     * The type, giver and faction are set only by the constructor, so load() must pass them in
     * rather than assign them later.
     */
    private final Type type;
    /** UUID der Person die die Quest vergibt (kann null sein) */
    private final UUID giverId;
    /**
     * May be null; save() then leaves out the "Faction" key and load() passes null back in.
     */
    private final UUID factionId;

    /**
     * Both start as null, but save() writes null as an empty string, so a reloaded quest holds ""
     * instead of null.
     */
    private String title;
    private String description;

    // ─── Objektive ────────────────────────────────────────────────────────────

    /** Ziel-Item / Ziel-Mob (Id, z.B. "minecraft:zombie") */
    private String targetId;
    /** Anzahl benoetigt */
    private int targetCount;
    /** Anzahl bisher erreicht */
    private int progress;

    /** Fuer DELIVER_BOOK / WAR: Ziel-Fraktion */
    private UUID targetFaction;
    /** Fuer ASSASSINATE: Ziel-Person UUID */
    private UUID targetEntity;
    /** Fuer EXPLORE: Ziel-Position (Long) */
    private long targetPos;

    // ─── Belohnung ────────────────────────────────────────────────────────────

    private int rewardCoins = 0;
    private String rewardItem = "";
    private int rewardItemCount = 0;
    /**
     * These defaults of 10 reputation and a penalty of 5 hold until setRewards or
     * setDeclinePenalty is called; load() overwrites them with the stored values.
     */
    private int rewardReputation = 10;
    /** Strafe bei Ablehnung */
    private int declinePenalty = 5;
    private boolean rewardCompanion = false;

    // ─── Status ───────────────────────────────────────────────────────────────

    private State state = State.OFFERED;
    /**
     * Counts only the ticks spent in ACTIVE, because tick() skips every other state; setState
     * never resets it.
     */
    private int ageTicks = 0; // Wie lange die Quest schon aktiv ist
    private long giverPos = 0L; // Position des Vergebers
    private String giverName = "";

    public String getGiverName() { return giverName; }
    /**
     * A null name is stored as "", so getGiverName never returns null.
     */
    public void setGiverName(String n) { this.giverName = n != null ? n : ""; }
    public long getGiverPos() { return giverPos; }
    public void setGiverPos(long p) { this.giverPos = p; }

    // Standard-Ablaufzeit: 72000 Ticks (3 Minecraft-Tage)
    public  static final int DEFAULT_EXPIRY_TICKS = 72000;

    // ─── Konstruktor ──────────────────────────────────────────────────────────

    public Quest(Type type, UUID giverId, UUID factionId) {
        // A fresh random id for a new quest; load() replaces it with the saved id.
        this.questId = UUID.randomUUID();
        this.type = type;
        this.giverId = giverId;
        this.factionId = factionId;
    }

    // ─── Getter ───────────────────────────────────────────────────────────────

    public UUID getQuestId() { return questId; }
    public Type getType() { return type; }
    public UUID getGiverId() { return giverId; }
    public UUID getFactionId() { return factionId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getTargetId() { return targetId; }
    public int getTargetCount() { return targetCount; }
    public int getProgress() { return progress; }
    public UUID getTargetFaction() { return targetFaction; }
    public UUID getTargetEntity() { return targetEntity; }
    public long getTargetPos() { return targetPos; }
    public int getRewardCoins() { return rewardCoins; }
    public String getRewardItem() { return rewardItem; }
    public int getRewardItemCount() { return rewardItemCount; }
    public int getRewardReputation() { return rewardReputation; }
    public int getDeclinePenalty() { return declinePenalty; }
    public boolean isRewardCompanion() { return rewardCompanion; }
    public Quest.State getState() { return state; }

    // ─── Setter ───────────────────────────────────────────────────────────────

    public void setTitle(String t) { this.title = t; }
    public void setDescription(String d) { this.description = d; }
    /**
     * Progress is left as it is, so lowering the count below it leaves it above the target until
     * the next addProgress clamps it: with progress 5, setTarget(id, 3) makes isObjectiveMet true
     * and progressFraction about 1.67.
     */
    public void setTarget(String id, int count) { this.targetId = id; this.targetCount = count; }
    public void setTargetFaction(UUID f) { this.targetFaction = f; }
    public void setTargetEntity(UUID e) { this.targetEntity = e; }
    public void setTargetPos(long p) { this.targetPos = p; }
    /**
     * Leaves declinePenalty and rewardCompanion unchanged.
     */
    public void setRewards(int coins, String item, int itemCount, int rep) {
        this.rewardCoins = coins; this.rewardItem = item; this.rewardItemCount = itemCount; this.rewardReputation = rep;
    }
    public void setDeclinePenalty(int penalty) { this.declinePenalty = penalty; }
    public void setRewardCompanion(boolean c) { this.rewardCompanion = c; }
    public void setState(State s) { this.state = s; }

    // ─── Fortschritt ──────────────────────────────────────────────────────────

    public void addProgress(int n) {
        // Clamps to the range 0 to targetCount, so a negative n lowers progress. With target 10
        // and progress 8, adding 5 gives min(10, 13) = 10, and adding -20 gives max(0, -12) = 0.
        this.progress = Math.max(0, Math.min(targetCount, this.progress + n));
    }

    public boolean isObjectiveMet() {
        // With targetCount 0 this is true right away, since progress starts at 0.
        return progress >= targetCount;
    }

    public float progressFraction() {
        // Avoids dividing by zero and treats a quest with no count as finished; otherwise progress
        // 3 of target 4 gives 0.75.
        if (targetCount <= 0) return 1f;
        return (float) progress / (float) targetCount;
    }

    public void tick() {
        // OFFERED quests never age, so the expiry limit runs from acceptance onward, as long as
        // tick() keeps being called.
        if (state == Quest.State.ACTIVE) ageTicks++;
    }

    public boolean isExpired(int expiryTicks) {
        // Only reports expiry and never changes state. With the default limit of 72000, an ACTIVE
        // quest at ageTicks 72000 is expired and one at 71999 is not.
        return state == Quest.State.ACTIVE && ageTicks >= expiryTicks;
    }

    public int getAgeTicks() { return ageTicks; }

    // ─── NBT Persistenz ───────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Each key name here must match the one read in load().
        tag.m_128362_("QuestId", questId);
        tag.m_128359_("Type", type.name());
        // Nullable UUIDs are written only when set, so load() can leave them null when the key is
        // absent.
        if (giverId != null) tag.m_128362_("Giver", giverId);
        if (factionId != null) tag.m_128362_("Faction", factionId);
        // Null strings are written as "", so every string key is always present.
        tag.m_128359_("Title", title != null ? title : "");
        tag.m_128359_("GiverName", giverName != null ? giverName : "");
        tag.m_128356_("GiverPos", giverPos);
        tag.m_128359_("Desc", description != null ? description : "");
        tag.m_128359_("TargetId", targetId != null ? targetId : "");
        tag.m_128405_("TargetCount", targetCount);
        tag.m_128405_("Progress", progress);
        if (targetFaction != null) tag.m_128362_("TargetFaction", targetFaction);
        if (targetEntity != null) tag.m_128362_("TargetEntity", targetEntity);
        tag.m_128356_("TargetPos", targetPos);
        tag.m_128405_("RewardCoins", rewardCoins);
        tag.m_128359_("RewardItem", rewardItem);
        tag.m_128405_("RewardItemCount", rewardItemCount);
        tag.m_128405_("RewardRep", rewardReputation);
        tag.m_128405_("DeclinePenalty", declinePenalty);
        tag.m_128379_("RewardCompanion", rewardCompanion);
        // State and type are stored by enum name, so renaming a constant makes valueOf in load()
        // throw IllegalArgumentException for tags saved earlier.
        tag.m_128359_("State", state.name());
        tag.m_128405_("AgeTicks", ageTicks);
        return tag;
    }

    public static Quest load(CompoundTag tag) {
        // Giver and faction become null when their keys are missing, which matches save() skipping
        // them when they are null.
        Quest q = new Quest(
                Type.valueOf(tag.m_128461_("Type")),
                tag.m_128403_("Giver") ? tag.m_128342_("Giver") : null,
                tag.m_128403_("Faction") ? tag.m_128342_("Faction") : null
        );
        // Overwrites the random id the constructor made, so a reloaded quest keeps its identity.
        q.questId = tag.m_128342_("QuestId");
        q.title = tag.m_128461_("Title");
        q.giverName = tag.m_128461_("GiverName");
        q.giverPos = tag.m_128454_("GiverPos");
        q.description = tag.m_128461_("Desc");
        q.targetId = tag.m_128461_("TargetId");
        q.targetCount = tag.m_128451_("TargetCount");
        q.progress = tag.m_128451_("Progress");
        // When the key is absent these fields stay null, as they were in the constructed object.
        if (tag.m_128441_("TargetFaction")) q.targetFaction = tag.m_128342_("TargetFaction");
        if (tag.m_128441_("TargetEntity")) q.targetEntity = tag.m_128342_("TargetEntity");
        q.targetPos = tag.m_128454_("TargetPos");
        q.rewardCoins = tag.m_128451_("RewardCoins");
        q.rewardItem = tag.m_128461_("RewardItem");
        q.rewardItemCount = tag.m_128451_("RewardItemCount");
        q.rewardReputation = tag.m_128451_("RewardRep");
        q.declinePenalty = tag.m_128451_("DeclinePenalty");
        q.rewardCompanion = tag.m_128471_("RewardCompanion");
        // Throws IllegalArgumentException if the stored name matches no State constant.
        q.state = Quest.State.valueOf(tag.m_128461_("State"));
        // Restoring the age means an ACTIVE quest keeps moving toward expiry across a save and
        // reload instead of starting again from zero.
        q.ageTicks = tag.m_128451_("AgeTicks");
        return q;
    }
}
