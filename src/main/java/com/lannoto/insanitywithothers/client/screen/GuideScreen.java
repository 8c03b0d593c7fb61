package com.lannoto.insanitywithothers.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The in-game guide. One panel that is the contents page until you open a chapter; both modes shrink the
 * button height first and then the line pitch until they fit the window. All text is lang keys.
 */
public class GuideScreen extends Screen {
    private static final int PANEL_MAXW = 320;
    /** Default line pitch for chapter text. */
    private static final int LINE = 11;

    /**
     * Each chapter needs lang keys for indices 0 to paragraphs - 1, plus its title key.
     */
    private enum Chapter {
        TALKING("talking", 4), FRIENDS("friends", 4), HIRING("hiring", 5), ORDERS("orders", 4),
        WAGES("wages", 5), TRADING("trading", 4), INN("inn", 4), FACTIONS("factions", 4),
        SANITY("sanity", 3), LEVELS("levels", 5);

        final String key;
        final int paragraphs;

        Chapter(String key, int paragraphs) {
            this.key = key;
            this.paragraphs = paragraphs;
        }

        String title() {
            return "gui.insanitywithothers.guide." + key + ".title";
        }

        String para(int i) {
            return "gui.insanitywithothers.guide." + key + "." + i;
        }
    }

    private final Screen parent;
    private Chapter open; // null = contents
    private int panelX, panelY, panelW, panelH, titleY, bodyY;
    private int line = LINE;
    private List<FormattedCharSequence> body = List.of();

    public GuideScreen(Screen parent) {
        this(parent, null);
    }

    /** Opens at the given chapter; null = the contents page. */
    public GuideScreen(Screen parent, Chapter open) {
        super(Component.m_237115_("gui.insanitywithothers.guide.title"));
        this.parent = parent;
        this.open = open;
    }

    public static void open(Screen parent) {
        Minecraft.m_91087_().m_91152_(new GuideScreen(parent));
    }

    /** Panel height needed for a given button height, gap and line pitch — chapter pages count their wrapped lines, contents its chapters. */
    private int needed(int bh, int gap, int line) {
        // The contents page counts one button row per chapter; a chapter page counts its wrapped
        // text lines, including the blank separator lines.
        int rows = open == null ? Chapter.values().length : body.size();
        int rowH = open == null ? bh + gap : line;
        return 8 + line + 6 + rows * rowH + 8 + bh + 10;
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        int gap = 4, bh = 20;
        // The pitch is reset on every layout, so a larger window gets the default pitch back after
        // a shrink.
        line = LINE;
        // chapter: wrap its paragraphs to the panel width, with a blank line between them
        if (open != null) {
            body = new ArrayList<>();
            for (int i = 0; i < open.paragraphs; i++) {
                body.addAll(f_96547_.m_92923_(Component.m_237115_(open.para(i)), panelW - 20));
                if (i < open.paragraphs - 1)
                    body.add(FormattedCharSequence.f_13691_);
            }
        } else
            body = List.of();
        // Button height drops 2 pixels at a time down to 14, and only then does the line pitch
        // drop, down to 9. Once both floors are reached, the loop stops even if the content still
        // does not fit.
        while (needed(bh, gap, line) > f_96544_ - 20 && (bh > 14 || line > 9)) {
            if (bh > 14)
                bh -= 2;
            else
                line--;
        }
        panelH = Math.min(needed(bh, gap, line), f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Math.max(4, (f_96544_ - panelH) / 2);
        int x = panelX + 10, w = panelW - 20;
        titleY = panelY + 8;
        int y = titleY + line + 6;
        bodyY = y; // the chapter body lands here
        if (open == null)
            for (Chapter c : Chapter.values()) {
                final Chapter chapter = c;
                m_142416_(IwoButton.builder(Component.m_237115_(c.title()), b -> {
                    open = chapter;
                    // Re-runs the layout, so the chosen chapter's text is wrapped and the panel is
                    // resized for it.
                    m_232761_();
                }).bounds(x, y, w, bh).build());
                y += bh + gap;
            }
        else
            y += body.size() * line + 8; // footer goes below the body text
        // footer button, clipped to the panel
        m_142416_(IwoButton.builder(
                Component.m_237115_(open == null ? "gui.insanitywithothers.guide.close" : "gui.insanitywithothers.guide.contents"),
                b -> {
                    if (open != null) {
                        open = null;
                        m_232761_();
                    } else
                        Minecraft.m_91087_().m_91152_(parent);
                }).bounds(x, Math.min(y, panelY + panelH - bh - 4), w, bh).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(f_96547_, Component.m_237115_(open == null ? "gui.insanitywithothers.guide.title" : open.title()),
                panelX + panelW / 2, titleY, 0xFFD700);
        for (int i = 0; i < body.size(); i++)
            g.m_280649_(f_96547_, body.get(i), panelX + 10, bodyY + i * line, 0xFFBFBFBF, false);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the screen that opened the guide instead of leaving straight to the
        // game.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
