/*
 * A client control panel for one remote stack. init lays out a centred 226×272 panel of buttons,
 * and each button either sends an autodrive subcommand or first picks the nearest target locally
 * and sends a chase command, then closes the screen. The screen only reads the stack and never
 * writes it; every change goes through the command. render reads the stack every frame for the two
 * status lines, while the speed label and the values captured by the buttons are fixed when init
 * runs.
 */
package com.lorrira.collisionfix.autodrive;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * AutoDriveScreen - 遥控器GUI控制面板
 *
 * 客户端Screen，通过 autodrive 命令发到服务端控制。
 *
 * 布局居中 226×272：标题、两行状态、启停/速度/航点/追逐按钮、关闭。
 */
public class AutoDriveScreen extends Screen {

    /**
     * Every status value shown is read from this stack, and nothing in this class modifies it.
     */
    private final ItemStack remote;

    // GUI 尺寸
    private static final int PW = 226, PH = 272;
    /**
     * Top-left corner of the panel, recomputed in init so that it follows the current window size.
     */
    private int px, py;

    // 速度标签的位置与文字：init() 中计算，render() 中以 px+113 为中心绘制
    private int speedLabelY = 0;
    private String speedLabelText = "";

    public AutoDriveScreen(ItemStack remote) {
        super(Component.m_237113_("自动驾驶控制面板"));
        this.remote = remote;
    }

    @Override
    protected void m_7856_() {
        // For example, a 480×270 window gives px = 127 and py = -1: integer division centres the
        // panel, and a panel taller than the window starts above its top edge.
        px = (f_96543_ - PW) / 2;
        py = (f_96544_ - PH) / 2;
        // These two values are captured once, so the start/stop label and the speed steps reflect
        // the stack as it was when init ran.
        boolean enabled = AutoDriveItem.isEnabled(remote);
        double speed = AutoDriveItem.getTargetSpeed(remote);

        // Rows start 56 below the panel top, under the title and the status lines at 8, 26 and 38,
        // and each row advances 23: 18 for the button plus 5 of gap.
        int y = py + 56;
        // The two 96-wide columns at offsets 12 and 118 leave a 10-pixel gap, and 12 + 202 + 12 =
        // 226 makes the full-width buttons fill the panel evenly.
        int colL = px + 12, colR = px + 118;
        int fullW = 202;
        int btnH = 18;

        // ---- Row: 启停 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_(enabled ? "■ 停止 AI" : "▶ 启动 AI"),
                b -> { cmd(enabled ? "stop" : "start"); m_7379_(); }
        ).m_252987_(colL, y, 96, btnH).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("刷新状态"),
                b -> { cmd("status"); m_7379_(); }
        ).m_252987_(colR, y, 96, btnH).m_253136_());
        y += 23;

        // ---- Row: 速度 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("◀"),
                b -> { cmd("speed " + (int) Math.max(10, speed - 10)); m_7379_(); }
        ).m_252987_(colL, y, 20, btnH).m_253136_());
        // Each speed step is 10, clamped to the range 10 to 300 and truncated to int; for example,
        // a speed of 15 sends 10 down and 25 up, and 295 sends 300 up. This button at colR + 76
        // ends at px + 214, level with the right edge of the full-width rows.
        m_142416_(Button.m_253074_(
                Component.m_237113_("▶"),
                b -> { cmd("speed " + (int) Math.min(300, speed + 10)); m_7379_(); }
        ).m_252987_(colR + 76, y, 20, btnH).m_253136_());
        // 速度标签：夹在两个 ◀▶ 按钮之间，由 render() 绘制
        speedLabelY = y + 5;
        // The label centre at px + 113 is the panel midpoint, between the down button ending at px
        // + 32 and the up button starting at px + 194.
        speedLabelText = "目标 " + (int) speed + " km/h";

        y += 23;

        // ---- Row: 航点编辑 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("添加航点"),
                b -> { cmd("add"); m_7379_(); }
        ).m_252987_(colL, y, 96, btnH).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("清除航点"),
                b -> { cmd("clear"); m_7379_(); }
        ).m_252987_(colR, y, 96, btnH).m_253136_());
        y += 23;

        // ---- Row: 航点列表 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("航点列表"),
                b -> { cmd("list"); m_7379_(); }
        ).m_252987_(colL, y, fullW, btnH).m_253136_());
        y += 23;

        // ---- Row: 追逐模式 (level=0) — 按玩家/车辆分开 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("跟随 最近玩家"),
                b -> { chaseNearestPlayer(0); m_7379_(); }
        ).m_252987_(colL, y, 96, btnH).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("跟随 最近AI车"),
                b -> { chaseNearestVehicle(0); m_7379_(); }
        ).m_252987_(colR, y, 96, btnH).m_253136_());
        y += 23;

        // ---- Row: 挤压模式 (level=1) ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("挤压 最近玩家"),
                b -> { chaseNearestPlayer(1); m_7379_(); }
        ).m_252987_(colL, y, 96, btnH).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("挤压 最近AI车"),
                b -> { chaseNearestVehicle(1); m_7379_(); }
        ).m_252987_(colR, y, 96, btnH).m_253136_());
        y += 23;

        // ---- Row: 冲撞模式 (level=2) ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("冲撞 最近玩家"),
                b -> { chaseNearestPlayer(2); m_7379_(); }
        ).m_252987_(colL, y, 96, btnH).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237113_("冲撞 最近AI车"),
                b -> { chaseNearestVehicle(2); m_7379_(); }
        ).m_252987_(colR, y, 96, btnH).m_253136_());
        y += 23;

        // ---- Row: 停追 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("停止追逐"),
                b -> { cmd("chase off"); m_7379_(); }
        ).m_252987_(colL, y, fullW, btnH).m_253136_());
        y += 23;

        // ---- 关闭 ----
        m_142416_(Button.m_253074_(
                Component.m_237113_("关闭"),
                b -> m_7379_()
        ).m_252987_(colL, y, fullW, btnH).m_253136_());
    }

    /**
     * When f_91074_ is null the click is dropped without notice; otherwise the subcommand is
     * prefixed with "autodrive " and sent with no leading slash.
     */
    private void cmd(String sub) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.f_108617_.m_246623_("autodrive " + sub);
        }
    }

    /** 寻找最近的其他玩家，用 player 名直接追 */
    private void chaseNearestPlayer(int aggression) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Player nearest = null;
        double minDist = Double.MAX_VALUE;
        // The loop scans every player in f_91073_ except the local one and keeps the smallest
        // m_20280_ result; on a tie the first one found stays.
        for (Player p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_) continue;
            double d = p.m_20280_(mc.f_91074_);
            if (d < minDist) { minDist = d; nearest = p; }
        }
        if (nearest != null) {
            // The target is sent as name text followed by the level, for example "autodrive chase
            // <name> 1".
            mc.f_91074_.f_108617_.m_246623_("autodrive chase " + nearest.m_7755_().getString() + " " + aggression);
        } else {
            // When no other player is loaded, no command is sent and only a local message is
            // shown.
            mc.f_91074_.m_213846_(Component.m_237113_("§c附近没有其他玩家"));
        }
    }

    /** 寻找最近的非绑定车辆，用 UUID 追 */
    private void chaseNearestVehicle(int aggression) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // The fleet comes from the screen's own stack, so the exclusion list is as of the moment
        // the screen was opened.
        List<UUID> fleet = AutoDriveItem.getFleet(remote);
        Entity nearest = null;
        double minDist = Double.MAX_VALUE;
        // 玩家周围 50 格内按类名筛选车辆实体 (EntityVehicleF_Physics)
        List<Entity> ents = mc.f_91073_.m_6249_(
                mc.f_91074_,
                mc.f_91074_.m_20191_().m_82400_(50),
                candidate -> candidate != null && !candidate.m_213877_() &&
                        candidate.getClass().getName().contains("EntityVehicleF_Physics"));
        // The 50 grows a box on every side, so a box corner can lie about 86.6 blocks away in a
        // straight line; any entity whose class name contains that text qualifies.
        for (Entity e : ents) {
            // Skips every vehicle bound to the remote, so the fleet never chases one of its own.
            if (fleet.contains(e.m_20148_())) continue;
            double d = e.m_20280_(mc.f_91074_);
            if (d < minDist) { minDist = d; nearest = e; }
        }
        if (nearest != null) {
            // 直接用 uuid 字符串指定目标车辆
            // The vehicle is targeted by UUID string, so the server resolves that exact entity.
            mc.f_91074_.f_108617_.m_246623_("autodrive chase vehicle " + nearest.m_20149_() + " " + aggression);
        } else {
            // This message also appears when every nearby vehicle belongs to the fleet.
            mc.f_91074_.m_213846_(Component.m_237113_("§c附近 50 格内没有其他车辆"));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The background and text are drawn first and super.m_88315_ last, so the buttons appear
        // on top of the panel.
        m_280273_(g);

        // 背景框
        g.m_280509_(px, py, px + PW, py + PH, 0xDD0A0A0A);
        // These four 1-pixel rectangles form the border along the top, bottom, left and right
        // edges.
        g.m_280509_(px, py, px + PW, py + 1, 0xFFFFD700);
        g.m_280509_(px, py + PH - 1, px + PW, py + PH, 0xFFFFD700);
        g.m_280509_(px, py, px + 1, py + PH, 0xFFFFD700);
        g.m_280509_(px + PW - 1, py, px + PW, py + PH, 0xFFFFD700);

        // The title is centred on f_96543_ / 2, which matches the panel centre up to the rounding
        // in px.
        g.m_280137_(f_96547_, "§6§l自动驾驶控制面板", f_96543_ / 2, py + 8, 0xFFFFFF);

        // 状态行1: 运行状态 + 速度
        boolean enabled = AutoDriveItem.isEnabled(remote);
        boolean hasBound = AutoDriveItem.isBound(remote);
        double speed = AutoDriveItem.getTargetSpeed(remote);
        int wpCount = AutoDriveItem.getWaypointCount(remote);
        UUID chaseId = AutoDriveItem.getChaseTarget(remote);

        String line1 = (enabled ? "§a● 运行中" : "§7● 已停止") + "  §f速度: §e" + (int) speed + " km/h";
        g.m_280488_(f_96547_, line1, px + 12, py + 26, 0xFFFFFF);

        // 状态行2: 绑定 + 航点 + 追逐
        String bindShort = hasBound ? "§a已绑定" : "§c未绑定";
        String line2 = bindShort + "  §f航点: §e" + wpCount;
        if (chaseId != null) {
            line2 += "  §c[追逐中]";
        }
        // The bind hint appears only when isBound is false, which already counts a vehicle stored
        // under the legacy key.
        if (!hasBound) {
            line2 += " §7(右键车辆绑定)";
        }
        g.m_280488_(f_96547_, line2, px + 12, py + 38, 0xFFFFFF);

        // 速度标签: 以 px+113 为中心
        if (speedLabelText != null && !speedLabelText.isEmpty()) {
            // For example, a label 80 pixels wide is drawn from px + 73, so its centre lands at px
            // + 113.
            int tw = f_96547_.m_92895_(speedLabelText);
            int labelX = px + 113 - tw / 2;
            g.m_280488_(f_96547_, "§f" + speedLabelText, labelX, speedLabelY, 0xFFFFFF);
        }

        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
