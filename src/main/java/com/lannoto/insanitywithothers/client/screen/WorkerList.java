package com.lannoto.insanitywithothers.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The shared shape of "pick a worker" lists: a fixed number of rows per page,
 * with the rest a Next press or two away.
 *
 * The search box and pager only appear once more workers match than rows fit,
 * or while a query is active.
 */
public final class WorkerList {
    /** One worker, already split into its name and a pre-rendered secondary line. */
    public record Row(int entityId, UUID uuid, String name, String sub) {
        /** Row without a UUID; uses the all-zero UUID. */
        public Row(int entityId, String name, String sub) {
            // Placeholder identity for rows built from an entity id alone.
            this(entityId, new UUID(0, 0), name, sub);
        }
    }

    private String query = "";
    private int page;
    // Kept across rebuilds so the search box can be refocused with the cursor
    // where it was.
    private boolean typing;
    private int cursor;

    public String query() {
        return query;
    }

    public int page() {
        return page;
    }

    /**
     * A blank query returns the given list itself, not a copy. Otherwise the match is a
     * case-insensitive substring of the name only. Locale.ROOT keeps the casing the same on every
     * system locale.
     */
    public List<Row> matching(List<Row> all) {
        if (query.isBlank()) {
            return all;
        }
        String q = query.toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : all) {
            if (r.name().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Ceiling division, never below 1 even for zero rows. perPage below 1 is treated as 1.
     * Example: 9 rows at 4 per page gives 3.
     */
    public int pages(int total, int perPage) {
        return Math.max(1, (total + Math.max(1, perPage) - 1) / Math.max(1, perPage));
    }

    /** The rows on the current page, after matching. Clamps page if the filter shrank. */
    public List<Row> visible(List<Row> matched, int perPage) {
        int pages = pages(matched.size(), perPage);
        // The page can point past the end after the filter narrows the list. With nothing matched,
        // the page clamps to 0 and an empty view comes back.
        if (page >= pages) {
            page = pages - 1;
        }
        if (page < 0) {
            page = 0;
        }
        int from = page * perPage;
        // Returns a view into matched, not a copy.
        return matched.subList(Math.min(from, matched.size()), Math.min(from + perPage, matched.size()));
    }

    /** Search+pager only earn their pixels once there is somewhere to page to. */
    public boolean needsPaging(int matched, int perPage) {
        // Stays true while a query is set, so the box does not vanish when the filter leaves few
        // rows and the query can still be cleared.
        return matched > perPage || !query.isBlank();
    }

    /** The filter box, wired back into this list. {@code onChange} rebuilds the screen. */
    public EditBox searchBox(Font font, int x, int y, int w, Screen screen, Consumer<String> onChange) {
        EditBox box = new EditBox(font, x, y, w, 16, Component.m_237115_("gui.insanitywithothers.worker_list.search"));
        box.m_257771_(Component.m_237115_("gui.insanitywithothers.worker_list.search"));
        box.m_94199_(32);
        // Set before the responder is attached, so restoring the value does not count as a change.
        box.m_94144_(query);
        if (typing) {
            screen.m_7522_(box);
            box.m_93692_(true);
            // Clamped, since the saved cursor may be past a shorter restored query.
            box.m_94192_(Math.min(cursor, query.length()));
        }
        box.m_94151_(s -> {
            // Only a change of value counts.
            if (s.equals(query)) {
                return;
            }
            query = s;
            page = 0;
            typing = true;
            // Saved before onChange, because the rebuild throws this box away.
            cursor = box.m_94207_();
            onChange.accept(s);
        });
        return box;
    }

    /** Stops the search box from taking focus on the next rebuild. */
    public void releaseFocus() {
        typing = false;
    }

    /**
     * Prev / "page of total" / Next. Greyed at the ends rather than wrapping.
     */
    public List<Button> pager(int x, int y, int w, int h, int matched, int perPage, Runnable onChange) {
        int pages = pages(matched, perPage);
        List<Button> out = new ArrayList<>();
        // Only enabled when page is above 0. visible() clamps the page again in any case.
        Button prev = IwoButton.builder(Component.m_237113_("<"), b -> { page--; onChange.run(); })
                .bounds(x, y, 20, h).build();
        prev.f_93623_ = page > 0;
        Button label = IwoButton.builder(Component.m_237113_("§7" + (page + 1) + " / " + pages), b -> {})
                .bounds(x + 22, y, w - 44, h).build();
        // A disabled button used as a centred text label.
        label.f_93623_ = false;
        Button next = IwoButton.builder(Component.m_237113_(">"), b -> { page++; onChange.run(); })
                .bounds(x + w - 20, y, 20, h).build();
        next.f_93623_ = page < pages - 1;
        out.add(prev);
        out.add(label);
        out.add(next);
        return out;
    }
}
