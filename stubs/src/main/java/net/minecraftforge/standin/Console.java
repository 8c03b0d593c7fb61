// Stand-in for the game's host: what the player would see, printed by the launcher.
package net.minecraftforge.standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/** Everything the player would see or hear goes through here: printed, and kept for tests. */
public final class Console {
    private static PrintStream out = System.out;
    private static final List<String> LINES = new ArrayList<>();
    private static final List<String> CODED = new ArrayList<>();

    private Console() {}

    public static synchronized void setOut(PrintStream stream) { out = stream; }

    /** Lines printed so far (tests read and clear them). */
    public static synchronized List<String> lines() { return new ArrayList<>(LINES); }

    /** The same lines with their formatting codes kept (tests of colours read these). */
    public static synchronized List<String> codedLines() { return new ArrayList<>(CODED); }

    public static synchronized void clear() { LINES.clear(); CODED.clear(); }

    public static void print(String kind, String text) { print(kind, text, text); }

    private static synchronized void print(String kind, String text, String coded) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        CODED.add("[" + kind + "] " + coded);
        out.println(line);
    }

    /** The player sees colours, not the formatting codes (§a...), so they are left out. */
    public static void chat(String text) { print("chat", Font.strip(text), text); }
    public static void actionBar(String text) { print("actionbar", Font.strip(text), text); }
    public static void title(String text) { print("title", Font.strip(text), text); }
    public static void sound(String id) { print("sound", id); }
    public static void effect(String id) { print("effect", id); }
    public static void screen(String text) { print("screen", text); }
    public static void log(String text) { print("log", text); }
}
