// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A screen over a container menu: background, widgets, then the slots' items and the labels. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** titleLabelX */
    protected int f_97728_;
    /** titleLabelY */
    protected int f_97729_;
    /** inventoryLabelX */
    protected int f_97730_;
    /** inventoryLabelY */
    protected int f_97731_;
    /** menu */
    protected final T f_97732_;
    /** playerInventoryTitle */
    protected final Component f_169604_;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(this.f_97735_, this.f_97736_, 0.0F);
        for (Slot slot : this.f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            graphics.m_280370_(this.f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
        }
        this.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);
    }

    /** renderTooltip: the hovered slot's item (the stand-in has no mouse, so nothing is hovered). */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** mouseClicked: a widget first, else the slot under the mouse is clicked (on the server's menu, as the game's click packet does) */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        double x = mouseX - this.f_97735_, y = mouseY - this.f_97736_;
        for (Slot slot : this.f_97732_.f_38839_) {
            if (!slot.m_6659_() || x < slot.f_40220_ - 1 || x >= slot.f_40220_ + 17 || y < slot.f_40221_ - 1 || y >= slot.f_40221_ + 17) continue;
            net.minecraft.world.entity.player.Player player = this.f_96541_.f_91074_;
            if (player instanceof net.minecraft.client.player.LocalPlayer local && local.serverPlayer() != null) player = local.serverPlayer();
            AbstractContainerMenu menu = player != null && player.f_36096_.f_38840_ == this.f_97732_.f_38840_ ? player.f_36096_ : this.f_97732_;
            menu.m_150399_(slot.f_40219_, button, net.minecraft.world.inventory.ClickType.PICKUP, player);
            // The server's slots and cursor come back to this screen's menu, as the game's slot updates do.
            for (int i = 0; menu != this.f_97732_ && i < Math.min(menu.f_38839_.size(), this.f_97732_.f_38839_.size()); i++) {
                ItemStack now = menu.m_38853_(i).m_7993_();
                if (!ItemStack.m_41728_(now, this.f_97732_.m_38853_(i).m_7993_())) this.f_97732_.m_38853_(i).m_5852_(now.m_41777_());
            }
            if (menu != this.f_97732_) this.f_97732_.m_142503_(menu.m_142621_().m_41777_());
            return true;
        }
        return false;
    }

    /** Stand-in, for the launcher's mouse: the centre of the menu's slot on the screen, or null when there is no such active slot. */
    public double[] slotCentre(int index) {
        if (index < 0 || index >= this.f_97732_.f_38839_.size() || !this.f_97732_.m_38853_(index).m_6659_()) return null;
        Slot slot = this.f_97732_.m_38853_(index);
        return new double[] {this.f_97735_ + slot.f_40220_ + 8, this.f_97736_ + slot.f_40221_ + 8};
    }

    /** onClose: the player closes the menu, then the screen goes */
    @Override
    public void m_7379_() {
        if (this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public T m_6262_() { return this.f_97732_; }

    @Override
    public boolean m_7043_() { return false; }
}
