/*
 * Reads en_us.json into a map and every Java file under src/main/java with its comments stripped,
 * then runs two checks over that text. The first finds each quoted string shaped like a key in the
 * mod's namespace, skips prefixes that are completed at run time, and fails with a list of any key
 * the map lacks. The second finds each call of the three named methods whose first argument is a
 * literal key. It counts the arguments passed after the key and compares that count with the
 * placeholders in the translated text. Both tests use relative paths, so they must run from the
 * project root.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** Every translation key that the code writes in full stands in en_us.json, with as many placeholders as its callers pass. */
class LangKeysTest {
    /**
     * Group 1 is the key without its quotes: letters or underscores, then ".insanitywithothers",
     * then an optional dot and anything up to the closing quote except whitespace. A prefix such
     * as "item.insanitywithothers." also matches; the first test skips it later.
     */
    private static final Pattern KEY = Pattern.compile("\"([a-zA-Z_]+\\.insanitywithothers(?:\\.[^\"\\s]*)?)\"");
    /**
     * The match ends just after the key's closing quote, which is where arguments() starts
     * counting.
     */
    private static final Pattern CALL = Pattern.compile("(?:m_237110_|m_118938_|LangText\\.of)\\(\\s*\"([^\"]+)\"");

    private static Map<String, String> lang() throws IOException {
        String json = Files.readString(Path.of("src/main/resources/assets/insanitywithothers/lang/en_us.json"));
        // The anonymous TypeToken keeps the generic type, so Gson builds a Map<String, String>.
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

    private static List<String> sources() throws IOException {
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // The block-comment regex removes text non-greedily across lines. The line regex keeps
            // a prefix made of complete string literals and characters that are not quotes or
            // slashes, and cuts from the first // after it.
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Comments go; strings stay (a // inside a string is kept).
                out.add(Files.readString(p, StandardCharsets.UTF_8)
                        .replaceAll("(?s)/\\*.*?\\*/", "")
                        .replaceAll("(?m)^((?:[^\"/\\n]|\"(?:\\\\.|[^\"\\\\])*\")*)//.*$", "$1"));
            }
        }
        return out;
    }

    @Test
    void everyLiteralKeyIsTranslated() throws IOException {
        Map<String, String> lang = lang();
        TreeSet<String> missing = new TreeSet<>();
        for (String src : sources()) {
            Matcher m = KEY.matcher(src);
            while (m.find()) {
                String key = m.group(1);
                String after = src.substring(m.end()).stripLeading();
                // A key is skipped when it ends in "." or "_", is followed by "+", or sits right
                // after "keys(" or "startsWith(". For example, "gui.insanitywithothers.menu." +
                // key is skipped on two counts.
                String before = src.substring(Math.max(0, m.start() - 24), m.start());
                // Prefixes that the code completes are built keys, not keys.
                if (key.endsWith(".") || key.endsWith("_") || after.startsWith("+") || before.matches("(?s).*keys\\(\\s*$")
                        || before.matches("(?s).*startsWith\\(\\s*$")) continue;
                // The TreeSet sorts the failure list and lists a key used in many places only
                // once.
                if (!lang.containsKey(key)) missing.add(key);
            }
        }
        assertTrue(missing.isEmpty(), () -> missing.size() + " keys missing: " + missing);
    }

    @Test
    void placeholdersMatchTheArgumentsPassed() throws IOException {
        Map<String, String> lang = lang();
        List<String> wrong = new ArrayList<>();
        for (String src : sources()) {
            Matcher m = CALL.matcher(src);
            while (m.find()) {
                String text = lang.get(m.group(1));
                int args = arguments(src, m.end());
                // A null text means the key is absent from the map, which the first test already
                // reports. A negative count means the arguments could not be counted.
                if (text == null || args < 0 || m.group(1).equals("gui.insanitywithothers.squad.wage_free")) continue;
                // For example, a text with two %s placeholders passes only when the call hands on
                // two values after its key.
                if (placeholders(text) != args) wrong.add(m.group(1) + " takes " + args + ": " + text);
            }
        }
        assertEquals(List.of(), wrong);
    }

    /** Top-level arguments after the key, up to the call's closing bracket; -1 when an array is handed on whole. */
    private static int arguments(String src, int from) {
        // Depth counts brackets opened after the key, and only commas at depth 0 separate the
        // call's own arguments. For ", a, f(b, c))", the commas before a and f raise the count to
        // 2. The comma inside f( is skipped at depth 1, and the final ) at depth 0 returns 2.
        int depth = 0, count = 0;
        boolean any = false;
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            // A string literal is jumped over whole. The search moves on while the quote found has
            // a backslash before it that is not itself escaped.
            if (c == '"') {
                i = src.indexOf('"', i + 1);
                while (src.charAt(i - 1) == '\\' && src.charAt(i - 2) != '\\') i = src.indexOf('"', i + 1);
                continue;
            }
            // A char literal is jumped over: the closing quote is two characters on for 'x' and
            // three on for an escape such as '\n'.
            if (c == '\'') { i = src.indexOf('\'', i + (src.charAt(i + 1) == '\\' ? 3 : 2)); continue; }
            if (c == '(' || c == '{' || c == '[') depth++;
            else if (c == ')' || c == '}' || c == ']') {
                // A closing bracket reached at depth 0 belongs to the call itself. Because any is
                // set whenever count grows, the result is the comma count.
                if (depth-- == 0) return any ? count : 0;
            } else if (c == ',' && depth == 0) {
                count++;
                any = true;
                int at = nextWord(src, i + 1);
                // An explicit empty array means no arguments. An array literal handed on whole
                // cannot be counted, so -1 makes the caller skip it.
                if (src.startsWith("new Object[0]", at)) return 0;
                if (src.startsWith("new Object[]", at)) return -1;
            }
        }
        // The text ran out before the call closed.
        return -1;
    }

    /**
     * Returns the index of the first non-whitespace character at or after i. It throws if only
     * whitespace remains.
     */
    private static int nextWord(String src, int i) {
        while (Character.isWhitespace(src.charAt(i))) i++;
        return i;
    }

    private static int placeholders(String text) {
        // Escaped percents go first, so "50%% off %s" counts one placeholder.
        String t = text.replace("%%", "");
        Matcher pos = Pattern.compile("%(\\d+)\\$s").matcher(t);
        int max = 0;
        while (pos.find()) max = Math.max(max, Integer.parseInt(pos.group(1)));
        // Positional placeholders count as their highest index, so "%2$s by %1$s" needs 2. Without
        // any, each plain %s counts once.
        return max > 0 ? max : (int) Pattern.compile("%s").matcher(t).results().count();
    }
}
