// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A named key binding: held state and queued presses. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.type = type;
        this.defaultKey = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** consumeClick: takes one queued press. */
    public boolean m_90859_() {
        if (this.clickCount == 0) return false;
        --this.clickCount;
        return true;
    }

    /** isDown: held, and its context is active. */
    public boolean m_90857_() {
        return this.isDown && this.conflictContext.isActive();
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** getName: the translation key. */
    public String m_90860_() { return this.name; }

    /** getCategory */
    public String m_90858_() { return this.category; }

    public IKeyConflictContext getKeyConflictContext() { return this.conflictContext; }

    public InputConstants.Type getType() { return this.type; }

    public int getDefaultKey() { return this.defaultKey; }

    /** A press of the key: queued for consumeClick when the mapping's context is active. */
    public boolean click() {
        if (!this.conflictContext.isActive()) return false;
        ++this.clickCount;
        return true;
    }

    /** The mapping named by its translation key, or null. */
    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Every mapping made so far. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    /** releaseAll */
    public static void m_90867_() {
        for (KeyMapping key : all()) key.isDown = false;
    }

    @Override
    public int compareTo(KeyMapping other) {
        int c = this.category.compareTo(other.category);
        return c != 0 ? c : this.name.compareTo(other.name);
    }

    @Override
    public String toString() { return this.name; }
}
