// Stand-in for the game's host: reads the data that the launcher's inputs carry, written as the game's commands take it.
package net.minecraftforge.standin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Reads a data tag as commands write it: {Tame:1b,Temper:20,CustomName:"Star",Tags:[a,b],Nested:{X:1.5d}}. */
public final class Snbt {
    private final String s;
    private int at;

    private Snbt(String s) { this.s = s; }

    public static CompoundTag parse(String text) {
        Snbt r = new Snbt(text.trim());
        CompoundTag tag = r.compound();
        if (r.skip() < r.s.length()) throw new IllegalArgumentException("Unexpected text after the data: " + r.s.substring(r.at));
        return tag;
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') return closing(tag, '}');
        do {
            String key = peek() == '"' || peek() == '\'' ? quoted() : word(true);
            expect(':');
            tag.m_128365_(key, value());
        } while (take(','));
        return closing(tag, '}');
    }

    private Tag value() {
        char c = peek();
        if (c == '{') return compound();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        // Lists here hold only plain elements, so a typed array such as [I;1,2] fails at the ';',
        // while the game's own parser reads it as an int array.
        if (c == '[') {
            at++;
            ListTag list = new ListTag();
            if (peek() == ']') return closing(list, ']');
            do list.add(value()); while (take(','));
            return closing(list, ']');
        }
        String w = word(false);
        if (w.equals("true") || w.equals("false")) return NumericTag.of((byte) 1, w.equals("true") ? 1 : 0);
        // A number without suffix is kept as an int tag holding a long, so a value past int range
        // still parses, whereas the game's parser turns such text into a string tag.
        if (w.matches("-?\\d+[bBsSlL]?")) {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            byte id = switch (last) { case 'b' -> 1; case 's' -> 2; case 'l' -> 4; default -> 3; };
            return NumericTag.of(id, Long.parseLong(id == 3 ? w : w.substring(0, w.length() - 1)));
        }
        if (w.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?[fFdD]?")) {
            boolean f = Character.toLowerCase(w.charAt(w.length() - 1)) == 'f';
            return NumericTag.of(f ? (byte) 5 : (byte) 6, Double.parseDouble(w.replaceAll("[fFdD]$", "")));
        }
        return StringTag.m_129297_(w);
    }

    private String quoted() {
        char q = s.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < s.length() && s.charAt(at) != q) {
            if (s.charAt(at) == '\\' && at + 1 < s.length()) at++;
            out.append(s.charAt(at++));
        }
        expect(q);
        return out.toString();
    }

    /** A bare word: a key stops at ':' (Tame:1b), a value may hold one (minecraft:stone). */
    private String word(boolean key) {
        // Unlike the game's parser, which stops an unquoted value at ':', values here may run
        // across it.
        int from = skip();
        while (at < s.length() && (Character.isLetterOrDigit(s.charAt(at)) || (key ? "_-.+" : "_-.+:").indexOf(s.charAt(at)) >= 0)) at++;
        if (from == at) throw new IllegalArgumentException("Expected a value at " + at + " in " + s);
        return s.substring(from, at);
    }

    private <T> T closing(T value, char c) {
        expect(c);
        return value;
    }

    private boolean take(char c) {
        if (peek() != c) return false;
        at++;
        return true;
    }

    private void expect(char c) {
        if (!take(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + at + " in " + s);
    }

    private char peek() { return skip() < s.length() ? s.charAt(at) : 0; }

    private int skip() {
        while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        return at;
    }
}
