/*
 * A remote item whose per-stack NBT holds the auto-drive settings: a fleet of bound vehicle UUIDs
 * with a legacy single-vehicle key kept in step, an enabled flag, a target speed, a current
 * waypoint index, an ordered waypoint list, and a chase target with its type and aggression. The
 * GUI reads these settings through the static getters and setters, so the state travels with the
 * stack itself. Getters return defaults when the stack fails the two guard checks, while setters
 * go through m_41784_ and write without any guard. Using the item on a block or in the air only
 * schedules the control screen through AutoDriveScreenOpener.
 */
package com.lorrira.collisionfix.autodrive;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import minecrafttransportsimulator.baseclasses.Point3D;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * AutoDriveItem - 自动驾驶遥控器物品
 *
 * NBT 存储绑定车辆、航点序列与追逐目标；
 * 右键打开GUI控制面板。
 */
public class AutoDriveItem extends Item {

    // NBT存储keys
    private static final String KEY_BOUND = "bound_vehicle";   // 旧版单车绑定（向后兼容）
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_SPEED = "target_speed";
    private static final String KEY_INDEX = "current_index";

    // 多车绑定 NBT
    private static final String KEY_FLEET = "bound_fleet";

    private static final String KEY_WAYPOINTS = "waypoints";

    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_Z = "z";

    // 追逐AI模式keys
    private static final String KEY_CHASE_TARGET = "chase_target";
    private static final String KEY_CHASE_AGGR = "chase_aggression";

    // 追逐目标类型("player" / "vehicle")
    private static final String KEY_CHASE_TARGET_TYPE = "chase_target_type";

    public AutoDriveItem(Properties props) {
        super(props);
    }

    // ========== 绑定数据 ==========

    /** 旧版单车绑定（兼容老存档） */
    public static UUID getBoundVehicle(ItemStack stack) {
        // Null means nothing is bound under the legacy key, and getFleet relies on that null to
        // decide whether to add a fallback entry.
        if (stack.m_41619_() || !stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (!tag.m_128403_(KEY_BOUND)) return null;
        return tag.m_128342_(KEY_BOUND);
    }

    /**
     * Only KEY_BOUND is overwritten and the fleet list is left alone; getFleet reads this key only
     * while the list yields no UUIDs.
     */
    public static void setBoundVehicle(ItemStack stack, UUID uuid) {
        // 旧版单车绑定（兼容老存档）
        stack.m_41784_().m_128362_(KEY_BOUND, uuid);
    }

    // ========== 多车绑定 ==========

    /** 是否绑定了至少一辆车 */
    public static boolean isBound(ItemStack stack) { return !getFleet(stack).isEmpty(); }
    /** 获取绑定车列表（含旧版单车兼容） */
    public static List<UUID> getFleet(ItemStack stack) {
        // A fresh list is built on every call, so callers can change it without touching the
        // stack.
        List<UUID> out = new ArrayList<>();
        if (stack.m_41619_() || !stack.m_41782_()) return out;
        CompoundTag tag = stack.m_41783_();
        ListTag list = tag.m_128437_(KEY_FLEET, 11); // 11 = int array
        for (int i = 0; i < list.size(); i++) {
            // An entry that fails to convert is dropped without notice, so one bad element shrinks
            // the fleet instead of failing the whole read.
            try { out.add(NbtUtils.m_129233_(list.get(i))); } catch (Throwable t) { /* skip corrupt */ }
        }
        // The legacy fallback applies only when no list entry converted; for example, an empty
        // fleet list with KEY_BOUND = A yields [A], while a list [B] with KEY_BOUND = A yields
        // just [B].
        if (out.isEmpty()) {
            // 兼容旧版单车绑定（老存档）
            UUID legacy = getBoundVehicle(stack);
            if (legacy != null) out.add(legacy);
        }
        return out;
    }
    /** 追加一辆车到绑定列表 */
    public static void addFleet(ItemStack stack, UUID vehicleId) {
        // Duplicates are checked against the combined view, legacy fallback included, so adding
        // the legacy vehicle again does nothing.
        List<UUID> cur = getFleet(stack);
        if (cur.contains(vehicleId)) return;
        ListTag list = stack.m_41784_().m_128437_(KEY_FLEET, 11);
        // 只有旧版单车绑定时先把那辆车写进列表，免得被下面的 bound_vehicle 覆盖掉
        if (list.isEmpty()) for (UUID id : cur) list.add(NbtUtils.m_129226_(id));
        list.add(NbtUtils.m_129226_(vehicleId));
        // The list is written back after the append; for example, legacy A followed by adding B
        // leaves the fleet as [A, B] and KEY_BOUND = B.
        stack.m_41784_().m_128365_(KEY_FLEET, list);
        // 同时更新旧版 bound_vehicle（指向最近加入的）
        stack.m_41784_().m_128362_(KEY_BOUND, vehicleId);
    }
    /** 清空绑定列表（含旧版单车绑定，否则 getFleet 会回退到它） */
    public static void clearFleet(ItemStack stack) {
        // A stack that fails the guards has nothing to clear, so the method returns without
        // touching it.
        if (stack.m_41619_() || !stack.m_41782_()) return;
        stack.m_41783_().m_128473_(KEY_FLEET);
        stack.m_41783_().m_128473_(KEY_BOUND);
    }

    // ========== 启停状态 ==========

    public static boolean isEnabled(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return false;
        // The flag is stored as a byte, and any non-zero value counts as enabled.
        return stack.m_41783_().m_128445_(KEY_ENABLED) != 0;
    }

    public static void setEnabled(ItemStack stack, boolean enabled) {
        stack.m_41784_().m_128344_(KEY_ENABLED, (byte) (enabled ? 1 : 0));
    }

    // ========== 速度 ==========

    public static double getTargetSpeed(ItemStack stack) {
        // 80.0 is returned for an unusable stack, a key that fails the presence check, and a
        // stored value of zero or below; for example, a stored -5 reads as 80.0 and a stored 120
        // reads as 120.0.
        if (stack.m_41619_() || !stack.m_41782_()) return 80.0;
        if (stack.m_41783_().m_128441_(KEY_SPEED)) {
            double v = stack.m_41783_().m_128459_(KEY_SPEED);
            return v <= 0 ? 80.0 : v;
        }
        return 80.0;
    }

    public static void setTargetSpeed(ItemStack stack, double kmh) {
        // No clamping happens here, so a value of zero or below written here reads back as 80.0.
        stack.m_41784_().m_128347_(KEY_SPEED, kmh);
    }

    // ========== 当前航点索引 ==========

    public static int getCurrentIndex(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return 0;
        return stack.m_41783_().m_128451_(KEY_INDEX);
    }

    public static void setCurrentIndex(ItemStack stack, int idx) {
        stack.m_41784_().m_128405_(KEY_INDEX, idx);
    }

    // ========== 地图点序列 ==========

    public static int getWaypointCount(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return 0;
        // This counts the list elements without building points, which is enough for the status
        // line on the screen.
        return stack.m_41783_().m_128437_(KEY_WAYPOINTS, 10).size();
    }

    public static List<Point3D> getWaypoints(ItemStack stack) {
        List<Point3D> list = new ArrayList<>();
        if (stack.m_41619_() || !stack.m_41782_()) return list;
        CompoundTag tag = stack.m_41783_();
        ListTag lt = tag.m_128437_(KEY_WAYPOINTS, 10);
        for (int i = 0; i < lt.size(); i++) {
            CompoundTag c = lt.m_128728_(i);
            // Points are added in list order, so index i here matches the index used by
            // insertWaypoint and removeWaypoint.
            list.add(new Point3D(c.m_128459_(KEY_X), c.m_128459_(KEY_Y), c.m_128459_(KEY_Z)));
        }
        return list;
    }

    public static void addWaypoint(ItemStack stack, Point3D p) {
        ListTag lt = stack.m_41784_().m_128437_(KEY_WAYPOINTS, 10);
        CompoundTag c = new CompoundTag();
        c.m_128347_(KEY_X, p.x);
        c.m_128347_(KEY_Y, p.y);
        c.m_128347_(KEY_Z, p.z);
        lt.add(c);
        // The point goes at the end, and the list is stored back under KEY_WAYPOINTS.
        stack.m_41784_().m_128365_(KEY_WAYPOINTS, lt);
    }

    // 在 index 位置插入航点（超出末尾则追加到末尾）
    public static void insertWaypoint(ItemStack stack, int index, Point3D p) {
        ListTag lt = stack.m_41784_().m_128437_(KEY_WAYPOINTS, 10);
        // 防越界
        if (index > lt.size()) index = lt.size();
        CompoundTag c = new CompoundTag();
        c.m_128347_(KEY_X, p.x); c.m_128347_(KEY_Y, p.y); c.m_128347_(KEY_Z, p.z);
        lt.add(index, c);
        stack.m_41784_().m_128365_(KEY_WAYPOINTS, lt);
    }

    // 按索引删除航点，返回被删除的点(null=索引无效)
    public static Point3D removeWaypoint(ItemStack stack, int index) {
        ListTag lt = stack.m_41784_().m_128437_(KEY_WAYPOINTS, 10);
        if (index < 0 || index >= lt.size()) return null;
        // The point is read before removal so that its coordinates can be returned to the caller.
        CompoundTag c = lt.m_128728_(index);
        Point3D p = new Point3D(c.m_128459_(KEY_X), c.m_128459_(KEY_Y), c.m_128459_(KEY_Z));
        lt.remove(index);
        stack.m_41784_().m_128365_(KEY_WAYPOINTS, lt);
        return p;
    }

    public static void clearWaypoints(ItemStack stack) {
        // Clearing the route also resets the index to 0 and writes a disabled flag, while the
        // fleet and chase settings stay as they were.
        stack.m_41784_().m_128365_(KEY_WAYPOINTS, new ListTag());
        stack.m_41784_().m_128405_(KEY_INDEX, 0);
        stack.m_41784_().m_128344_(KEY_ENABLED, (byte) 0);
    }

    // ========== 追逐AI目标 ==========

    public static UUID getChaseTarget(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (!tag.m_128403_(KEY_CHASE_TARGET)) return null;
        return tag.m_128342_(KEY_CHASE_TARGET);
    }

    /**
     * Player and vehicle targets share KEY_CHASE_TARGET, and only the type string written next
     * tells them apart.
     */
    public static void setChaseTarget(ItemStack stack, UUID playerUuid) {
        stack.m_41784_().m_128362_(KEY_CHASE_TARGET, playerUuid);
        // 明确标记目标类型为 player
        stack.m_41784_().m_128359_(KEY_CHASE_TARGET_TYPE, "player");
    }

    // 按车辆 UUID 追踪
    public static void setChaseVehicle(ItemStack stack, UUID vehicleUuid) {
        stack.m_41784_().m_128362_(KEY_CHASE_TARGET, vehicleUuid);
        stack.m_41784_().m_128359_(KEY_CHASE_TARGET_TYPE, "vehicle");
    }

    // 读取目标类型
    public static String getChaseTargetType(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return "player";
        String t = stack.m_41783_().m_128461_(KEY_CHASE_TARGET_TYPE);
        // When the type reads back empty, player is assumed, which is the same type setChaseTarget
        // writes.
        return t.isEmpty() ? "player" : t;
    }

    public static void clearChase(ItemStack stack) {
        // KEY_CHASE_AGGR is not removed, so a later chase keeps the old level unless it is set
        // again.
        if (stack.m_41619_() || !stack.m_41782_()) return;
        stack.m_41783_().m_128473_(KEY_CHASE_TARGET);
        stack.m_41783_().m_128473_(KEY_CHASE_TARGET_TYPE);
    }

    public static boolean isChaseMode(ItemStack stack) {
        // Chase mode depends only on a target UUID being present, whatever its type.
        return getChaseTarget(stack) != null;
    }

    public static int getChaseAggression(ItemStack stack) {
        // The screen sends 0, 1 or 2 for its three chase rows, and an unusable stack reads as 0.
        if (stack.m_41619_() || !stack.m_41782_()) return 0;
        return stack.m_41783_().m_128451_(KEY_CHASE_AGGR);
    }

    public static void setChaseAggression(ItemStack stack, int level) {
        stack.m_41784_().m_128405_(KEY_CHASE_AGGR, level);
    }

    // 右键方块：打开GUI控制面板
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // The screen is scheduled only when f_46443_ is set; in every case the method returns
        // SUCCESS.
        if (level != null && level.f_46443_) {
            // Opening is deferred to AutoDriveScreenOpener, which keeps a copy of the stack and
            // opens the screen at the end of a client tick.
            AutoDriveScreenOpener.scheduleOpen(ctx.m_43722_());
        }
        return InteractionResult.SUCCESS;
    }

    // 右键空气：打开控制面板
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level,
                                                      Player player,
                                                      InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            AutoDriveScreenOpener.scheduleOpen(stack);
        }
        // The held stack is returned unchanged in the m_19090_ result, whichever side handles the
        // call.
        return InteractionResultHolder.m_19090_(stack);
    }

}
