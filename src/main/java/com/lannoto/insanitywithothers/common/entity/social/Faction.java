/*
 * Holds one faction's saved state: its members and leaders, its diplomacy, its home and claimed
 * land, its wall, mine and expeditions, its stockpiles and its record of broken blocks. It also
 * derives the faction's colours, uniform and banner from its id. The leadership methods keep the
 * leader and council consistent with the member set. The claim methods test a column against the
 * seat circle and each extra holding. Colours and heraldry are never stored; each is recomputed
 * from mix with a fixed salt, so one id always gives one look. save writes the state to a
 * CompoundTag, and load rebuilds a faction from one, filling defaults for keys that older saves
 * lack.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class Faction {

    /**
     * Fixed for the faction's life. mix hashes it, so every derived colour, uniform pattern and
     * banner layer follows from it, and allHoldings reuses it as the seat's holding id.
     */
    private final UUID id;
    private String name;
    // The name of the faction's seat, separate from the faction's own name.
    // Empty until one is set.
    private String cityName = "";
    /**
     * May be null. The constructor and setLeader add a non-null leader to members, so a set leader
     * is normally also a member.
     */
    private UUID leader;
    private final Set<UUID> members = new HashSet<>();
    private Stance stance;
    private final Set<UUID> rivals = new HashSet<>();
    private final Set<UUID> allies = new HashSet<>();
    /**
     * Centre of the seat, meaningful only while hasHome is true. The values are stored as longs
     * but cast to int whenever a BlockPos is built from them.
     */
    private long homeX;
    private long homeY;
    private long homeZ;
    private boolean hasHome = false;
    // How the land is ruled. A monarchy is one leader; a council is a few.
    public enum Government {
        /**
         * title is the word for one ruler under this government: "king" for a monarchy,
         * "councillor" for a council.
         */
        MONARCHY("king"),
        COUNCIL("councillor");

        public final String title;

        Government(String title) {
            this.title = title;
        }
    }

    /**
     * Starts as a monarchy. load keeps this value when the saved government is missing or names no
     * constant.
     */
    private Government government = Government.MONARCHY;
    // Leaders beyond the primary `leader` — not counted in a monarchy.
    private final Set<UUID> council = new HashSet<>();

    public Government getGovernment() {
        return government;
    }

    /**
     * Switching does not clear council, so a faction that goes from council to monarchy and back
     * gets its old councillors again, because isLeader and getLeaders read council only outside a
     * monarchy.
     */
    public void setGovernment(Government g) {
        government = g;
    }

    public boolean isMonarchy() {
        return government == Government.MONARCHY;
    }

    // All who lead — the leader plus any council.
    public Set<UUID> getLeaders() {
        // LinkedHashSet puts the primary leader first and drops a duplicate. A new set is built on
        // each call, so changing it does not change the faction.
        Set<UUID> all = new java.util.LinkedHashSet<>();
        if (leader != null) all.add(leader);
        if (!isMonarchy()) all.addAll(council);
        return all;
    }

    public boolean isLeader(UUID m) {
        // A null id is never a leader. In a monarchy only the primary leader counts, even if
        // council still holds ids.
        return m != null && (m.equals(leader) || (!isMonarchy() && council.contains(m)));
    }

    // The most leaders a council government can have, the leader included.
    public static final int MAX_COUNCIL = 3;

    // Council seats still empty.
    public int councilVacancies() {
        // Counts the primary leader as one seat. For example, a council government with a leader
        // and one councillor has 3 - 2 = 1 vacancy, and a monarchy always reports 0.
        return isMonarchy() ? 0 : Math.max(0, MAX_COUNCIL - getLeaders().size());
    }

    // Add a councillor — any member but the leader. Returns false in a
    // monarchy, for the leader, for a non-member, or a full council.
    public boolean addCouncillor(UUID m) {
        if (isMonarchy() || m == null || m.equals(leader)) return false;
        // The size check counts the leader, so at most MAX_COUNCIL - 1 councillors are added this
        // way. Re-adding an existing councillor still returns true and leaves the set unchanged.
        if (getLeaders().size() >= MAX_COUNCIL || !members.contains(m)) return false;
        council.add(m);
        return true;
    }

    // The building this faction governs from — a castle for a monarchy, a
    // town hall for a council.
    public BuildingType seatBuilding() {
        return isMonarchy() ? BuildingType.CASTLE : BuildingType.TOWN_HALL;
    }

    // The radius (blocks) of the faction's claim around its home.
    // 0 = no fixed claim.
    private int claimRadius = 0;

    public boolean hasClaim() {
        // Needs both a home and a positive radius. A home with radius 0 has no circle of its own,
        // though holdings can still claim land.
        return hasHome && claimRadius > 0;
    }

    public int getClaimRadius() {
        return claimRadius;
    }

    public void setClaimRadius(int r) {
        // Negative radii are clamped to 0, which means no fixed claim.
        claimRadius = Math.max(0, r);
    }

    public BlockPos claimCenter() {
        return hasHome ? new BlockPos((int) homeX, (int) homeY, (int) homeZ) : null;
    }

    // Does the jurisdiction — the fixed claim circle, or any holding —
    // reach this column?
    public boolean claimContains(int x, int z) {
        if (hasClaim()) {
            // Compares squared distances, so no square root is taken, and a column exactly on the
            // edge counts as inside. Example: home (0, 0) with radius 10 and column (6, 8) gives
            // 36 + 64 = 100 <= 100, so the column is inside.
            double dx = x - homeX, dz = z - homeZ;
            if (dx * dx + dz * dz <= (double) claimRadius * claimRadius) return true;
        }
        // Holdings are checked even when the seat has no claim, so a faction without a seat circle
        // can still hold land.
        for (Holding h : holdings) {
            if (h.contains(x, z)) return true;
        }
        return false;
    }

    public boolean claimContains(BlockPos pos) {
        // A null position is never inside. Otherwise the check uses the position's m_123341_ and
        // m_123343_ values as the column.
        return pos != null && claimContains(pos.m_123341_(), pos.m_123343_());
    }

    // A named domain the faction holds — its seat, or another settlement.
    // Where holdings overlap, the one whose centre lies nearest a column
    // claims it.
    public record Holding(UUID id, String name, long x, long y, long z, int claimRadius) {
        public BlockPos centre() {
            return new BlockPos((int) x, (int) y, (int) z);
        }

        public boolean contains(int px, int pz) {
            // A holding with radius 0 claims nothing. Its circle test uses the same squared,
            // edge-inclusive rule as claimContains.
            if (claimRadius <= 0) return false;
            double dx = px - x, dz = pz - z;
            return dx * dx + dz * dz <= (double) claimRadius * claimRadius;
        }
    }

    /**
     * Only holdings beyond the seat. The seat is never kept in this list; allHoldings builds it on
     * demand.
     */
    private final List<Holding> holdings = new ArrayList<>();

    public List<Holding> getHoldings() {
        // Read-only view. Changes go through addHolding, dropHolding and setHoldingRadius.
        return Collections.unmodifiableList(holdings);
    }

    // The seat plus every other holding. The home is first.
    public List<Holding> allHoldings() {
        List<Holding> all = new ArrayList<>();
        // The seat is built fresh on each call from the faction's own id, getCityName (so the
        // default name too) and claimRadius. A radius of 0 makes its contains always false.
        if (hasHome) all.add(new Holding(id, getCityName(), homeX, homeY, homeZ, claimRadius));
        all.addAll(holdings);
        return all;
    }

    // Adds a holding beyond the seat, centred on `centre` with the given radius.
    public Holding addHolding(UUID id, String name, BlockPos centre, int radius) {
        // The radius is clamped to 0 or more, like setClaimRadius. Ids are not checked for
        // duplicates.
        Holding h = new Holding(id, name, centre.m_123341_(), centre.m_123342_(),
                centre.m_123343_(), Math.max(0, radius));
        holdings.add(h);
        return h;
    }

    // Removes one holding. True if the holding existed.
    public boolean dropHolding(UUID id) {
        // Removes every holding with this id. The seat uses the faction id but is not in the list,
        // so it cannot be dropped here.
        return holdings.removeIf(h -> h.id().equals(id));
    }

    // Removes every holding beyond the seat.
    public void dropAllHoldings() {
        holdings.clear();
    }

    // Gives a holding a new radius.
    public void setHoldingRadius(UUID id, int radius) {
        // Records cannot change, so the matching entry is replaced at the same index, which keeps
        // the list order that holdingAt relies on for ties. Only the first match changes, and an
        // unknown id does nothing.
        for (int i = 0; i < holdings.size(); i++) {
            Holding h = holdings.get(i);
            if (h.id().equals(id)) {
                holdings.set(i, new Holding(h.id(), h.name(), h.x(), h.y(), h.z(),
                        Math.max(0, radius)));
                return;
            }
        }
    }

    // The holding this column answers to: among those containing it, the
    // nearest centre wins. null = none.
    public Holding holdingAt(int x, int z) {
        // Scans allHoldings, so the seat takes part and comes first.
        Holding best = null;
        double bestSq = Double.MAX_VALUE;
        for (Holding h : allHoldings()) {
            if (!h.contains(x, z)) continue;
            double dx = h.x() - x, dz = h.z() - z;
            double d = dx * dx + dz * dz;
            // A strict comparison keeps the earlier holding on a tie, so the seat wins against an
            // extra holding at equal distance. Example: centres at x = 0 and x = 10 both
            // containing column 4 give 16 against 36, so the first one wins.
            if (d < bestSq) {
                bestSq = d;
                best = h;
            }
        }
        return best;
    }

    // The rectangle the wall encloses, and whether a wall stands.
    private boolean hasWall = false;
    /**
     * Inclusive bounds of the walled rectangle. razeWall leaves these values in place, but save
     * writes them only while hasWall is true.
     */
    private int wallMinX, wallMinZ, wallMaxX, wallMaxZ, wallTopY;
    // The wall's gate; null = none.
    private BlockPos gate = null;

    // Wall grade, -1 until raised; progress bit i = wall piece i laid.
    private int wallGrade = -1;
    /**
     * One bit per wall piece. Marking pieces 0 and 2 on a fresh wall gives 0b101 = 5.
     */
    private int wallProgress = 0;
    private final List<BlockPos> towers = new ArrayList<>();

    // The faction's mine position.
    private long mineX, mineY, mineZ;

    public boolean hasWall() {
        return hasWall;
    }

    public int wallMinX() {
        return wallMinX;
    }

    public int wallMinZ() {
        return wallMinZ;
    }

    public int wallMaxX() {
        return wallMaxX;
    }

    public int wallMaxZ() {
        return wallMaxZ;
    }

    public int wallTopY() {
        return wallTopY;
    }

    /**
     * Sets only the rectangle and the flag. Grade, progress, gate and towers stay as they were, so
     * a rebuild needs razeWall or the setters to reset them.
     */
    public void setWall(int minX, int minZ, int maxX, int maxZ, int topY) {
        wallMinX = minX;
        wallMinZ = minZ;
        wallMaxX = maxX;
        wallMaxZ = maxZ;
        wallTopY = topY;
        hasWall = true;
    }

    public BlockPos getGate() {
        return gate;
    }

    public void setGate(BlockPos g) {
        gate = g;
    }

    public int getWallGrade() {
        return wallGrade;
    }

    public void setWallGrade(int g) {
        wallGrade = g;
    }

    public int getWallProgress() {
        return wallProgress;
    }

    public void setWallProgress(int p) {
        wallProgress = p;
    }

    public void markWallPiece(int i) {
        // Sets bit i without touching the other bits, so marking a piece twice has no effect.
        wallProgress |= (1 << i);
    }

    public boolean wallPieceDone(int i) {
        return (wallProgress & (1 << i)) != 0;
    }

    public void addTower(BlockPos t) {
        // A null position is ignored. Duplicate positions are kept.
        if (t != null) towers.add(t);
    }

    // Clears the wall along with its gate, grade, progress and towers.
    public void razeWall() {
        // The rectangle fields are left alone. hasWall = false hides them, and the next setWall
        // overwrites them.
        hasWall = false;
        gate = null;
        wallGrade = -1;
        wallProgress = 0;
        towers.clear();
    }

    public List<BlockPos> getTowers() {
        return java.util.Collections.unmodifiableList(towers);
    }

    public void setTowers(List<BlockPos> t) {
        towers.clear();
        // Copies the elements into the faction's own list, so the caller's list can change later
        // without effect. A null argument just empties the towers.
        if (t != null) towers.addAll(t);
    }

    private boolean hasMine = false;

    public boolean hasMine() {
        return hasMine;
    }

    public BlockPos getMinePos() {
        // Returns null while no mine is set, even though the old coordinates may still be held.
        return hasMine ? new BlockPos((int) mineX, (int) mineY, (int) mineZ) : null;
    }

    public void setMinePos(BlockPos p) {
        if (p == null) {
            // Passing null only lowers the flag. The coordinates stay, but getMinePos and save
            // ignore them.
            hasMine = false;
        } else {
            mineX = p.m_123341_();
            mineY = p.m_123342_();
            mineZ = p.m_123343_();
            hasMine = true;
        }
    }

    // Where the faction's expedition is headed and what kind it is; null = none.
    private BlockPos expedition = null;
    private String expeditionKind = "";

    public BlockPos getExpedition() {
        return expedition;
    }

    public String getExpeditionKind() {
        return expeditionKind;
    }

    public boolean hasExpedition() {
        return expedition != null;
    }

    public void setExpedition(BlockPos pos, String kind) {
        expedition = pos;
        // A null kind is stored as "", so getExpeditionKind never returns null.
        expeditionKind = kind == null ? "" : kind;
    }

    public void clearExpedition() {
        expedition = null;
        expeditionKind = "";
    }

    // When the next expedition may set out (0 = not scheduled yet), and the dungeon targets
    // already raided, by packed position.
    private long nextExpeditionAt = 0L;
    /**
     * Holds positions packed with m_121878_, so isSpent must pack the same way to match.
     */
    private final java.util.Set<Long> spentTargets = new java.util.HashSet<>();

    public long getNextExpeditionAt() {
        return nextExpeditionAt;
    }

    public void setNextExpeditionAt(long tick) {
        nextExpeditionAt = tick;
    }

    public void markSpent(BlockPos target) {
        // A null target is ignored. Marking one target twice has no effect.
        if (target != null) spentTargets.add(target.m_121878_());
    }

    public boolean isSpent(BlockPos target) {
        return spentTargets.contains(target.m_121878_());
    }

    public double claimEdgeDistance(int x, int z) {
        double dx = x - homeX, dz = z - homeZ;
        // Signed distance from the seat circle's edge: negative inside, positive outside. Example:
        // home (0, 0), radius 10, column (30, 40) gives 50 - 10 = 40.
        return Math.sqrt(dx * dx + dz * dz) - claimRadius;
    }

    // --- Stockpiled materials, keyed by item registry key, and spare armor
    //     counts, keyed by tier. Both are persisted.

    private final java.util.Map<String, Integer> materials = new java.util.HashMap<>();
    /**
     * Maps armor tier to count. Like materials, an entry is removed when its count reaches zero.
     */
    private final java.util.Map<Integer, Integer> spareArmor = new java.util.HashMap<>();

    // Registry keys, not display names — a display name is no stable identifier.
    private static String key(net.minecraft.world.item.Item item) {
        // Produces the string key used by materials and in save; takeMaterialMatching turns it
        // back into an Item with a ResourceLocation.
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    public void addMaterial(net.minecraft.world.item.Item item, int n) {
        // Counts of zero or less are ignored, so the map never gains a non-positive entry through
        // this method.
        if (n > 0) materials.merge(key(item), n, Integer::sum);
    }

    public int countMaterial(net.minecraft.world.item.Item item) {
        return materials.getOrDefault(key(item), 0);
    }

    public boolean takeMaterial(net.minecraft.world.item.Item item, int n) {
        String k = key(item);
        int have = materials.getOrDefault(k, 0);
        // All or nothing: nothing is taken if the stock is short. An emptied entry is removed
        // rather than kept at 0. Example: with 5 in stock, taking 3 leaves 2, and taking 5 removes
        // the key.
        if (have < n) return false;
        if (have == n) materials.remove(k);
        else materials.put(k, have - n);
        return true;
    }

    /** Takes up to {@code max} of the items {@code match} accepts off the tally; returns how many. */
    public int takeMaterialMatching(java.util.function.Predicate<net.minecraft.world.item.Item> match, int max) {
        int took = 0;
        // Walks entries in the HashMap's order, which is unspecified, so which matching items are
        // used first is not fixed. The loop stops once max items are taken.
        for (var it = materials.entrySet().iterator(); it.hasNext() && took < max; ) {
            var e = it.next();
            var item = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7745_(new net.minecraft.resources.ResourceLocation(e.getKey()));
            // An entry whose key no longer resolves, or whose item the predicate rejects, is left
            // untouched.
            if (item == null || !match.test(item)) continue;
            int n = Math.min(max - took, e.getValue());
            took += n;
            // Example: max 10 over matching stacks of 4 and 8 in that order takes all 4 and
            // removes that entry, then takes 6 of 8, leaving 2.
            if (n == e.getValue()) it.remove();
            else e.setValue(e.getValue() - n);
        }
        return took;
    }

    public java.util.Map<String, Integer> materialsView() {
        return java.util.Collections.unmodifiableMap(materials);
    }

    // --- The scars: blocks broken in the seat, with their original state kept.

    // Keys are stored immutable, as a BlockPos may be mutable.
    private final java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> scars = new java.util.LinkedHashMap<>();

    public void addScar(BlockPos pos, net.minecraft.world.level.block.state.BlockState was) {
        // A null state, or one for which m_60795_ is true, is not recorded.
        if (was == null || was.m_60795_()) return;
        // A second scar at the same position replaces the stored state but keeps the first entry's
        // place in the insertion order.
        scars.put(pos.m_7949_(), was);
    }

    // The faction's build tier; -1 = none yet.
    private int buildTier = -1;

    public int getBuildTier() {
        return buildTier;
    }

    public void setBuildTier(int t) {
        buildTier = t;
    }

    public boolean hasScars() {
        return !scars.isEmpty();
    }

    public int scarCount() {
        return scars.size();
    }

    public void healScar(BlockPos pos) {
        // Removes by position equality. An unrecorded position does nothing.
        scars.remove(pos);
    }

    public java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> scarsView() {
        return java.util.Collections.unmodifiableMap(scars);
    }

    public void addSpareArmor(int tier) {
        spareArmor.merge(tier, 1, Integer::sum);
    }

    public int spareArmorCount(int tier) {
        return spareArmor.getOrDefault(tier, 0);
    }

    public boolean takeSpareArmor(int tier) {
        int have = spareArmor.getOrDefault(tier, 0);
        if (have <= 0) return false;
        // As with takeMaterial, the entry is removed at the last piece instead of being left at 0.
        if (have == 1) spareArmor.remove(tier);
        else spareArmor.put(tier, have - 1);
        return true;
    }

    // The highest tier with spare armor in stock; -1 if none.
    public int bestSpareArmor() {
        int best = -1;
        for (var e : spareArmor.entrySet()) {
            // Example: stock {1: 2, 3: 1} gives 3. An empty map gives -1.
            if (e.getValue() > 0 && e.getKey() > best) best = e.getKey();
        }
        return best;
    }

    public enum Stance {PEACEFUL, DEFENSIVE, AGGRESSIVE}
    /**
     * A null leader is allowed. A non-null leader becomes the first member.
     */
    public Faction(UUID id, String name, UUID leader, Stance stance) {
        this.id = id;
        this.name = name;
        this.leader = leader;
        this.stance = stance;
        if(leader != null)
            members.add(leader);
    }

    // --- Getters ---

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // The city's own name, or "<name>ville" when none is set.
    public String getCityName() {
        // Example: a faction named "Iron Clan" with no city name set reads as "Iron Clanville".
        return cityName.isEmpty() ? name + "ville" : cityName;
    }

    public void setCityName(String c) {
        cityName = c;
    }

    public String getCityNameRaw() {
        // Returns "" when unset. save stores this raw value, so the generated default is never
        // persisted.
        return cityName;
    }

    public UUID getLeader() {
        return leader;
    }

    public Set<UUID> getMembers() {
        // Returns the live set. Removing through it skips removeMember's council and succession
        // handling.
        return members;
    }

    public Stance getStance() {
        return stance;
    }

    public Set<UUID> getRivals() {
        // Live set. Adding through it skips the rival/ally exclusion that addRival applies.
        return rivals;
    }

    public Set<UUID> getAllies() {
        // Live set. Adding through it skips the rival/ally exclusion that addAlly applies.
        return allies;
    }

    // --- Mutations ---

    public void setName(String n) {
        name = n;
    }

    public void setLeader(UUID l) {
        leader = l;
        // The previous leader stays a member. No council seat is touched.
        if(l != null)
            members.add(l);
    }

    public void setStance(Stance s) {
        stance = s;
    }

    /**
     * Package-private, so members are added only from this package. A null id is ignored.
     */
    void addMember(UUID m) {
        if (m != null) members.add(m);
    }

    public void removeMember(UUID m) {
        if (m == null) return;
        members.remove(m);
        // Dropped from council too, so a departed member can neither lead nor fill a council seat.
        council.remove(m);
        // Losing the leader passes leadership to a councillor who is still a
        // member, else to any remaining member.
        if (m.equals(leader) && !members.isEmpty()) {
            UUID heir = null;
            for (UUID c : council) {
                if (members.contains(c)) {
                    heir = c;
                    break;
                }
            }
            // council and members are HashSets, so when several candidates qualify, which one
            // becomes heir is not fixed.
            leader = heir != null ? heir : members.iterator().next();
            // A promoted councillor leaves the council, which frees the seat for councilVacancies.
            council.remove(leader);
        }
    }

    public boolean isMember(UUID m) {
        return members.contains(m);
    }

    public int size() {
        return members.size();
    }

    // --- Diplomacy ---

    public void addRival(UUID f) {
        rivals.add(f);
        allies.remove(f); // a people can't be at both peace and war with another
    }

    public void addAlly(UUID f) {
        allies.add(f);
        rivals.remove(f); // a people can't be at both peace and war with another
    }

    public boolean isRival(UUID f) {
        return rivals.contains(f);
    }

    public boolean isAlly(UUID f) {
        return allies.contains(f);
    }

    // --- Home ---

    public boolean hasHome() {
        return hasHome;
    }

    public long[] getHome() {
        // A new array on each call, so writing to it does not move the home.
        return new long[]{homeX, homeY, homeZ};
    }

    public void setHome(long x, long y, long z) {
        homeX = x;
        homeY = y;
        homeZ = z;
        hasHome = true;
    }

    public boolean isAggressive() {
        return stance == Stance.AGGRESSIVE;
    }

    public boolean isPeaceful() {
        return stance == Stance.PEACEFUL;
    }

    private boolean ruined = false;

    public boolean isRuined() {
        return ruined;
    }

    public void setRuined(boolean r) {
        ruined = r;
    }

    // Hashes the faction's id with a salt, so each salt yields a stable value.
    private int mix(int salt) {
        // The same id and salt always give the same int. Salts in use: 0 and 1 for the uniform
        // colours, 2 for the pattern, 3 for the accent piece, 10 to 13 for motley pieces, and 20
        // to 25 for the banner. Changing a salt changes every existing faction's look.
        long h = id.getMostSignificantBits() * 31L + id.getLeastSignificantBits() + salt * 0x9E3779B97F4A7C15L;
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        return (int) h;
    }

    // The dye colours a faction's uniform and banner draw from.
    private static final net.minecraft.world.item.DyeColor[] PALETTE = {
        net.minecraft.world.item.DyeColor.RED,        net.minecraft.world.item.DyeColor.BLUE,
        net.minecraft.world.item.DyeColor.YELLOW,     net.minecraft.world.item.DyeColor.GREEN,
        net.minecraft.world.item.DyeColor.PURPLE,     net.minecraft.world.item.DyeColor.ORANGE,
        net.minecraft.world.item.DyeColor.CYAN,       net.minecraft.world.item.DyeColor.MAGENTA,
        net.minecraft.world.item.DyeColor.LIME,       net.minecraft.world.item.DyeColor.LIGHT_BLUE,
        net.minecraft.world.item.DyeColor.PINK,       net.minecraft.world.item.DyeColor.BROWN,
        net.minecraft.world.item.DyeColor.WHITE,      net.minecraft.world.item.DyeColor.BLACK,
        net.minecraft.world.item.DyeColor.LIGHT_GRAY, net.minecraft.world.item.DyeColor.GRAY
    };

    // How a faction's uniform is coloured — one palette, varied ways, all of
    // it derived from the faction's id.
    public enum UniformPattern { SOLID, ACCENT, TWO_TONE, MOTLEY }

    public UniformPattern getUniformPattern() {
        // r runs from 0 to 7: four values give SOLID, two give ACCENT, one gives TWO_TONE and one
        // gives MOTLEY. That makes about 1/2, 1/4, 1/8 and 1/8 of factions.
        int r = Math.floorMod(mix(2), 8);
        if (r < 4) return UniformPattern.SOLID;
        if (r < 6) return UniformPattern.ACCENT;
        if (r == 6) return UniformPattern.TWO_TONE;
        return UniformPattern.MOTLEY;
    }

    private int primaryIndex() {
        return Math.floorMod(mix(0), PALETTE.length);
    }

    /**
     * Adds an offset of 1 to 15 to the primary index, modulo 16, so the result can never equal it.
     * Example: primary 15 with offset 15 gives (15 + 1 + 14) % 16 = 14.
     */
    private int secondaryIndex() {
        // Always a different hue from the primary.
        return (primaryIndex() + 1 + Math.floorMod(mix(1), PALETTE.length - 1)) % PALETTE.length;
    }

    // A faction's primary dye colour.
    public net.minecraft.world.item.DyeColor getDyeColor() {
        return PALETTE[primaryIndex()];
    }

    // The dye per armour piece (0 helmet, 1 chestplate, 2 leggings, 3 boots).
    public net.minecraft.world.item.DyeColor getDyeColor(int piece) {
        // SOLID paints all pieces primary. ACCENT gives one piece, chosen by mix(3), the secondary
        // colour. TWO_TONE splits top and bottom. MOTLEY picks each piece on its own, so pieces
        // may repeat a colour.
        return switch (getUniformPattern()) {
            case SOLID -> PALETTE[primaryIndex()];
            case ACCENT ->
                    piece == Math.floorMod(mix(3), 4) ? PALETTE[secondaryIndex()] : PALETTE[primaryIndex()];
            // Halves: helm+chest vs. leggings+boots.
            case TWO_TONE -> piece <= 1 ? PALETTE[primaryIndex()] : PALETTE[secondaryIndex()];
            case MOTLEY -> PALETTE[Math.floorMod(mix(10 + piece), PALETTE.length)];
        };
    }

    // The primary as a 0xRRGGBB int.
    public int getColor() {
        return rgb(getDyeColor());
    }

    public int getColor(int piece) {
        return rgb(getDyeColor(piece));
    }

    private static int rgb(net.minecraft.world.item.DyeColor dye) {
        float[] c = dye.m_41068_(); // the texture-diffuse colour, 0..1
        // Scales each channel to 0..255, truncating, and packs them. Example: channels 1.0, 0.5
        // and 0.0 give 255, 127 and 0, which is 0xFF7F00.
        return ((int) (c[0] * 255f) << 16) | ((int) (c[1] * 255f) << 8) | (int) (c[2] * 255f);
    }

    public String getColorName() {
        return getDyeColor().m_41065_();
    }

    // e.g. "red", "red (blue helmet)", "red over blue" — a readable
    // description of the uniform.
    public String getUniformDescription() {
        return switch (getUniformPattern()) {
            case SOLID -> getColorName();
            // Uses the same mix(3) piece as getDyeColor(int), so the description names the piece
            // that actually carries the accent.
            case ACCENT -> getColorName() + " (" + getDyeColor(Math.floorMod(mix(3), 4)).m_41065_()
                    + " " + pieceName(Math.floorMod(mix(3), 4)) + ")";
            // Pieces 0 and 2 stand for the two halves that TWO_TONE colours.
            case TWO_TONE -> getDyeColor(0).m_41065_() + " over " + getDyeColor(2).m_41065_();
            case MOTLEY -> "motley: " + getDyeColor(0).m_41065_() + "/"
                    + getDyeColor(1).m_41065_() + "/" + getDyeColor(2).m_41065_() + "/"
                    + getDyeColor(3).m_41065_();
        };
    }

    private static String pieceName(int piece) {
        // Any value outside 0 to 2 reads as boots.
        return switch (piece) {
            case 0 -> "helmet";
            case 1 -> "chestplate";
            case 2 -> "leggings";
            default -> "boots";
        };
    }

    // --- HERALDRY -----------------------------------------------------------
    // The faction's banner crest, built from vanilla banner patterns and the
    // faction's palette.

    public record BannerLayer(net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.entity.BannerPattern> pattern,
                              net.minecraft.world.item.DyeColor color) {}

    /**
     * Ten background patterns. getBannerLayers picks one with mix(24).
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.entity.BannerPattern>[] BANNER_BACKGROUNDS =
            new net.minecraft.resources.ResourceKey[]{
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222719_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222715_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222716_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222717_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222718_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222731_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222732_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222712_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222711_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222741_};

    /**
     * Nine emblem patterns. getBannerLayers picks one with mix(25).
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.entity.BannerPattern>[] BANNER_EMBLEMS =
            new net.minecraft.resources.ResourceKey[]{
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222721_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222722_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222723_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222720_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222740_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222751_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222743_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222750_,
                    net.minecraft.world.level.block.entity.BannerPatterns.f_222745_};

    // The base colour the crest sits on, derived from its own salt.
    private int bannerBaseIndex() {
        return Math.floorMod(mix(20), PALETTE.length);
    }

    /**
     * Uses the same offset trick as secondaryIndex, so the background dye always differs from the
     * base.
     */
    private int bannerBgIndex() {
        return (bannerBaseIndex() + 1
                + Math.floorMod(mix(21), PALETTE.length - 1)) % PALETTE.length;
    }

    /**
     * When there is no background layer, the emblem is offset from the base instead, so every
     * emblem contrasts with whatever lies directly under it.
     */
    private int bannerEmblemIndex() {
        // Always a different dye from the layer beneath: the background, or the base if none.
        return ((hasBannerBackgroundLayer() ? bannerBgIndex() : bannerBaseIndex()) + 1
                + Math.floorMod(mix(22), PALETTE.length - 1)) % PALETTE.length;
    }

    public net.minecraft.world.item.DyeColor getBannerBaseColor() {
        return PALETTE[bannerBaseIndex()];
    }

    // The crest, bottom-up: an optional background layer, then the faction's
    // emblem over it.
    private boolean hasBannerBackgroundLayer() {
        // Values 1 and 2 of mix(23) mod 3 give a background, and 0 gives none.
        return Math.floorMod(mix(23), 3) != 0; // about two in three have one
    }

    public java.util.List<BannerLayer> getBannerLayers() {
        java.util.List<BannerLayer> layers = new java.util.ArrayList<>();
        // The background is added first, so the list order is the drawing order, bottom to top.
        if (hasBannerBackgroundLayer()) {
            layers.add(new BannerLayer(
                    BANNER_BACKGROUNDS[Math.floorMod(mix(24), BANNER_BACKGROUNDS.length)],
                    PALETTE[bannerBgIndex()]));
        }
        layers.add(new BannerLayer(
                BANNER_EMBLEMS[Math.floorMod(mix(25), BANNER_EMBLEMS.length)],
                PALETTE[bannerEmblemIndex()]));
        return layers;
    }

    // --- SERIALIZATION ---

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Keys written here must match those load reads. Optional parts such as leader, holdings,
        // expedition, mine and wall are written only when present, and load tests for their keys.
        tag.m_128362_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128359_("CityName", cityName);
        if (leader != null) tag.m_128362_("Leader", leader);
        tag.m_128359_("Stance", stance.name());
        tag.m_128359_("Government", government.name());
        ListTag councilList = new ListTag();
        for (UUID c : council) {
            // Null ids are skipped here and in the member, rival and ally lists below.
            if (c == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128362_("U", c);
            councilList.add(e);
        }
        tag.m_128365_("Council", councilList);
        tag.m_128356_("HomeX", homeX);
        tag.m_128356_("HomeY", homeY);
        tag.m_128356_("HomeZ", homeZ);
        tag.m_128379_("HasHome", hasHome);
        tag.m_128379_("Ruined", ruined);
        tag.m_128405_("ClaimRadius", claimRadius);
        // Only extra holdings are saved. The seat is rebuilt from the home fields and claimRadius.
        if (!holdings.isEmpty()) {
            ListTag hs = new ListTag();
            for (Holding h : holdings) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Id", h.id());
                t.m_128359_("Name", h.name());
                t.m_128356_("X", h.x());
                t.m_128356_("Y", h.y());
                t.m_128356_("Z", h.z());
                t.m_128405_("R", h.claimRadius());
                hs.add(t);
            }
            tag.m_128365_("Holdings", hs);
        }
        if (expedition != null) {
            tag.m_128405_("ExpX", expedition.m_123341_());
            tag.m_128405_("ExpY", expedition.m_123342_());
            tag.m_128405_("ExpZ", expedition.m_123343_());
            tag.m_128359_("ExpKind", expeditionKind);
        }
        tag.m_128356_("NextExpeditionAt", nextExpeditionAt);
        // The packed positions are written as one long array, in HashSet order.
        tag.m_128388_("SpentTargets", spentTargets.stream().mapToLong(Long::longValue).toArray());
        tag.m_128379_("HasMine", hasMine);
        if (hasMine) {
            tag.m_128356_("MineX", mineX);
            tag.m_128356_("MineY", mineY);
            tag.m_128356_("MineZ", mineZ);
        }
        tag.m_128379_("HasWall", hasWall);
        // Gate, grade, progress and towers are written only inside a standing wall, so a razed
        // wall saves none of them.
        if (hasWall) {
            tag.m_128405_("WallMinX", wallMinX);
            tag.m_128405_("WallMinZ", wallMinZ);
            tag.m_128405_("WallMaxX", wallMaxX);
            tag.m_128405_("WallMaxZ", wallMaxZ);
            tag.m_128405_("WallTopY", wallTopY);
            tag.m_128405_("WallGrade", wallGrade);
            tag.m_128405_("WallProgress", wallProgress);
            if (gate != null) {
                tag.m_128405_("GateX", gate.m_123341_());
                tag.m_128405_("GateY", gate.m_123342_());
                tag.m_128405_("GateZ", gate.m_123343_());
            }
            ListTag towerList = new ListTag();
            for (BlockPos t : towers) {
                CompoundTag e = new CompoundTag();
                e.m_128405_("X", t.m_123341_());
                e.m_128405_("Y", t.m_123342_());
                e.m_128405_("Z", t.m_123343_());
                towerList.add(e);
            }
            tag.m_128365_("Towers", towerList);
        }

        ListTag memberList = new ListTag();
        for (UUID m : members) {
            if (m == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128362_("U", m);
            memberList.add(e);
        }
        tag.m_128365_("Members", memberList);

        // store relations as lists
        ListTag rivalList = new ListTag();
        for (UUID r : rivals) {
            if (r == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128362_("U", r);
            rivalList.add(e);
        }
        tag.m_128365_("Rivals", rivalList);

        ListTag allyList = new ListTag();
        for (UUID a : allies) {
            if (a == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128362_("U", a);
            allyList.add(e);
        }
        tag.m_128365_("Allies", allyList);

        CompoundTag mats = new CompoundTag();
        // A nested compound keyed by registry key, so each material is one int entry.
        for (var e : materials.entrySet()) mats.m_128405_(e.getKey(), e.getValue());
        tag.m_128365_("Materials", mats);
        CompoundTag spares = new CompoundTag();
        // Integer tiers become decimal string keys, because compound keys are strings. load parses
        // them back.
        for (var e : spareArmor.entrySet()) spares.m_128405_(String.valueOf(e.getKey()), e.getValue());
        tag.m_128365_("SpareArmor", spares);

        ListTag scarList = new ListTag();
        for (var e : scars.entrySet()) {
            CompoundTag s = new CompoundTag();
            s.m_128405_("X", e.getKey().m_123341_());
            s.m_128405_("Y", e.getKey().m_123342_());
            s.m_128405_("Z", e.getKey().m_123343_());
            // Each scar stores its position plus the block state serialized by NbtUtils.
            s.m_128365_("B", net.minecraft.nbt.NbtUtils.m_129202_(e.getValue()));
            scarList.add(s);
        }
        tag.m_128365_("Scars", scarList);
        tag.m_128405_("BuildTier", buildTier);

        return tag;
    }

    public static Faction load(CompoundTag tag) {
        UUID id = tag.m_128342_("Id");
        String name = tag.m_128461_("Name");
        UUID leader = tag.m_128403_("Leader") ? tag.m_128342_("Leader") : null;
        Stance stance = Stance.valueOf(tag.m_128461_("Stance"));

        // The constructor adds the leader to members. The list is cleared below so the saved
        // member list alone decides membership.
        Faction f = new Faction(id, name, leader, stance);

        f.cityName = tag.m_128461_("CityName");
        // Saves without a government stay a monarchy.
        if (tag.m_128441_("Government")) {
            // A name that matches no constant throws IllegalArgumentException; it is caught so the
            // faction stays a monarchy instead of failing to load.
            try {
                f.government = Government.valueOf(tag.m_128461_("Government"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag councilList = tag.m_128437_("Council", 10);
        for (int i = 0; i < councilList.size(); i++) {
            f.council.add(councilList.m_128728_(i).m_128342_("U"));
        }

        f.members.clear();
        ListTag memberList = tag.m_128437_("Members", 10);
        for (int i = 0; i < memberList.size(); i++)
            f.members.add(memberList.m_128728_(i).m_128342_("U"));

        ListTag rivalList = tag.m_128437_("Rivals", 10);
        for (int i = 0; i < rivalList.size(); i++)
            f.rivals.add(rivalList.m_128728_(i).m_128342_("U"));

        ListTag allyList = tag.m_128437_("Allies", 10);
        for (int i = 0; i < allyList.size(); i++)
            f.allies.add(allyList.m_128728_(i).m_128342_("U"));

        f.homeX = tag.m_128454_("HomeX");
        f.homeY = tag.m_128454_("HomeY");
        f.homeZ = tag.m_128454_("HomeZ");
        f.hasHome = tag.m_128471_("HasHome");
        f.ruined = tag.m_128471_("Ruined");
        // Read as saved, with no clamping; the same holds for each holding's radius below.
        f.claimRadius = tag.m_128451_("ClaimRadius");
        if (tag.m_128441_("Holdings")) {
            ListTag hs = tag.m_128437_("Holdings", 10);
            for (int i = 0; i < hs.size(); i++) {
                CompoundTag t = hs.m_128728_(i);
                f.holdings.add(new Holding(t.m_128342_("Id"), t.m_128461_("Name"),
                        t.m_128454_("X"), t.m_128454_("Y"), t.m_128454_("Z"), t.m_128451_("R")));
            }
        }
        if (tag.m_128441_("ExpX")) {
            f.expedition = new BlockPos(tag.m_128451_("ExpX"), tag.m_128451_("ExpY"), tag.m_128451_("ExpZ"));
            f.expeditionKind = tag.m_128461_("ExpKind");
        }
        f.nextExpeditionAt = tag.m_128454_("NextExpeditionAt");
        // Missing key: the loop finds nothing to add, so no targets count as spent.
        for (long p : tag.m_128467_("SpentTargets")) f.spentTargets.add(p);
        f.hasMine = tag.m_128471_("HasMine");
        if (f.hasMine) {
            f.mineX = tag.m_128454_("MineX");
            f.mineY = tag.m_128454_("MineY");
            f.mineZ = tag.m_128454_("MineZ");
        }
        f.hasWall = tag.m_128471_("HasWall");
        if (f.hasWall) {
            f.wallMinX = tag.m_128451_("WallMinX");
            f.wallMinZ = tag.m_128451_("WallMinZ");
            f.wallMaxX = tag.m_128451_("WallMaxX");
            f.wallMaxZ = tag.m_128451_("WallMaxZ");
            f.wallTopY = tag.m_128451_("WallTopY");
            // Saves without grade or progress: grade 0, every piece laid.
            f.wallGrade = tag.m_128441_("WallGrade") ? tag.m_128451_("WallGrade") : 0;
            // -1 has every bit set, so wallPieceDone reports each piece as laid.
            f.wallProgress = tag.m_128441_("WallProgress") ? tag.m_128451_("WallProgress") : -1;
            if (tag.m_128441_("GateX"))
                f.gate = new BlockPos(tag.m_128451_("GateX"), tag.m_128451_("GateY"), tag.m_128451_("GateZ"));
            ListTag towerList = tag.m_128437_("Towers", 10);
            for (int i = 0; i < towerList.size(); i++) {
                CompoundTag e = towerList.m_128728_(i);
                f.towers.add(new BlockPos(e.m_128451_("X"), e.m_128451_("Y"), e.m_128451_("Z")));
            }
        }

        CompoundTag mats = tag.m_128469_("Materials");
        for (String k : mats.m_128431_()) f.materials.put(k, mats.m_128451_(k));
        CompoundTag spares = tag.m_128469_("SpareArmor");
        for (String k : spares.m_128431_()) {
            try {
                // A tier key that is not a number is skipped instead of failing the load.
                f.spareArmor.put(Integer.parseInt(k), spares.m_128451_(k));
            } catch (NumberFormatException ignored) {
            }
        }

        // A missing key gives -1, the same "none yet" value a new faction starts with.
        f.buildTier = tag.m_128441_("BuildTier") ? tag.m_128451_("BuildTier") : -1;
        ListTag scarList = tag.m_128437_("Scars", 10);
        for (int i = 0; i < scarList.size(); i++) {
            CompoundTag s = scarList.m_128728_(i);
            // Keys are rebuilt as new BlockPos objects, which keeps them immutable as addScar
            // expects. The state is decoded against the block registry.
            f.scars.put(new BlockPos(s.m_128451_("X"), s.m_128451_("Y"), s.m_128451_("Z")),
                    net.minecraft.nbt.NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), s.m_128469_("B")));
        }

        return f;
    }

    // --- Random faction generation ---

    private static final String[] PREFIXES = {"Iron", "Crimson", "Shadow", "Stone",
            "Golden", "Wild", "Frost", "Ember"};
    private static final String[] SUFFIXES = {"Clan", "Pack", "Order", "Brotherhood",
            "Tribe", "Company", "Host"};

    public static String randomName(Random rng) {
        // Two independent draws give 8 × 7 = 56 possible names, for example "Frost Order".
        return PREFIXES[rng.nextInt(PREFIXES.length)] + " " + SUFFIXES[rng.nextInt(SUFFIXES.length)];
    }

    // A seat's own name — built from place-words, so a city sounds like a city
    // ("Stone Haven", "Watch") and never like a band of brothers
    // ("Iron Clan", "Ember Host").
    private static final String[] CITY_PREFIXES = {"New", "Old", "High", "Fort", "Port",
            "Mount", "Grand", "Stone"};
    private static final String[] CITY_ROOTS = {"haven", "hold", "burg", "field", "wood",
            "stead", "gate", "rock", "vale", "moor", "crest", "watch", "reach", "fall",
            "spire"};

    public static String randomCityName(Random rng) {
        String prefix = CITY_PREFIXES[rng.nextInt(CITY_PREFIXES.length)];
        String root = CITY_ROOTS[rng.nextInt(CITY_ROOTS.length)];
        // Capitalises only the first letter, so "haven" becomes "Haven".
        root = Character.toUpperCase(root.charAt(0)) + root.substring(1);
        // About half the names carry a prefix, such as "Stone Haven", and the rest are the bare
        // root, such as "Haven". That gives 8 × 15 + 15 = 135 possible names.
        return rng.nextBoolean() ? prefix + " " + root : root;
    }
}
