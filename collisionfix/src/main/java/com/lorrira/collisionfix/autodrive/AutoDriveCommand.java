/*
 * Runs the /autodrive command that the control panel's buttons send to the server, acting on the
 * AutoDriveItem held in the executing player's main hand. register builds the command tree, and
 * brigadier checks the argument ranges before any handler runs. Each subcommand passes through
 * withRemote, which stops early when the held item is not a remote. Handlers change settings
 * stored on the remote through AutoDriveItem, then call PathWaypointStore to start, stop or update
 * the fleet's missions. Each reply goes through ok, which returns 1, or fail, which returns 0.
 */
package com.lorrira.collisionfix.autodrive;

import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import minecrafttransportsimulator.baseclasses.Point3D;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * /autodrive 命令：操作执行者主手中的遥控器。
 *
 * AutoDriveScreen 的每个按钮都以 "autodrive <子命令>" 发到服务端，由这里执行。
 */
public class AutoDriveCommand {

    // 子命令：拿到主手遥控器后执行
    private interface RemoteAction {
        /**
         * Gets the remote stack that withRemote has already checked, so handlers never test the
         * held item again.
         */
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) throws CommandSyntaxException;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier checks the bounds before the handler runs: kmh takes any integer, insert's
        // index must be at least 0, remove's index may be negative, and aggression must be 0 to 2.
        // A value out of range fails parsing, so "chase Driver 3" never reaches chasePlayer. The
        // player argument sits directly under chase, beside the literal nodes, so "chase Rival 2"
        // names a player.
        dispatcher.register(Commands.m_82127_("autodrive")
                .then(Commands.m_82127_("start").executes(ctx -> withRemote(ctx, AutoDriveCommand::start)))
                .then(Commands.m_82127_("stop").executes(ctx -> withRemote(ctx, AutoDriveCommand::stop)))
                .then(Commands.m_82127_("status").executes(ctx -> withRemote(ctx, AutoDriveCommand::status)))
                .then(Commands.m_82127_("speed").then(Commands.m_82129_("kmh", IntegerArgumentType.integer())
                        .executes(ctx -> withRemote(ctx, AutoDriveCommand::speed))))
                .then(Commands.m_82127_("add").executes(ctx -> withRemote(ctx, AutoDriveCommand::add)))
                .then(Commands.m_82127_("insert").then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                        .executes(ctx -> withRemote(ctx, AutoDriveCommand::insert))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("index", IntegerArgumentType.integer())
                        .executes(ctx -> withRemote(ctx, AutoDriveCommand::remove))))
                .then(Commands.m_82127_("list").executes(ctx -> withRemote(ctx, AutoDriveCommand::list)))
                .then(Commands.m_82127_("clear").executes(ctx -> withRemote(ctx, AutoDriveCommand::clear)))
                .then(Commands.m_82127_("unbind").executes(ctx -> withRemote(ctx, AutoDriveCommand::unbind)))
                .then(Commands.m_82127_("chase")
                        .then(Commands.m_82127_("off").executes(ctx -> withRemote(ctx, AutoDriveCommand::chaseOff)))
                        .then(Commands.m_82127_("vehicle").then(Commands.m_82129_("uuid", StringArgumentType.word())
                                .then(Commands.m_82129_("aggression", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> withRemote(ctx, AutoDriveCommand::chaseVehicle)))))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("aggression", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> withRemote(ctx, AutoDriveCommand::chasePlayer))))));
    }

    // 主手没有遥控器时失败
    private static int withRemote(CommandContext<CommandSourceStack> ctx, RemoteAction action) throws CommandSyntaxException {
        // The source must resolve to a server player; the stack taken from that player is the one
        // every subcommand reads and writes.
        ServerPlayer sp = ctx.getSource().m_81375_();
        ItemStack remote = sp.m_21205_();
        // An empty hand or any other item fails here with 0, before any setting or waypoint is
        // touched.
        if (!(remote.m_41720_() instanceof AutoDriveItem)) {
            return fail(ctx, "[AI-DRIVE] 请把自动驾驶遥控器拿在主手");
        }
        return action.run(ctx, sp, remote);
    }

    private static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
        // Success replies return 1 and failure replies return 0, so scripts and tests can tell the
        // outcome from the return value alone.
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_81352_(Component.m_237113_(msg));
        return 0;
    }

    private static String fmt(Point3D p) {
        // One decimal per axis, so a player at 0, 64, 0 is shown as (0.0, 64.0, 0.0).
        return String.format("(%.1f, %.1f, %.1f)", p.x, p.y, p.z);
    }

    // ========== 启停 ==========

    private static int start(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // Starting with an empty fleet fails and leaves the remote disabled, as the enabled flag
        // is written only after this check.
        if (!AutoDriveItem.isBound(remote)) {
            return fail(ctx, "[AI-DRIVE] 遥控器未绑定车辆，请先右键车辆绑定");
        }
        AutoDriveItem.setEnabled(remote, true);
        // n is the number of vehicles PathWaypointStore reports as started, and the reply shows
        // it.
        int n = PathWaypointStore.startMissions(remote);
        return ok(ctx, "§a[AI-DRIVE] 自动驾驶已启动，" + n + " 台车辆出发");
    }

    private static int stop(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // Stop does not require a bound fleet; with no vehicles it still disables the remote and
        // reports 0 stopped.
        AutoDriveItem.setEnabled(remote, false);
        int n = PathWaypointStore.stopMissions(remote);
        return ok(ctx, "§e[AI-DRIVE] 自动驾驶已停止，" + n + " 台车辆停下");
    }

    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        List<UUID> fleet = AutoDriveItem.getFleet(remote);
        int running = 0;
        // Counts only fleet vehicles whose mission is running, so a bound vehicle with no active
        // mission does not add to the count.
        for (UUID vid : fleet) {
            if (PathWaypointStore.isMissionRunning(vid)) running++;
        }
        UUID chase = AutoDriveItem.getChaseTarget(remote);
        // The chase line shows the target type, its UUID and the aggression only while a chase
        // target is set; otherwise it shows 无.
        String msg = "§6[AI-DRIVE] " + (AutoDriveItem.isEnabled(remote) ? "§a● 运行中" : "§7● 已停止")
                + "  §f速度: §e" + (int) AutoDriveItem.getTargetSpeed(remote) + " km/h"
                + "\n§f车队: §e" + fleet.size() + " 台§f，任务中 §e" + running + " 台"
                + "\n§f航点: §e" + AutoDriveItem.getWaypointCount(remote)
                + " §f当前索引: §e" + AutoDriveItem.getCurrentIndex(remote)
                + "\n§f追逐: " + (chase == null ? "§7无"
                        : "§c" + AutoDriveItem.getChaseTargetType(remote) + " " + chase
                        + " §f激进度: §e" + AutoDriveItem.getChaseAggression(remote));
        return ok(ctx, msg);
    }

    // ========== 速度 ==========

    private static int speed(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // The reply reads the speed back from the remote, not from the argument. A value the
        // remote does not keep is shown as the stored value: "speed -5" reports 80 km/h, because
        // getTargetSpeed falls back to 80.
        AutoDriveItem.setTargetSpeed(remote, IntegerArgumentType.getInteger(ctx, "kmh"));
        // Pushes the new speed to the fleet's missions, so vehicles already driving take it up
        // without a restart.
        PathWaypointStore.syncFleetSpeed(remote);
        return ok(ctx, "§a[AI-DRIVE] 目标速度: " + (int) AutoDriveItem.getTargetSpeed(remote) + " km/h");
    }

    // ========== 航点 ==========

    private static int add(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // The waypoint is the player's current position, y included, taken when the command runs.
        Point3D p = new Point3D(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        AutoDriveItem.addWaypoint(remote, p);
        int count = AutoDriveItem.getWaypointCount(remote);
        // The new point is last, so its index is count - 1: adding to an empty list gives count 1
        // and shows "#0".
        return ok(ctx, "§a[AI-DRIVE] 已添加航点 #" + (count - 1) + " " + fmt(p) + "，共 " + count + " 个");
    }

    private static int insert(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // 超出末尾时 insertWaypoint 追加到末尾
        int index = Math.min(IntegerArgumentType.getInteger(ctx, "index"), AutoDriveItem.getWaypointCount(remote));
        Point3D p = new Point3D(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        // After the clamp, index is at most the current count, so inserting at the count appends.
        // With 2 waypoints, "insert 99" inserts at 2.
        AutoDriveItem.insertWaypoint(remote, index, p);
        return ok(ctx, "§a[AI-DRIVE] 已插入航点 #" + index + " " + fmt(p) + "，共 " + AutoDriveItem.getWaypointCount(remote) + " 个");
    }

    private static int remove(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        int index = IntegerArgumentType.getInteger(ctx, "index");
        // A null result means the index was out of range, including any negative index; the list
        // is left unchanged.
        Point3D p = AutoDriveItem.removeWaypoint(remote, index);
        if (p == null) {
            // The reply gives the current count so the player can see the valid range, which is 0
            // to count - 1.
            return fail(ctx, "[AI-DRIVE] 航点索引无效: " + index + " (共 " + AutoDriveItem.getWaypointCount(remote) + " 个)");
        }
        return ok(ctx, "§e[AI-DRIVE] 已删除航点 #" + index + " " + fmt(p));
    }

    private static int list(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        List<Point3D> wps = AutoDriveItem.getWaypoints(remote);
        if (wps.isEmpty()) return ok(ctx, "§7[AI-DRIVE] 没有航点");
        int cur = AutoDriveItem.getCurrentIndex(remote);
        StringBuilder sb = new StringBuilder("§6[AI-DRIVE] 航点 (共 " + wps.size() + " 个):");
        for (int i = 0; i < wps.size(); i++) {
            // ▶ marks the stored current index. An index outside the list marks no line.
            sb.append(i == cur ? "\n§a▶ #" : "\n§f  #").append(i).append(" ").append(fmt(wps.get(i)));
        }
        return ok(ctx, sb.toString());
    }

    private static int clear(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // clearWaypoints 同时关闭遥控器，车队任务随之停止
        AutoDriveItem.clearWaypoints(remote);
        // n counts the vehicles stopped. The remote is already disabled by clearWaypoints at this
        // point.
        int n = PathWaypointStore.stopMissions(remote);
        return ok(ctx, "§e[AI-DRIVE] 航点已清除，自动驾驶关闭，" + n + " 台车辆停下");
    }

    private static int unbind(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // Missions are stopped while the fleet is still stored on the remote, and only then is the
        // fleet forgotten. Afterwards isBound reports false.
        int n = PathWaypointStore.stopMissions(remote);
        AutoDriveItem.clearFleet(remote);
        return ok(ctx, "§e[AI-DRIVE] 已解除全部车辆绑定，" + n + " 台车辆停下");
    }

    // ========== 追逐 ==========

    private static int chasePlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        String name = StringArgumentType.getString(ctx, "player");
        // Looks the player up by the typed name; a player who is not online gives null and the
        // command fails with nothing changed.
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11255_(name);
        if (target == null) return fail(ctx, "[AI-DRIVE] 找不到在线玩家: " + name);
        int aggression = IntegerArgumentType.getInteger(ctx, "aggression");
        // The target is stored as the player's UUID, and the chase target type reads "player"
        // afterwards.
        AutoDriveItem.setChaseTarget(remote, target.m_20148_());
        AutoDriveItem.setChaseAggression(remote, aggression);
        // Target and aggression are written first, so syncFleetChase pushes both new values to the
        // running missions together.
        PathWaypointStore.syncFleetChase(remote);
        return ok(ctx, "§b[AI-DRIVE] 追逐目标：玩家 " + target.m_7755_().getString() + " 激进度 " + aggression);
    }

    private static int chaseVehicle(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        String raw = StringArgumentType.getString(ctx, "uuid");
        UUID vehicleId;
        try {
            // A string that is not a valid UUID makes fromString throw, and that is turned into a
            // failure reply. A valid UUID is accepted without checking that such a vehicle exists.
            vehicleId = UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return fail(ctx, "[AI-DRIVE] 无效的车辆 UUID: " + raw);
        }
        int aggression = IntegerArgumentType.getInteger(ctx, "aggression");
        AutoDriveItem.setChaseVehicle(remote, vehicleId);
        AutoDriveItem.setChaseAggression(remote, aggression);
        PathWaypointStore.syncFleetChase(remote);
        return ok(ctx, "§b[AI-DRIVE] 追逐目标：车辆 " + vehicleId + " 激进度 " + aggression);
    }

    private static int chaseOff(CommandContext<CommandSourceStack> ctx, ServerPlayer sp, ItemStack remote) {
        // Only the chase settings are cleared; the fleet's missions keep running and follow their
        // waypoints again.
        AutoDriveItem.clearChase(remote);
        PathWaypointStore.syncFleetChase(remote);
        return ok(ctx, "§7[AI-DRIVE] 已停止追逐");
    }
}
