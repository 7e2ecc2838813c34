package com.lorrira.collisionfix.autodrive;

import com.lorrira.collisionfix.CollisionFix;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 遥控器打开GUI 延迟触发器
 *
 * 原理：
 * - 使用物品时不直接 setScreen()，而是把 ItemStack 副本存到静态变量
 * - 在 ClientTick 末尾打开 Screen
 *
 * 每 tick 只检查一次 openPending 标志，打开后立即消费
 */
@Mod.EventBusSubscriber(modid = CollisionFix.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class AutoDriveScreenOpener {

    /**
     * This state is shared by all remotes; a second scheduleOpen before the tick end replaces the
     * first stack.
     */
    private static boolean openPending = false;
    private static ItemStack pendingStack = null;

    /** 准备打开 Screen，由 ClientTick 消费 */
    public static void scheduleOpen(ItemStack stack) {
        if (stack == null) return;
        pendingStack = stack.m_41777_(); // 保存副本
        openPending = true;
    }

    /** 每 tick 只检查一次，消费pending 标志 */
    @SubscribeEvent
    public static void onClientTickEnd(TickEvent.ClientTickEvent event) {
        // The client tick fires in both phases; only END is handled, so a request is checked once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!openPending) return;

        // The flag and stack are cleared before any early return, so a request dropped because
        // another screen is open is never retried.
        openPending = false;
        ItemStack s = pendingStack;
        pendingStack = null;

        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // 如果已有 Screen 打开，不再打开（避免叠加）
        if (mc.f_91080_ != null) return;
        mc.m_91152_(new AutoDriveScreen(s));
    }
}
