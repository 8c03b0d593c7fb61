// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot roll must pass (Forge's loot modifiers keep a list of them). */
public interface LootItemCondition extends Predicate<LootContext> {
}
