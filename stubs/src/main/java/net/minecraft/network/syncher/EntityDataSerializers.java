// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.syncher;

import net.minecraft.network.chat.Component;

/** The kinds of value an entity can sync. */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = of((b, v) -> b.writeByte(v), b -> b.readByte());
    public static final EntityDataSerializer<Integer> f_135028_ = of((b, v) -> b.m_130130_(v), b -> b.m_130242_());
    public static final EntityDataSerializer<Float> f_135029_ = of((b, v) -> b.writeFloat(v), b -> b.readFloat());
    public static final EntityDataSerializer<String> f_135030_ = of((b, v) -> b.m_130070_(v), b -> b.m_130277_());
    /**
     * The game writes a component as JSON, keeping its style and translation keys; this stub
     * writes only its plain text, so what is read back is a literal component.
     */
    public static final EntityDataSerializer<Component> f_135031_ = of((b, v) -> b.m_130070_(v.getString()), b -> Component.m_237113_(b.m_130277_()));
    public static final EntityDataSerializer<Boolean> f_135035_ = of((b, v) -> b.writeBoolean(v), b -> b.readBoolean());

    private interface Writer<T> { void write(net.minecraft.network.FriendlyByteBuf buf, T value); }
    private interface Reader<T> { T read(net.minecraft.network.FriendlyByteBuf buf); }

    private static <T> EntityDataSerializer<T> of(Writer<T> writer, Reader<T> reader) {
        return new EntityDataSerializer<T>() {
            public void m_6856_(net.minecraft.network.FriendlyByteBuf buf, T value) { writer.write(buf, value); }
            public T m_6709_(net.minecraft.network.FriendlyByteBuf buf) { return reader.read(buf); }
        };
    }
}
