// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.food;

/** What an edible item gives; Items' food constants build one each. */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean fastFood;

    public FoodProperties(int nutrition, float saturationModifier, boolean fastFood) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.fastFood = fastFood;
    }

    /** getNutrition */
    public int m_38744_() { return nutrition; }

    /** getSaturationModifier */
    public float m_38745_() { return saturationModifier; }

    public boolean fastFood() { return fastFood; }
}
