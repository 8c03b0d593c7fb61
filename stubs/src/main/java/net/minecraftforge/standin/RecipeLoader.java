// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;

/**
 * The vanilla recipes the stand-in ships, one a line:
 * {@code shaped RESULT[*N] ROW/ROW/ROW K=ITEM ...}, {@code shapeless RESULT[*N] ITEM ...} or
 * {@code smelting|blasting|smoking|campfire RESULT INPUT XP TICKS}. Items are vanilla ids, {@code #tag} an item tag.
 * A recipe naming an item the game does not have is left out.
 */
public final class RecipeLoader {
    private RecipeLoader() {}

    /**
     * The vanilla game reads its recipes as JSON from data packs; this stub builds a fixed subset
     * from these lines and does not read data packs.
     */
    private static final String[] VANILLA = {
        "shapeless oak_planks*4 #logs",
        "shaped stick*4 P/P P=#planks",
        "shaped crafting_table PP/PP P=#planks",
        "shaped chest PPP/P P/PPP P=#planks",
        "shaped barrel PSP/P P/PSP P=#planks S=#wooden_slabs",
        "shaped furnace CCC/C C/CCC C=#stone_crafting_materials",
        "shaped torch C/S C=#coals S=stick",
        "shaped ladder S S/SSS/S S S=stick",
        "shaped oak_door PP/PP/PP P=oak_planks",
        "shaped oak_fence PSP/PSP P=oak_planks S=stick",
        "shaped oak_fence_gate SPS/SPS P=oak_planks S=stick",
        "shaped oak_sign*3 PPP/PPP/ S  P=oak_planks S=stick",
        "shaped oak_boat P P/PPP P=oak_planks",
        "shaped bowl*4 P P/ P  P=#planks",
        "shaped wooden_pickaxe PPP/ S / S  P=#planks S=stick",
        "shaped wooden_axe PP/PS/ S P=#planks S=stick",
        "shaped wooden_shovel P/S/S P=#planks S=stick",
        "shaped wooden_hoe PP/ S/ S P=#planks S=stick",
        "shaped wooden_sword P/P/S P=#planks S=stick",
        "shaped stone_pickaxe PPP/ S / S  P=#stone_tool_materials S=stick",
        "shaped stone_axe PP/PS/ S P=#stone_tool_materials S=stick",
        "shaped stone_shovel P/S/S P=#stone_tool_materials S=stick",
        "shaped stone_hoe PP/ S/ S P=#stone_tool_materials S=stick",
        "shaped stone_sword P/P/S P=#stone_tool_materials S=stick",
        "shaped iron_pickaxe PPP/ S / S  P=iron_ingot S=stick",
        "shaped iron_axe PP/PS/ S P=iron_ingot S=stick",
        "shaped iron_shovel P/S/S P=iron_ingot S=stick",
        "shaped iron_hoe PP/ S/ S P=iron_ingot S=stick",
        "shaped iron_sword P/P/S P=iron_ingot S=stick",
        "shaped diamond_pickaxe PPP/ S / S  P=diamond S=stick",
        "shaped diamond_axe PP/PS/ S P=diamond S=stick",
        "shaped diamond_shovel P/S/S P=diamond S=stick",
        "shaped diamond_hoe PP/ S/ S P=diamond S=stick",
        "shaped diamond_sword P/P/S P=diamond S=stick",
        "shaped golden_pickaxe PPP/ S / S  P=gold_ingot S=stick",
        "shaped golden_sword P/P/S P=gold_ingot S=stick",
        "shaped leather_helmet XXX/X X X=leather",
        "shaped leather_chestplate X X/XXX/XXX X=leather",
        "shaped leather_leggings XXX/X X/X X X=leather",
        "shaped leather_boots X X/X X X=leather",
        "shaped iron_helmet XXX/X X X=iron_ingot",
        "shaped iron_chestplate X X/XXX/XXX X=iron_ingot",
        "shaped iron_leggings XXX/X X/X X X=iron_ingot",
        "shaped iron_boots X X/X X X=iron_ingot",
        "shaped golden_helmet XXX/X X X=gold_ingot",
        "shaped diamond_helmet XXX/X X X=diamond",
        "shaped diamond_chestplate X X/XXX/XXX X=diamond",
        "shaped diamond_leggings XXX/X X/X X X=diamond",
        "shaped diamond_boots X X/X X X=diamond",
        "shaped shield WIW/WWW/ W  W=#planks I=iron_ingot",
        "shaped bow  TS/T S/ TS T=stick S=string",
        "shaped arrow*4 X/#/Y X=flint #=stick Y=feather",
        "shaped crossbow #&#/~$~/ # #=stick &=iron_ingot ~=string $=tripwire_hook",
        "shaped tripwire_hook I/S/P I=iron_ingot S=stick P=#planks",
        "shaped fishing_rod   #/ #X/# X #=stick X=string",
        "shaped lead*2 ~~ /~O /  ~ ~=string O=slime_ball",
        "shaped bucket I I/ I  I=iron_ingot",
        "shaped shears  I/I  I=iron_ingot",
        "shaped flint_and_steel I / F I=iron_ingot F=flint",
        "shapeless flint_and_steel iron_ingot flint",
        "shaped iron_bars*16 III/III I=iron_ingot",
        "shaped chain I/N/I I=iron_ingot N=iron_nugget",
        "shapeless iron_nugget*9 iron_ingot",
        "shaped iron_ingot NNN/NNN/NNN N=iron_nugget",
        "shaped gold_ingot NNN/NNN/NNN N=gold_nugget",
        "shapeless gold_nugget*9 gold_ingot",
        "shaped gold_block III/III/III I=gold_ingot",
        "shaped diamond_block III/III/III I=diamond",
        "shaped emerald_block III/III/III I=emerald",
        "shaped anvil III/ i /iii I=iron_block i=iron_ingot",
        "shaped cauldron I I/I I/III I=iron_ingot",
        "shaped lantern NNN/NTN/NNN N=iron_nugget T=torch",
        "shaped glass_pane*16 GGG/GGG G=glass",
        "shaped glass_bottle*3 G G/ G  G=glass",
        "shaped bricks BB/BB B=brick",
        "shaped stone_bricks*4 SS/SS S=stone",
        "shaped stone_brick_stairs*4 S  /SS /SSS S=stone_bricks",
        "shaped cobblestone_stairs*4 S  /SS /SSS S=cobblestone",
        "shaped oak_stairs*4 P  /PP /PPP P=oak_planks",
        "shaped oak_slab*6 PPP P=oak_planks",
        "shaped sandstone SS/SS S=sand",
        "shaped paper*3 SSS S=sugar_cane",
        "shapeless book*1 paper paper paper leather",
        "shaped bookshelf PPP/BBB/PPP P=#planks B=book",
        "shapeless writable_book book ink_sac feather",
        "shaped painting SSS/SWS/SSS S=stick W=#wool",
        "shaped item_frame SSS/SLS/SSS S=stick L=leather",
        "shaped flower_pot B B/ B  B=brick",
        "shaped white_bed WWW/PPP W=white_wool P=#planks",
        "shaped scaffolding*6 I~I/I I/I I I=bamboo ~=string",
        "shaped loom SS/PP S=string P=#planks",
        "shaped cartography_table PP/XX/XX P=paper X=#planks",
        "shaped fletching_table FF/XX/XX F=flint X=#planks",
        "shaped smithing_table II/XX/XX I=iron_ingot X=#planks",
        "shaped grindstone I-I/# # I=stick -=stone_slab #=#planks",
        "shaped jukebox ###/#X#/### #=#planks X=diamond",
        "shaped note_block ###/#X#/### #=#planks X=redstone",
        "shaped compass  # /#X#/ #  #=iron_ingot X=redstone",
        "shaped map ###/#X#/### #=paper X=compass",
        "shaped hay_block ###/###/### #=wheat",
        "shapeless wheat*9 hay_block",
        "shaped bread ### #=wheat",
        "shaped cake AAA/BEB/CCC A=milk_bucket B=sugar E=egg C=wheat",
        "shaped cookie*8 WCW W=wheat C=cocoa_beans",
        "shapeless pumpkin_pie pumpkin sugar egg",
        "shapeless mushroom_stew brown_mushroom red_mushroom bowl",
        "shaped golden_carrot NNN/NCN/NNN N=gold_nugget C=carrot",
        "shaped golden_apple NNN/NAN/NNN N=gold_ingot A=apple",
        "shaped glistering_melon_slice NNN/NMN/NNN N=gold_nugget M=melon_slice",
        "shapeless bone_meal*3 bone",
        "shapeless sugar sugar_cane",
        "shapeless pumpkin_seeds*4 pumpkin",
        "shapeless melon_seeds melon_slice",
        "shapeless blaze_powder*2 blaze_rod",
        "shapeless white_wool string string string string",
        "shaped brewing_stand  B /###  B=blaze_rod #=#stone_crafting_materials",
        "shaped enchanting_table  B /D#D/### B=book D=diamond #=obsidian",
        "shaped saddle LLL/L L L=leather",
        "shaped leather_horse_armor X X/XXX/X X X=leather",
        "smelting iron_ingot raw_iron 0.7 200",
        "smelting iron_ingot iron_ore 0.7 200",
        "smelting gold_ingot raw_gold 1.0 200",
        "smelting gold_ingot gold_ore 1.0 200",
        "smelting copper_ingot raw_copper 0.7 200",
        "smelting glass sand 0.1 200",
        "smelting glass red_sand 0.1 200",
        "smelting stone cobblestone 0.1 200",
        "smelting deepslate cobbled_deepslate 0.1 200",
        "smelting charcoal #logs 0.15 200",
        "smelting brick clay_ball 0.3 200",
        "smelting smooth_sandstone sandstone 0.1 200",
        "smelting cooked_beef beef 0.35 200",
        "smelting cooked_porkchop porkchop 0.35 200",
        "smelting cooked_chicken chicken 0.35 200",
        "smelting cooked_mutton mutton 0.35 200",
        "smelting cooked_cod cod 0.35 200",
        "smelting cooked_salmon salmon 0.35 200",
        "smelting baked_potato potato 0.35 200",
        "smelting dried_kelp kelp 0.1 200",
        "smelting cooked_rabbit rabbit 0.35 200",
        "smelting iron_nugget iron_sword 0.1 200",
        "blasting iron_ingot raw_iron 0.7 100",
        "blasting gold_ingot raw_gold 1.0 100",
        "blasting copper_ingot raw_copper 0.7 100",
        "blasting iron_ingot iron_ore 0.7 100",
        "smoking cooked_beef beef 0.35 100",
        "smoking cooked_porkchop porkchop 0.35 100",
        "smoking cooked_chicken chicken 0.35 100",
        "smoking cooked_mutton mutton 0.35 100",
        "smoking cooked_cod cod 0.35 100",
        "smoking cooked_salmon salmon 0.35 100",
        "smoking baked_potato potato 0.35 100",
        "campfire cooked_beef beef 0.35 600",
        "campfire cooked_porkchop porkchop 0.35 600",
        "campfire cooked_chicken chicken 0.35 600",
        "campfire baked_potato potato 0.35 600",
    };

    public static void loadVanilla(Consumer<Recipe<?>> out) {
        Items.f_41852_.m_5456_(); // the vanilla items are registered before their recipes are read
        Map<String, Integer> used = new HashMap<>();
        for (String line : VANILLA) {
            Recipe<?> r = parse(line, used);
            if (r != null) out.accept(r);
        }
    }

    private static Recipe<?> parse(String line, Map<String, Integer> used) {
        String[] w = line.split(" ", 3);
        String kind = w[0];
        String[] res = w[1].split("\\*");
        Item resultItem = item(res[0]);
        // The vanilla loader logs a parse error for a recipe whose result is not a registered
        // item; this stub drops it with no message, and does the same for an unknown ingredient.
        if (resultItem == null) return null;
        ItemStack result = new ItemStack(resultItem, res.length > 1 ? Integer.parseInt(res[1]) : 1);
        int n = used.merge(kind + ":" + res[0], 1, Integer::sum);
        // The ids differ from vanilla, which names cooked results after their input, for example
        // iron_ingot_from_smelting_raw_iron. Here a cooking recipe gets only its kind and a count
        // per kind and result. The first smelting line for iron_ingot becomes
        // minecraft:iron_ingot_from_smelting, and the second becomes
        // minecraft:iron_ingot_from_smelting_2. Crafting recipes get the bare result name.
        ResourceLocation id = new ResourceLocation("minecraft",
                res[0] + (kind.equals("shaped") || kind.equals("shapeless") ? "" : "_from_" + kind) + (n > 1 ? "_" + n : ""));
        String rest = w.length > 2 ? w[2] : "";
        switch (kind) {
            case "shapeless" -> {
                NonNullList<Ingredient> ings = NonNullList.m_122779_();
                for (String s : rest.trim().split(" +")) {
                    Ingredient ing = ingredient(s);
                    if (ing == null) return null;
                    ings.add(ing);
                }
                return new ShapelessRecipe(id, result, ings);
            }
            case "shaped" -> {
                // rows first (they may hold spaces), then K=ITEM keys
                List<String> keys = new ArrayList<>();
                int eq = rest.indexOf('=');
                int cut = eq < 0 ? rest.length() : rest.lastIndexOf(' ', eq - 2);
                String rows = rest.substring(0, cut);
                for (String k : rest.substring(cut).trim().split(" +")) if (!k.isEmpty()) keys.add(k);
                String[] grid = rows.split("/");
                // The vanilla pattern reader trims blank columns on both sides and blank rows.
                // Here only the trailing spaces of each row go, so a row such as " S" keeps its
                // leading empty cell. The width is the longest row after trimming.
                for (int i = 0; i < grid.length; i++) grid[i] = grid[i].stripTrailing();
                int width = 0;
                for (String row : grid) width = Math.max(width, row.length());
                Map<Character, Ingredient> key = new HashMap<>();
                for (String k : keys) {
                    Ingredient ing = ingredient(k.substring(2));
                    if (ing == null) return null;
                    key.put(k.charAt(0), ing);
                }
                NonNullList<Ingredient> ings = NonNullList.m_122780_(width * grid.length, Ingredient.f_43901_);
                for (int y = 0; y < grid.length; y++) {
                    for (int x = 0; x < grid[y].length(); x++) {
                        char c = grid[y].charAt(x);
                        // The vanilla loader rejects a pattern symbol that has no key, and a key
                        // that the pattern never uses. This stub checks neither. An undefined
                        // symbol stores whatever key.get gives, which is null.
                        if (c != ' ') ings.set(x + y * width, key.get(c));
                    }
                }
                return new ShapedRecipe(id, width, grid.length, ings, result);
            }
            default -> {
                String[] p = rest.trim().split(" +");
                Ingredient ing = ingredient(p[0]);
                if (ing == null) return null;
                float xp = Float.parseFloat(p[1]);
                int time = Integer.parseInt(p[2]);
                return switch (kind) {
                    case "smelting" -> new SmeltingRecipe(id, ing, result, xp, time);
                    case "blasting" -> new BlastingRecipe(id, ing, result, xp, time);
                    case "smoking" -> new SmokingRecipe(id, ing, result, xp, time);
                    default -> new CampfireCookingRecipe(id, ing, result, xp, time);
                };
            }
        }
    }

    private static Ingredient ingredient(String s) {
        if (s.startsWith("#")) return Ingredient.m_204132_(ItemTags.create(new ResourceLocation("minecraft", s.substring(1))));
        Item item = item(s);
        return item == null ? null : Ingredient.m_43929_(item);
    }

    private static Item item(String id) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        if (!BuiltInRegistries.f_257033_.m_7804_(key)) return null;
        return BuiltInRegistries.f_257033_.m_7745_(key);
    }
}
