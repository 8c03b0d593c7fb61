// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.RecordingBuffers;

/** The client: its player, level, open screen, HUD, font and options. Drawing is recorded, never shown. */
public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gui */
    public final Gui f_91065_;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91062_);
    private final SkinManager skinManager = new SkinManager();
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;
    private boolean pause;
    private float frameTime;
    private GuiGraphics lastHud;
    private RecordingBuffers lastWorld;
    private float[] lastCamera;
    private Entity drawing;
    private final java.util.List<String> drawnAs = new java.util.ArrayList<>();

    private Minecraft() {
        this.f_91065_ = new Gui(this);
    }

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** setScreen: the old screen is removed, the new one is initialised at the window's size. */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null) old.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
            Console.screen("opened " + screen.m_96636_().getString() + " (" + screen.getClass().getSimpleName() + ")");
        } else if (old != null) {
            Console.screen("closed " + old.m_96636_().getString() + " (" + old.getClass().getSimpleName() + ")");
        }
    }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** isPaused */
    public boolean m_91104_() { return pause; }

    /** getCameraEntity */
    public Entity m_91288_() { return f_91074_; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float m_91296_() { return frameTime; }

    /** renderNames */
    public static boolean m_91404_() {
        return !m_91087_().f_91066_.f_92062_;
    }

    /** getSkinManager */
    public SkinManager m_91109_() { return skinManager; }

    /** hasSingleplayerServer */
    public boolean m_91091_() { return singleplayerServer != null; }

    /** getSingleplayerServer */
    public MinecraftServer m_91092_() { return singleplayerServer; }

    /** getCurrentServer: the multiplayer server's entry, null in singleplayer. */
    public ServerData m_91089_() { return currentServer; }

    // The host's side (launcher and tests).

    /** Joins a world: the server runs in this process. */
    public void joinSingleplayer(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.currentServer = null;
        this.f_91073_ = level;
        this.f_91074_ = player;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Leaves the world. */
    public void leave() {
        if (this.f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(this.f_91074_));
        m_91152_(null);
        this.f_91074_ = null;
        this.f_91073_ = null;
        this.singleplayerServer = null;
    }

    /** tick: one client tick (the game's 20 a second). */
    public void m_91398_() {
        this.pause = singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_();
        if (f_91074_ != null) f_91074_.syncFromServer();
        if (f_91074_ != null) f_91074_.sneakKey(f_91066_.f_92090_.m_90857_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Draws one frame: camera set-up (Forge's viewport events), every entity of the level but the player's own
     * (through its renderer, into recording buffers), then the HUD. Returns the HUD's drawing.
     */
    public GuiGraphics renderFrame(float partialTick) {
        this.frameTime = partialTick;
        LocalPlayer player = this.f_91074_;
        if (player != null && this.f_91073_ != null) {
            ViewportEvent.ComputeCameraAngles camera = new ViewportEvent.ComputeCameraAngles(partialTick, player.m_146908_(),
                    player.m_146909_(), 0.0F);
            MinecraftForge.EVENT_BUS.post(camera);
            ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(partialTick, 70.0);
            MinecraftForge.EVENT_BUS.post(fov);
            this.lastCamera = new float[] {camera.getYaw(), camera.getPitch(), camera.getRoll(), (float) fov.getFOV()};
            RecordingBuffers buffers = new RecordingBuffers();
            PoseStack pose = new PoseStack();
            drawnAs.clear();
            for (Entity entity : this.f_91073_.m_104735_()) {
                if (entity == player || entity == player.serverPlayer()) continue;
                drawing = entity;
                try {
                    entityRenderDispatcher.m_114384_(entity, entity.m_20185_() - player.m_20185_(),
                            entity.m_20186_() - player.m_20186_(), entity.m_20189_() - player.m_20189_(),
                            entity.m_146908_(), partialTick, pose, buffers, 0xF000F0);
                } catch (RuntimeException e) {
                    Console.log("render of " + entity + " failed: " + e);
                }
                drawing = null;
            }
            this.lastWorld = buffers;
        }
        return renderHud(partialTick);
    }

    /** The last frame's camera as the viewport events left it: yaw, pitch, roll, field of view (null before the first frame). */
    public float[] lastCamera() { return lastCamera; }

    /** A living entity's body is being drawn: when the frame is drawing another type's entity, that one is drawn as it. */
    public void drawnBody(Entity body) {
        if (drawing != null && body.m_6095_() != drawing.m_6095_()) {
            drawnAs.add("#" + drawing.m_19879_() + " " + net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(drawing.m_6095_())
                    + " drawn as " + net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(body.m_6095_()));
        }
    }

    /** The last frame's entities drawn as another type ("#3 minecraft:cow drawn as minecraft:zombie"). */
    public java.util.List<String> lastDrawnAs() { return new java.util.ArrayList<>(drawnAs); }

    /** What the last frame's entity renderers asked for (null before the first frame). */
    public RecordingBuffers lastWorld() { return lastWorld; }

    /** Draws the HUD once and returns what was drawn. */
    public GuiGraphics renderHud(float partialTick) {
        this.frameTime = partialTick;
        GuiGraphics graphics = new GuiGraphics(window.m_85445_(), window.m_85446_());
        if (f_91074_ != null) f_91065_.m_280421_(graphics, partialTick);
        this.lastHud = graphics;
        return graphics;
    }

    /** What the last HUD frame drew (null before the first). */
    public GuiGraphics lastHud() { return lastHud; }

    /** Draws the open screen once (no mouse over it) and returns what was drawn; null when none is open. */
    public GuiGraphics renderScreen(float partialTick) {
        Screen screen = this.f_91080_;
        if (screen == null) return null;
        this.frameTime = partialTick;
        GuiGraphics graphics = new GuiGraphics(window.m_85445_(), window.m_85446_());
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, -1, -1, partialTick))) {
            screen.m_88315_(graphics, -1, -1, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, -1, -1, partialTick));
        }
        return graphics;
    }
}
