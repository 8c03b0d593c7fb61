package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * A hauler's routes: the list of SOURCE chests and DESTINATION chests
 * (plus what each destination takes), stored on the mimic.
 *
 * This class is data and queries only. A destination with no items takes
 * anything; one with an item list takes only those items (a matching
 * destination wins over a catch-all).
 */
public final class HaulRoutes {

	private static final String KEY = "IWOHaulRoutes";
	private static final String POS = "Pos";
	private static final String SOURCE = "Source";
	private static final String ITEMS = "Items";

	private HaulRoutes() {
	}

	public record Entry(BlockPos pos, boolean source, Set<Item> items) {
		/** does this destination take this item? (declared list → only those) */
		public boolean accepts(Item item) {
			// Sources never accept. Their item lists are kept but ignored here.
			return !source && (items.isEmpty() || items.contains(item));
		}

		/** a destination with no declared items takes anything — the fallback */
		public boolean isCatchAll() {
			return !source && items.isEmpty();
		}
	}

	public static List<Entry> entries(PlayerMimic npc) {
		List<Entry> out = new ArrayList<>();
		CompoundTag tag = npc.getPersistentData();
		if (!tag.m_128441_(KEY)) {
			return out;
		}
		ListTag list = tag.m_128437_(KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag e = list.m_128728_(i);
			// Entries without a position are skipped and disappear on the next write.
			if (!e.m_128441_(POS)) {
				continue;
			}
			// The linked set keeps the declared order and drops duplicate items.
			Set<Item> items = new LinkedHashSet<>();
			ListTag ids = e.m_128437_(ITEMS, 8);
			for (int j = 0; j < ids.size(); j++) {
				Item item = itemOf(ids.m_128778_(j));
				// Ids that do not parse or are unknown come back as the fallback item. They are
				// skipped, so the next write drops them.
				if (item != Items.f_41852_) {
					items.add(item);
				}
			}
			out.add(new Entry(BlockPos.m_122022_(e.m_128454_(POS)), e.m_128471_(SOURCE), items));
		}
		return out;
	}

	public static void setEntries(PlayerMimic npc, List<Entry> entries) {
		ListTag list = new ListTag();
		for (Entry e : entries) {
			CompoundTag c = new CompoundTag();
			c.m_128356_(POS, e.pos().m_121878_());
			c.m_128379_(SOURCE, e.source());
			ListTag ids = new ListTag();
			for (Item item : e.items()) {
				ids.add(StringTag.m_129297_(
						BuiltInRegistries.f_257033_.m_7981_(item).toString()));
			}
			c.m_128365_(ITEMS, ids);
			list.add(c);
		}
		npc.getPersistentData().m_128365_(KEY, list);
	}

	/** the way out — source chests */
	public static List<BlockPos> sources(PlayerMimic npc) {
		List<BlockPos> out = new ArrayList<>();
		for (Entry e : entries(npc)) {
			if (e.source()) {
				out.add(e.pos());
			}
		}
		// no declared source: fall back to the hire supply chest
		if (out.isEmpty() && npc.getHireSupplyChest() != null) {
			out.add(npc.getHireSupplyChest());
		}
		return out;
	}

	/** the way in — destinations, in declared order */
	public static List<Entry> destinations(PlayerMimic npc) {
		List<Entry> out = new ArrayList<>();
		for (Entry e : entries(npc)) {
			if (!e.source()) {
				out.add(e);
			}
		}
		return out;
	}

	public static void setChests(PlayerMimic npc, List<BlockPos> chests) {
		List<Entry> old = entries(npc);
		List<Entry> fresh = new ArrayList<>();
		boolean anySource = false;
		for (BlockPos p : chests) {
			Entry keep = null;
			// Matched by position. Chests left out of the new list lose their roles and item
			// lists.
			for (Entry e : old) {
				if (e.pos().equals(p)) {
					keep = e;
					break;
				}
			}
			// known chests keep their role; a new first chest becomes the
			// source when there was none before
			boolean source = keep != null ? keep.source() : fresh.isEmpty() && !hasSource(old);
			if (source) {
				anySource = true;
			}
			fresh.add(new Entry(p, source, keep != null ? new LinkedHashSet<>(keep.items()) : new LinkedHashSet<>()));
		}
		// If every chest kept a destination role, the first one is forced to be the source. An
		// empty list writes an empty route.
		if (!anySource && !fresh.isEmpty()) {
			// the loop needs a way out: first chest reads as the source
			Entry head = fresh.get(0);
			fresh.set(0, new Entry(head.pos(), true, head.items()));
		}
		setEntries(npc, fresh);
	}

	private static boolean hasSource(List<Entry> entries) {
		for (Entry e : entries) {
			if (e.source()) {
				return true;
			}
		}
		return false;
	}

	public static void toggleRole(PlayerMimic npc, BlockPos pos) {
		List<Entry> entries = entries(npc);
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.pos().equals(pos)) {
				// Can leave no source or no destination, which makes ready false unless the supply
				// chest fallback applies. An unknown position changes nothing.
				entries.set(i, new Entry(e.pos(), !e.source(), e.items()));
				setEntries(npc, entries);
				return;
			}
		}
	}

	/** toggle an item on the chest at this position */
	public static void toggle(PlayerMimic npc, BlockPos dest, Item item) {
		List<Entry> entries = entries(npc);
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (!e.pos().equals(dest)) {
				continue;
			}
			Set<Item> items = new LinkedHashSet<>(e.items());
			// Removing the last item turns a destination into a catch-all.
			if (!items.remove(item)) {
				items.add(item);
			}
			entries.set(i, new Entry(e.pos(), e.source(), items));
			setEntries(npc, entries);
			return;
		}
	}

	/** a destination back to "anything" */
	public static void clear(PlayerMimic npc, BlockPos dest) {
		List<Entry> entries = entries(npc);
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.pos().equals(dest)) {
				entries.set(i, new Entry(e.pos(), e.source(), new LinkedHashSet<>()));
				setEntries(npc, entries);
				return;
			}
		}
	}

	/**
	 * which destination takes this item — first declared match, then the
	 * first catch-all, else null (nothing on the route takes it)
	 */
	public static Entry destinationFor(List<Entry> destinations, Item item) {
		// Two passes let a specific match beat an earlier catch-all. For example, with [A
		// catch-all, B {stone}], stone goes to B.
		for (Entry e : destinations) {
			if (!e.isCatchAll() && e.accepts(item)) {
				return e;
			}
		}
		for (Entry e : destinations) {
			if (e.isCatchAll()) {
				return e;
			}
		}
		return null;
	}

	/** a route is RUNNABLE when it leads both ways */
	public static boolean ready(PlayerMimic npc) {
		// The source side includes the supply chest fallback.
		return !sources(npc).isEmpty() && !destinations(npc).isEmpty();
	}

	private static Item itemOf(String id) {
		ResourceLocation rl = ResourceLocation.m_135820_(id);
		return rl == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rl);
	}
}
