// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

/** How fast and how far the legs have swung. */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public void m_267771_(float speed) { this.speed = speed; }
    public void m_267566_(float movement, float multiplier) {
        speedOld = speed;
        speed += (Math.min(movement, 1.0F) - speed) * multiplier;
        position += speed;
    }
    public float m_267731_() { return speed; }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267756_() { return position; }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
    public boolean m_267780_() { return speed > 1.0E-5F; }
}
