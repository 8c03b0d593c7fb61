// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE, Float.MAX_VALUE); }

    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    public float getMinimum() { return minimum; }

    public float getMaximum() { return maximum; }

    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            // Each failure builds a new SimpleCommandExceptionType, so getType() never equals
            // Brigadier's shared floatTooLow or floatTooBig types, and getExamples stays empty.
            throw CommandSyntaxException.error("Float must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum) + ", found " + result, reader);
        }
        return result;
    }
}
