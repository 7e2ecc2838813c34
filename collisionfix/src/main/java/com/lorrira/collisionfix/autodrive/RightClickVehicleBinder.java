/*
 * Handles server-side entity right-clicks by a player holding an AutoDriveItem in the main hand,
 * turning the clicked target into either a fleet member or a chase target stored on that stack.
 * onEntityInteract filters the event, then either hands off to handleChaseTargetMark when
 * sp.m_6144_() is true, or resolves a vehicle through resolveIVEntity and then toVehicle. Both
 * lookups fall back to reflection: first a field named "entity", then any field in the class chain
 * holding the wanted type. On success the event is canceled with SUCCESS, the stack is updated,
 * and the vehicle is registered with PathWaypointStore.
 */
package com.lorrira.collisionfix.autodrive;

import com.lorrira.collisionfix.CollisionFix;

import java.lang.reflect.Field;

import minecrafttransportsimulator.entities.components.AEntityB_Existing;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * 当玩家手持 AutoDriveItem 右键点击一个 TS 车辆时,将该车 uniqueUUID 加入手中 AutoDriveItem 的车队;
 * shift+右键则标记追逐目标(玩家或车辆)。
 */
public class RightClickVehicleBinder {

    private static final Logger LOG = CollisionFix.LOGGER;

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Any exception, including reflection errors, is logged here instead of propagating out of
        // the event; the interaction then proceeds uncanceled unless cancellation had already
        // happened.
        try {
            if (event.getEntity() == null) return;
            if (event.getLevel() == null || event.getLevel().f_46443_) return;

            // 防双触:主手
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            if (!(event.getEntity() instanceof ServerPlayer sp)) return;

            ItemStack mainHand = sp.m_21205_();
            // Only an AutoDriveItem in the main hand triggers anything; the off-hand item is never
            // consulted.
            if (!(mainHand.m_41720_() instanceof AutoDriveItem)) return;

            Object target = event.getTarget();
            if (target == null) return;

            // When sp.m_6144_() is true the click only marks a chase target, and the fleet, index
            // and enabled flag are left untouched.
            if (sp.m_6144_()) {
                handleChaseTargetMark(sp, mainHand, target, event);
                return;
            }

            String targetClassName = target.getClass().getName();
            LOG.info("[AI-DRIVE] >>> onEntityInteract target={}", targetClassName);

            // 尝试解析 TS 车辆
            AEntityB_Existing ivEntity = resolveIVEntity(target);
            // A target with no reachable AEntityB_Existing is left to default handling, with a log
            // line but no chat message.
            if (ivEntity == null) {
                LOG.info("[AI-DRIVE] resolveIVEntity null (target={} 无 IV 实体字段)", targetClassName);
                return;
            }

            EntityVehicleF_Physics vehicle = toVehicle(ivEntity);
            // The IV entity neither is nor holds a physics vehicle, so the player is told its
            // class and the event stays uncanceled.
            if (vehicle == null) {
                sp.m_5661_(Component.m_237113_(
                        "§c[AI-DRIVE] IV实体不是车辆: " + ivEntity.getClass().getSimpleName()), false);
                return;
            }
            if (vehicle.uniqueUUID == null) {
                sp.m_5661_(Component.m_237113_("§c[AI-DRIVE] 车辆 uniqueUUID 为 null"), false);
                return;
            }

            // 成功
            event.setCanceled(true);
            // Cancellation happens before the stack edits, so if a later step throws, the catch
            // logs it but the default interaction is still suppressed.
            event.setCancellationResult(InteractionResult.SUCCESS);

            // 加入车队
            AutoDriveItem.addFleet(mainHand, vehicle.uniqueUUID);
            // 重置索引为 0,并先关闭自动驾驶
            AutoDriveItem.setCurrentIndex(mainHand, 0);
            AutoDriveItem.setEnabled(mainHand, false);
            // A stored speed of zero or below is replaced with 80.0, so enabling later starts from
            // a positive speed.
            if (AutoDriveItem.getTargetSpeed(mainHand) <= 0) {
                AutoDriveItem.setTargetSpeed(mainHand, 80.0);
            }

            // 登记为活跃车辆
            PathWaypointStore.registerActiveVehicle(vehicle);

            // First eight characters of the UUID string, e.g. 123e4567 from 123e4567-e89b-...,
            // used as a short label.
            String shortId = vehicle.uniqueUUID.toString().substring(0, 8);
            // Read after addFleet, so the reported count reflects this click's change.
            int fleetSize = AutoDriveItem.getFleet(mainHand).size();
            int wpCount = AutoDriveItem.getWaypointCount(mainHand);
            String msg = "§a[AI-DRIVE] 已加入车队 (" + shortId + ")，车队共 " + fleetSize + " 台";
            // The message says driving starts at waypoint 1 because the index was just reset to 0.
            if (wpCount > 0) {
                msg += "，将从第 1 个航点开始 (共" + wpCount + "个)";
            } else {
                msg += "，请先添加航点";
            }
            sp.m_5661_(Component.m_237113_(msg), false);
            LOG.info("[AI-DRIVE] 车队绑定成功 player={} uniqueUUID={} fleetSize={}",
                    sp.m_7755_().getString(), vehicle.uniqueUUID, fleetSize);

        } catch (Throwable t) {
            LOG.error("[AI-DRIVE] onEntityInteract 异常", t);
        }
    }

    /**
     * A clicked player other than the clicker is checked first; clicking yourself falls through to
     * the same reflective vehicle lookup. A target that resolves to no vehicle is ignored
     * silently, without chat feedback and without canceling the event.
     */
    private static void handleChaseTargetMark(ServerPlayer sp,
                                              ItemStack mainHand,
                                              Object target,
                                              PlayerInteractEvent.EntityInteract event) {
        // A reference comparison, so a player can never set themselves as the chase target here.
        if (target instanceof ServerPlayer targetPlayer && targetPlayer != sp) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The target player's m_20148_() value is what gets stored on the stack.
            AutoDriveItem.setChaseTarget(mainHand, targetPlayer.m_20148_());
            sp.m_5661_(Component.m_237113_(
                    "§b[AI-DRIVE] 已标记追逐目标：玩家 " + targetPlayer.m_7755_().getString()
                            + "（AI 将沿路径缠斗）"), false);
            LOG.info("[AI-DRIVE] 追逐目标=玩家 {} by {}", targetPlayer.m_7755_().getString(), sp.m_7755_().getString());
            return;
        }

        AEntityB_Existing ivEntity = resolveIVEntity(target);
        if (ivEntity == null) return;
        EntityVehicleF_Physics vehicle = toVehicle(ivEntity);
        if (vehicle == null || vehicle.uniqueUUID == null) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        AutoDriveItem.setChaseVehicle(mainHand, vehicle.uniqueUUID);
        // The chased vehicle is registered as active, just as a fleet member is.
        PathWaypointStore.registerActiveVehicle(vehicle);
        String shortId = vehicle.uniqueUUID.toString().substring(0, 8);
        // Falls back to the literal "vehicle" when the vehicle has no definition.
        String vehName = vehicle.definition != null ? vehicle.definition.systemName : "vehicle";
        sp.m_5661_(Component.m_237113_(
                "§b[AI-DRIVE] 已标记追逐目标：车辆 " + vehName + " (ID=" + shortId + ")"
                        + "（AI 将沿路径缠斗）"), false);
        LOG.info("[AI-DRIVE] 追逐目标=车辆 {} ({}) by {}", vehName, vehicle.uniqueUUID, sp.m_7755_().getString());
    }

    /**
     * 多种方式尝试把 MC 实体转为 IV 的 AEntityB_Existing。
     */
    private static AEntityB_Existing resolveIVEntity(Object mcEntity) {
        if (mcEntity == null) return null;

        // 方式0:mcEntity 本身就是 AEntityB_Existing
        if (mcEntity instanceof AEntityB_Existing ivHere) return ivHere;

        // Reflection fallbacks for wrappers that keep the IV entity in a field: a field named
        // entity nearest the runtime class is tried first, and if its value has another type,
        // every declared field from subclass up to Object is scanned and the first
        // AEntityB_Existing value encountered wins.
        Class<?> c = mcEntity.getClass();

        // 方式1:沿继承链查找名为 "entity" 的字段
        Field entityField = findFieldUpHierarchy(c, "entity");
        if (entityField != null) {
            try {
                // Failures from setAccessible or get are swallowed so the next strategy still
                // runs.
                entityField.setAccessible(true);
                Object iv = entityField.get(mcEntity);
                if (iv instanceof AEntityB_Existing ivEntity) return ivEntity;
            } catch (Throwable ignored) {}
        }

        // 方式2:遍历整个继承链所有字段,找类型是 AEntityB_Existing 的
        for (Class<?> cc = c; cc != null && cc != Object.class; cc = cc.getSuperclass()) {
            for (Field f : cc.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(mcEntity);
                    if (v instanceof AEntityB_Existing ivEntity) return ivEntity;
                } catch (Throwable ignored) {}
            }
        }

        return null;
    }

    /**
     * Returns the declaration nearest startClass, so a subclass field shadows a same-named
     * superclass field; null when no class below Object declares it.
     */
    private static Field findFieldUpHierarchy(Class<?> startClass, String fieldName) {
        Class<?> c = startClass;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Uses a direct instanceof first, then returns the first EntityVehicleF_Physics value found in
     * any declared field of iv's class chain, or null if none holds one.
     */
    private static EntityVehicleF_Physics toVehicle(AEntityB_Existing iv) {
        if (iv instanceof EntityVehicleF_Physics vehicle) return vehicle;
        for (Class<?> c = iv.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(iv);
                    if (v instanceof EntityVehicleF_Physics vehicle) return vehicle;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
