/*
 * Drives mission vehicles each server tick, either around a looped waypoint path or toward a chase
 * target, and keeps all state in static maps keyed by vehicle UUID. tickAllVehicles is the entry
 * point: it rescans every level by reflection to refill ACTIVE_VEHICLES and VEHICLE_LEVELS, keeps
 * a 5x5 chunk area requested around each mission vehicle, runs tickVehicleAI for each mission, and
 * then releases chunks no vehicle still needs. tickVehicleAI refuels and starts engines, picks an
 * aim point (computePursuitAim or a predicted chase point), and adds lateral offsets from
 * overtaking, defending, avoidance and random mistakes. It then turns the aim into a steering
 * angle and a smoothed target speed, derives throttle and brake, lets applyWallAvoidance and
 * handleShifting adjust them, and writes the result through writeVehicleVars. Missions are
 * created, stopped and re-synced from a remote ItemStack through AutoDriveItem.
 */
package com.lorrira.collisionfix.autodrive;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.EntityFluidTank;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.jsondefs.JSONPart;
import minecrafttransportsimulator.systems.ConfigSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 自动驾驶状态管理器：死锁检测 + 自愈 + 强制动力链
 */
public class PathWaypointStore {

    // ═══════════════════════════════════════════════════
    //  运行时 AI 状态 （单车绑定）
    // ═══════════════════════════════════════════════════

    public static class RuntimeState {
        /**
         * Steering angle in degrees kept across ticks; tickVehicleAI moves it toward the desired
         * angle in bounded steps, and writeVehicleVars writes its negation to both rudder
         * variables.
         */
        public double steerOutputDeg = 0.0;
        /**
         * Throttle in the range 0..1 as last computed; the stuck check also reads it and treats a
         * value above 0.3 as the vehicle trying to move.
         */
        public double throttleOutput = 0.0;
        /**
         * Brake request; writeVehicleVars turns true into a full brake value of 1.0 and also sets
         * the brake variable active.
         */
        public boolean brakeOutput = false;
        /**
         * Shared throttle for several log sites: the snapshot at the end of tickVehicleAI resets
         * it to 20, the early exits set 200 and a failed variable write sets 40, so the other logs
         * only print while it is at zero.
         */
        public int logCooldown = 0;           // 日志节流
        /**
         * Starts at zero, so the first tick adopts the raw target outright; after that it falls
         * toward lower targets by half the gap per tick and rises toward higher ones by 15% of the
         * gap.
         */
        public double smoothTargetSpeed = 0.0; // 平滑后的目标车速（km/h）
        // 追击预测
        public boolean hasLastChasePos = false;
        /**
         * Target position from the previous chase tick, used to derive an instantaneous velocity;
         * the values only count once hasLastChasePos is true.
         */
        public double lastChaseX = 0.0, lastChaseZ = 0.0;
        /**
         * Units per second: the per-tick displacement times 20, blended as 0.9 old plus 0.1 new.
         * Example: a target moving 0.5 per tick gives an instantaneous 10, so a zero estimate
         * rises to 1.0 after one tick.
         */
        public double chaseVelX = 0.0, chaseVelZ = 0.0;  // 指数平滑速度
        // 变速箱冷却
        public int shiftCooldown = 0;         // 换挡后的冷却 tick
        /**
         * Set by computePursuitAim when the bend at the end of the current segment is sharper than
         * 60 degrees and the vehicle is inside the trigger distance; it cancels overtaking, blocks
         * new mistakes, caps speed and allows instant downshifts.
         */
        public boolean cornerBrake = false;   // 当前是否在弯道减速中（跨越 tick 保持）
        /**
         * Also true when any sharp bend lies within the trigger distance further along the path;
         * while set, it blocks the full-throttle pulse after a corner.
         */
        public boolean cornerAhead = false;   // 前方一定距离内是否有弯道
        // OBD 诊断：上次 tick 追踪的航点索引
        public int logIdx = -1;
        // 到追击目标的距离（chase 模式用）
        public double chaseDist = 999.0;
        // 碰撞脱困
        public int reverseTimer = 0;
        /**
         * Chase with aggression 0 and a route, target closer than 8: the speed target is scaled by
         * distance over 8.
         */
        public boolean chaseFollowSlow = false;
        // 抽头超车（Slipstream + Pull-out）
        public int slipstreamTimer = 0;     // 尾随计时（tick）
        /**
         * Ticks left in the current pull-out; while above zero the lateral pull-out offset stays
         * in the aim point and slipBoost stays raised.
         */
        public int pulloutTimer = 0;        // 抽头转向剩余 tick
        /**
         * Sideways offset added to the aim point during a pull-out: 3 units in chase mode, 5 along
         * the segment normal in cruise mode.
         */
        public double pulloutSideX = 0.0, pulloutSideZ = 0.0;  // 抽头偏移方向
        /**
         * Multiplier on the speed target: 1.12 or 1.15 while drafting, 1.25, 1.35 or 1.45 during a
         * pull-out, 1.0 otherwise.
         */
        public double slipBoost = 1.0;      // 尾流/抽头时的提速倍率
        /**
         * Multiplier on the speed target from the nearest car ahead in cruise mode: 0.45 to 1.0
         * when close, up to about 1.14 when 12 to 30 ahead, and 1.25 when nobody is within 30 in
         * either direction.
         */
        public double aheadSlowFactor = 1.0;  // 前车接近速度因子（1.0=无影响）
        // 防守走线（后方有车时横向偏移）
        public double defendSideX = 0.0, defendSideZ = 0.0;
        /**
         * Counts 40 ticks from the last trigger before the defend offset is cleared, so the line
         * is held briefly after the follower drops back.
         */
        public int defendTimer = 0;
        // 避障微调（近距车辆时单边偏移）
        public double avoidLatX = 0.0, avoidLatZ = 0.0;
        /**
         * Keeps the avoidance offset for 15 ticks after the last close car was seen, so the offset
         * does not flicker on and off each tick.
         */
        public int avoidLatTimer = 0;
        // 出队并线保护：限制方向盘角度（-1 = 不限制）
        public double mergeSteerCap = -1.0;
        // 死锁检测
        public int slowStreak = 0;
        // 弯道出口恢复 throttle 脉冲
        public int cornerExitTimer = 0;
        // 前方墙壁检测
        public boolean wallAhead = false;
        /**
         * Distance to the nearest blocked sample point from applyWallAvoidance, 999 when none; the
         * stuck recovery treats any value under 9 as a wall in front.
         */
        public double wallDist = 999.0;
        // 拟人化失误
        public int mistakeTimer = 0;         // 当前失误剩余 tick
        /**
         * Lateral offset of the current mistake, along the segment normal with a random sign;
         * added to the aim point until mistakeTimer reaches zero.
         */
        public double mistakeLatX = 0.0, mistakeLatZ = 0.0;  // 失误横向偏移
        /**
         * Divides the brake threshold: at 0.68 the threshold becomes about -7.35 km/h, so the car
         * brakes later; the same division raises the corner fallback brake speed.
         */
        public double mistakeBrakeFactor = 1.0;  // 失误期间刹车阈值系数
        /**
         * Scales every throttle value the controller computes, including the full-throttle corner
         * exit, so 0.65 limits throttle to 65%.
         */
        public double mistakeThrottleFactor = 1.0;  // 失误期间油门系数
        /**
         * Ticks before the next mistake roll; it is set to 80..129 whenever a roll happens,
         * whether or not a mistake results.
         */
        public int mistakeCooldown = 0;      // 失误冷却：避免连环失误
        // 越野降速因子（1.0=无影响）
        public double offTrackFactor = 1.0;
        // 复仇：被超车后 5 秒内加速反超
        public UUID lastAheadUUID = null;  // 上 tick 的前车
        /**
         * Forward distance of lastAheadUUID on the previous tick, 999 when there was none; revenge
         * requires it under 15.
         */
        public double lastAheadFwd = 999.0;          // 上 tick 前车距离
        /**
         * Set to 100 ticks once the car that was ahead last tick is found less than 6 behind;
         * while it runs, slipstream builds twice as fast, the pull-out boost rises to 1.45 and the
         * speed target gains 6%.
         */
        public int revengeTimer = 0;                 // 复仇模式剩余 tick
        /**
         * The car that overtook; revenge ends early when this car is again the nearest one ahead.
         */
        public UUID revengeTarget = null;  // 复仇目标 UUID
        // 卡死诊断：连续低速计时
        public int stuckTimer = 0;
        // 掉队追赶持续计时器
        public int catchupTimer = 0;
    }

    /**
     * 路径追踪：把车辆位置投影到当前 waypoint 段，沿路径前进 lookahead 米得到瞄准点，
     * 让车辆跟路径弯道而不抄近路；同时推进 waypoint 索引并标记弯道刹车状态。
     */
    private static Point3D computePursuitAim(List<Point3D> waypoints, Point3D pos,
                                             Mission mission, double speedKmh,
                                             RuntimeState runtime) {
        // Callers pass at least two waypoints; indices wrap, so the list is treated as a closed
        // loop in which waypoint 0 follows the last one.
        int n = waypoints.size();
        int currentIndex = mission.currentIndex;

        // 索引越界重置：路径变化时安全回退
        if (currentIndex >= n) currentIndex = 0;

        // When the index is 0 the previous waypoint wraps to the last one, so the first segment
        // runs from the final waypoint back to the start.
        Point3D prevWp = waypoints.get((currentIndex - 1 + n) % n);
        Point3D curWp = waypoints.get(currentIndex);

        // 投影车辆位置到段 [prev, cur] 的参数 t
        // t<=1 表示在段内，t>1 表示超过 cur（需推进到下一段）
        double segDx = curWp.x - prevWp.x;
        double segDz = curWp.z - prevWp.z;
        double segLen2 = segDx * segDx + segDz * segDz;
        // t is the vehicle's projection onto the segment as a fraction of its length: 0 at prevWp,
        // 1 at curWp. Segments with squared length up to 1 count as already passed (t = 1).
        // Example: prev (0,0), cur (10,0), vehicle at (4,3) gives t = 40/100 = 0.4.
        double t = (segLen2 > 1.0)
            ? ((pos.x - prevWp.x) * segDx + (pos.z - prevWp.z) * segDz) / segLen2
            : 1.0;

        // 如果已进入命中圈，或超过 cur，推进到下一对 waypoint
        double curDist = Math.sqrt((curWp.x - pos.x) * (curWp.x - pos.x)
                                + (curWp.z - pos.z) * (curWp.z - pos.z));
        // Limits the advance loop to n steps, so a vehicle sitting among clustered or very short
        // segments cannot loop forever.
        int safe = 0;
        // Advances while the vehicle is more than 2% past the segment end or within 2.5 of the
        // current waypoint; mission.currentIndex is written on every step, so the progress
        // persists into later ticks and the caller's logIdx.
        while ((t > 1.02 || curDist < 2.5) && safe < n) {
            currentIndex = (currentIndex + 1) % n;
            mission.currentIndex = currentIndex;
            prevWp = curWp;
            curWp = waypoints.get(currentIndex);
            segDx = curWp.x - prevWp.x;
            segDz = curWp.z - prevWp.z;
            segLen2 = segDx * segDx + segDz * segDz;
            t = segLen2 > 1.0
                ? ((pos.x - prevWp.x) * segDx + (pos.z - prevWp.z) * segDz) / segLen2
                : 1.0;
            curDist = Math.sqrt((curWp.x - pos.x) * (curWp.x - pos.x)
                              + (curWp.z - pos.z) * (curWp.z - pos.z));
            safe++;
        }

        // 弯道刹车提前量：当前段末端转角 cos<0.5（转角>60°）时减速
        // 触发距离：≤80km/h 为 50m，高于 80km/h 为 100m + 超出的速度值
        Point3D nextWp = waypoints.get((currentIndex + 1) % n);
        // Next segment, from the current waypoint to the one after it, used to measure the bend at
        // curWp.
        double s2x = nextWp.x - curWp.x, s2z = nextWp.z - curWp.z;
        double sl1 = Math.sqrt(segLen2);
        double sl2 = Math.sqrt(s2x * s2x + s2z * s2z);
        double turnCos = 1.0;
        if (sl1 > 0.5 && sl2 > 0.5) {
            // turnCos is the cosine between the current and next segment directions and stays 1
            // (straight) when either is shorter than 0.5. Example: a right-angle bend gives 0,
            // below the 0.5 threshold; a 45-degree bend gives about 0.71 and does not count.
            turnCos = (segDx * s2x + segDz * s2z) / (sl1 * sl2);
        }
        // Example: at 60 km/h the trigger is 50; at 120 km/h it is 100 + 40 = 140, so faster cars
        // start slowing further out.
        double cornerTrigger = speedKmh <= 80 ? 50 : 100 + (speedKmh - 80) * 1.0;
        // Distance is to the bend waypoint itself, not along the path, so it only equals path
        // distance when the vehicle is on the segment.
        runtime.cornerBrake = (turnCos < 0.5 && curDist < cornerTrigger);
        // 前方 cornerTrigger 距离内任一弯道（cos<0.5）都标记为 cornerAhead
        boolean cornerAheadFlag = runtime.cornerBrake;
        if (!cornerAheadFlag) {
            // Remaining length of the current segment beyond the projection; t is clamped to 0..1,
            // so a vehicle behind prevWp counts the whole segment and one past curWp counts none.
            double remainInSeg = sl1 * (1.0 - Math.min(1.0, Math.max(0, t)));
            if (remainInSeg < 0) remainInSeg = 0;
            double accum = remainInSeg;
            double pdx = segDx, pdz = segDz, ppl = sl1;
            int si = currentIndex; Point3D from = curWp;
            // Walks forward segment by segment, comparing each with the one before it, until the
            // accumulated distance reaches the trigger or n segments have been checked; the first
            // bend with cosine below 0.5 ends the search.
            for (int sg = 0; sg < n && accum < cornerTrigger; sg++) {
                int to = (si + 1) % n;
                Point3D toP = waypoints.get(to);
                double sdx = toP.x - from.x, sdz = toP.z - from.z;
                double sdl = Math.sqrt(sdx * sdx + sdz * sdz);
                if (ppl > 0.5 && sdl > 0.5) {
                    double cm = (pdx * sdx + pdz * sdz) / (ppl * sdl);
                    if (cm < 0.5) { cornerAheadFlag = true; break; }
                }
                accum += sdl;
                pdx = sdx; pdz = sdz; ppl = sdl; from = toP; si = to;
            }
        }
        runtime.cornerAhead = cornerAheadFlag;

        // 从车辆当前投影点沿路径前进 lookahead 米（与车速成比例，下限 8m）
        double lookaheadDist = Math.max(8.0, speedKmh * 0.22);
        // The projection is clamped to the segment so the aim never starts behind prevWp or beyond
        // curWp.
        double projProg = Math.max(0, Math.min(t, 1.0));
        double curProjX = prevWp.x + segDx * projProg;
        double curProjZ = prevWp.z + segDz * projProg;
        double distLeft = lookaheadDist;
        Point3D aimPoint = null;
        if (sl1 > 0.01) {
            double leftInSeg = sl1 * (1.0 - projProg);
            // If the lookahead fits in the rest of the current segment, the aim point lies on it;
            // otherwise the unused remainder carries over to the following segments.
            if (leftInSeg >= distLeft) {
                aimPoint = new Point3D(
                    curProjX + (segDx / sl1) * distLeft,
                    curWp.y,
                    curProjZ + (segDz / sl1) * distLeft
                );
                distLeft = 0;
            } else {
                distLeft -= leftInSeg;
            }
        }
        // 沿后续 waypoint 段继续
        Point3D segStartWp = curWp;
        // Follows later segments and is bounded to n+1 steps, so a loop shorter than the lookahead
        // still ends. A segment holds the aim only if it is longer than 0.01, so zero-length
        // segments are passed over.
        for (int k = 0; distLeft > 0.01 && k <= n; k++) {
            int toIdx = (currentIndex + k + 1) % n;
            Point3D segEndWp = waypoints.get(toIdx);
            double dx = segEndWp.x - segStartWp.x;
            double dz = segEndWp.z - segStartWp.z;
            double dlen = Math.sqrt(dx * dx + dz * dz);
            if (dlen >= distLeft && dlen > 0.01) {
                aimPoint = new Point3D(
                    segStartWp.x + (dx / dlen) * distLeft,
                    segEndWp.y,
                    segStartWp.z + (dz / dlen) * distLeft
                );
                distLeft = 0;
                break;
            }
            distLeft -= dlen;
            segStartWp = segEndWp;
        }
        // Falls back to the current waypoint when no segment could hold the remaining distance,
        // for example when the later segments are all degenerate.
        if (aimPoint == null) aimPoint = curWp;

        // Stores the advanced index for the caller, which reads logIdx to find the current segment
        // for lane offsets and distances.
        runtime.logIdx = currentIndex;
        return aimPoint;
    }

    /**
     * Weak references, so a vehicle dropped from the world can be collected; getVehicle then
     * returns null and the tick loop brings the next rescan forward.
     */
    private static final Map<UUID, Reference<EntityVehicleF_Physics>> ACTIVE_VEHICLES = new ConcurrentHashMap<>();
    /**
     * Per-vehicle AI state, created on first use by getOrCreateRuntime; clearRuntime only zeroes
     * the outputs and keeps the entry.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new ConcurrentHashMap<>();
    // 车辆 AI 强加载区块管理：加载“当前车所在 chunk + 四周 2 格”（5x5=25 chunk）
    // 持有 chunk-key 集合，防止多车同区重复 forceLoad。
    private static final Set<String> FORCED_CHUNKS = new HashSet<>();
    /**
     * Last overworld level seen by tickAllVehicles; releaseAllForcedChunks uses it, and when it is
     * null that method only clears the bookkeeping.
     */
    private static ServerLevel FORCED_DIM = null;
    // per-vehicle 跟踪（精准 release 自己 + 不误伤别车）
    private static final Map<UUID, Set<String>> VEHICLE_FORCED_CHUNKS = new ConcurrentHashMap<>();
    // 扫描时记下每辆车所在维度（未扫到的按传入的维度，即主世界）
    private static final Map<UUID, ServerLevel> VEHICLE_LEVELS = new ConcurrentHashMap<>();

    /** 为单车强加载区块，并记到 per-vehicle 集合 */
    private static void updateChunkLoading(ServerLevel level, EntityVehicleF_Physics vehicle, Set<String> neededThisTick) {
        // Uses the level where the last scan found this vehicle, and falls back to the caller's
        // level when the scan has not recorded one.
        level = VEHICLE_LEVELS.getOrDefault(vehicle.uniqueUUID, level);
        // Shifting right by 4 divides by 16 rounding toward negative infinity, so block coordinate
        // -1 lands in chunk -1, not 0.
        int ccx = Mth.m_14107_(vehicle.position.x) >> 4;
        int ccz = Mth.m_14107_(vehicle.position.z) >> 4;
        // dimKey is an integer hash derived from the level, giving keys of the form dimKey;cx,cz
        // that releaseVehicleChunks parses back.
        long dimKey = level.m_46472_().m_135782_().hashCode();
        UUID vid = vehicle.uniqueUUID;
        Set<String> vehicleChunks = VEHICLE_FORCED_CHUNKS.computeIfAbsent(vid, k -> new HashSet<>());
        // Covers the chunk under the vehicle and two in each direction, 25 keys in all; each key
        // is added to neededThisTick and to this vehicle's set even when it is already forced.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int cx = ccx + dx, cz = ccz + dz;
                String key = dimKey + ";" + cx + "," + cz;
                neededThisTick.add(key);
                vehicleChunks.add(key);
                // The level call with true only runs for keys not yet in FORCED_CHUNKS, so two
                // vehicles in the same area request each chunk once.
                if (!FORCED_CHUNKS.contains(key)) {
                    level.m_8602_(cx, cz, true);
                    FORCED_CHUNKS.add(key);
                }
            }
        }
    }

    /** 释放本车不再需要、且其他车也不需要的 chunk */
    private static void releaseVehicleChunks(ServerLevel level, UUID vid, Set<String> stillNeeded) {
        // Same level choice as updateChunkLoading, so a key is released against the level it was
        // requested on when the scan recorded one.
        level = VEHICLE_LEVELS.getOrDefault(vid, level);
        Set<String> vehicleChunks = VEHICLE_FORCED_CHUNKS.get(vid);
        if (vehicleChunks == null) return;
        // Collects first and removes afterwards, because removing from vehicleChunks while
        // iterating over it would throw.
        List<String> toRemove = new ArrayList<>();
        for (String key : vehicleChunks) {
            if (stillNeeded.contains(key)) continue;
            toRemove.add(key);
        }
        // The key leaves this vehicle's set before the other sets are searched, so the search
        // below only finds other vehicles still holding it.
        for (String k : toRemove) {
            vehicleChunks.remove(k);
            // 检查是否有别车还在用这个 chunk，无人用才真释放
            boolean stillUsed = false;
            for (Set<String> other : VEHICLE_FORCED_CHUNKS.values()) {
                if (other.contains(k)) { stillUsed = true; break; }
            }
            if (!stillUsed) {
                FORCED_CHUNKS.remove(k);
                // 解析 key（格式 "维度;cx,cz"）提取 cx, cz
                String[] s = k.split(";");
                if (s.length != 2) continue;
                String[] coords = s[1].split(",");
                if (coords.length != 2) continue;
                // Parse or level failures are ignored; the key has already been removed from
                // FORCED_CHUNKS at this point.
                try {
                    int cx = Integer.parseInt(coords[0]);
                    int cz = Integer.parseInt(coords[1]);
                    level.m_8602_(cx, cz, false);
                } catch (Throwable ignored) {}
            }
        }
        // Drops empty sets so later passes skip this vehicle, and absence from the map means the
        // vehicle holds nothing.
        if (vehicleChunks.isEmpty()) VEHICLE_FORCED_CHUNKS.remove(vid);
    }
    /** 释放所有 AI 强加载区块 */
    public static void releaseAllForcedChunks() {
        // Uses the cached level; each vehicle's recorded level from VEHICLE_LEVELS still takes
        // precedence inside releaseVehicleChunks.
        ServerLevel level = FORCED_DIM;
        if (level != null) {
            // Passing an empty set releases every key; the key set is copied because
            // releaseVehicleChunks may remove entries during the loop.
            for (UUID vid : new ArrayList<>(VEHICLE_FORCED_CHUNKS.keySet())) {
                releaseVehicleChunks(level, vid, new HashSet<>());
            }
        }
        // Clears both structures in every case, so with no cached level the bookkeeping resets
        // without any level calls.
        FORCED_CHUNKS.clear();
        VEHICLE_FORCED_CHUNKS.clear();
    }
    /**
     * Ticks until the next level scan; it starts at zero, so the first tick scans.
     */
    private static int scanCooldown = 0;

    /** 注册一辆活跃的自动驾驶车辆 */
    public static void registerActiveVehicle(EntityVehicleF_Physics vehicle) {
        if (vehicle == null || vehicle.uniqueUUID == null) return;
        // A later registration for the same UUID replaces the earlier reference.
        ACTIVE_VEHICLES.put(vehicle.uniqueUUID, new WeakReference<>(vehicle));
    }

    /** 通过 UUID 查找活跃车辆实体 */
    public static EntityVehicleF_Physics getVehicle(UUID vehicleId) {
        if (vehicleId == null) return null;
        Reference<EntityVehicleF_Physics> ref = ACTIVE_VEHICLES.get(vehicleId);
        // Returns null for an unknown UUID and for a vehicle whose reference has been cleared.
        return ref != null ? ref.get() : null;
    }

    public static RuntimeState getRuntime(UUID vehicleId) { return RUNTIME.get(vehicleId); }
    public static RuntimeState getOrCreateRuntime(UUID vehicleId) {
        // Created lazily, so the first tick of a mission starts from the default field values.
        return RUNTIME.computeIfAbsent(vehicleId, k -> new RuntimeState());
    }
    public static void clearRuntime(UUID vehicleId) {
        // Zeroes only the steering, throttle and brake outputs; timers, the smoothed speed and the
        // chase history stay, and nothing is written to the vehicle here.
        RuntimeState rt = RUNTIME.get(vehicleId);
        if (rt != null) {
            rt.steerOutputDeg = 0.0;
            rt.throttleOutput = 0.0;
            rt.brakeOutput = false;
        }
    }

    // ═══════════════════════════════════════════════════
    //  每 tick 主循环
    // ═══════════════════════════════════════════════════

    public static void tickAllVehicles() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns quietly when no server is running, so nothing ticks on a client-only or
        // shutting-down game.
        if (server == null) return;
        // 心跳：每 200 tick（10 秒）输出一次
        aliveCounter++;
        // aliveCounter counts ticks; at 200 (ten seconds at 20 ticks per second) it resets and
        // prints the mission and forced-chunk counts.
        if (aliveCounter >= 200) {
            aliveCounter = 0;
            System.out.println("[AI-DRIVE-HB] alive missions=" + VEHICLE_MISSIONS.size()
                + " forced_chunks=" + FORCED_CHUNKS.size());
        }

        // 每5秒扫描一次维度实体
        if (scanCooldown <= 0) {
            // Rescans every 100 ticks; scanCooldown counts down in the else branch and can be cut
            // short by a missing vehicle below.
            scanCooldown = 100;
            scanAllVehicles(server);  // 补充注册 ACTIVE_VEHICLES
        } else {
            scanCooldown--;
        }

        // 跟踪本 tick 仍需要的区块，之后 per-vehicle 精准 release
        ServerLevel forceLevel = server.m_129783_();
        // Union of the chunk keys wanted by every vehicle this tick; after the loop, each vehicle
        // keeps only those of its keys found in this set.
        Set<String> needed = new HashSet<>();

        for (Map.Entry<UUID, Mission> entry : VEHICLE_MISSIONS.entrySet()) {
            UUID vid = entry.getKey();
            Mission mission = entry.getValue();
            EntityVehicleF_Physics vehicle = getVehicle(vid);
            // A missing vehicle (unloaded or not yet scanned) lowers the cooldown to at most 40
            // ticks so the next scan comes sooner; its chunks are neither refreshed nor marked as
            // needed this tick.
            if (vehicle == null) {
                // 车辆可能被卸载了，加速扫描
                if (scanCooldown > 40) scanCooldown = 40;
                continue;
            }

            // 为这辆车强加载自己位置周围 5x5 区块
            if (vehicle.position != null && forceLevel != null) {
                // Runs before the AI step, so the area around the vehicle is requested before it
                // moves.
                updateChunkLoading(forceLevel, vehicle, needed);
            }

            RuntimeState runtime = getOrCreateRuntime(vid);
            try {
                // Errors are caught per vehicle, so one failing vehicle does not stop the rest of
                // the fleet.
                tickVehicleAI(vehicle, mission, runtime, server);
            } catch (Throwable t) {
                System.err.println("[AI-DRIVE] tickVehicleAI failed for " + vid + ": " + t.getMessage());
            }
        }

        // per-vehicle release 本 tick 不再需要的 chunk
        if (forceLevel != null) {
            // Caches the overworld for releaseAllForcedChunks and for the fallback branch below.
            FORCED_DIM = forceLevel;
            // Vehicles whose missions ended lose all their chunks; the others keep only keys in
            // the shared needed set, which includes keys requested by any other vehicle.
            for (UUID vid : new ArrayList<>(VEHICLE_FORCED_CHUNKS.keySet())) {
                // 车已不在 mission 里 → 全部 release
                if (!VEHICLE_MISSIONS.containsKey(vid)) {
                    releaseVehicleChunks(forceLevel, vid, new HashSet<>());
                    continue;
                }
                releaseVehicleChunks(forceLevel, vid, needed);
            }
        } else if (!FORCED_CHUNKS.isEmpty() && FORCED_DIM != null) {
            // 主世界不可用 → 用缓存的维度全部释放
            for (UUID vid : new ArrayList<>(VEHICLE_FORCED_CHUNKS.keySet())) {
                // When the overworld is unavailable, every held chunk is released against the
                // cached level.
                releaseVehicleChunks(FORCED_DIM, vid, new HashSet<>());
            }
        }
    }

    private static int aliveCounter = 0;
    private static void scanAllVehicles(MinecraftServer server) {
        // 通过反射枚举每个维度的所有实体，解析出 MTS 车辆并注册
        for (ServerLevel level : server.m_129785_()) {
            try {
                // The method is looked up by its SRG name (getAllEntities) through reflection. If
                // anything fails for a level, that level is skipped without a message.
                Object allEntities = ServerLevel.class.getMethod("m_8583_").invoke(level);
                // Only an Iterable result is walked, and each element must be a Minecraft Entity
                // before the reflective lookup is tried.
                if (allEntities instanceof Iterable<?> entities) {
                    for (Object mcEntityObj : entities) {
                        if (!(mcEntityObj instanceof Entity mcEntity)) continue;
                        EntityVehicleF_Physics v = resolveVehicleFromMC(mcEntity);
                        // Records both the reference and the level the vehicle was found in; chunk
                        // handling and wall checks later use that level instead of the overworld.
                        if (v != null && v.uniqueUUID != null) {
                            ACTIVE_VEHICLES.put(v.uniqueUUID, new WeakReference<>(v));
                            VEHICLE_LEVELS.put(v.uniqueUUID, level);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 通用 MC entity -> MTS EntityVehicleF_Physics 解析。
     * 反射遍历 MC entity class 的 superclass chain，先找名为 "entity" 的字段，
     * 否则找第一个值为 EntityVehicleF_Physics 的字段。
     */
    private static EntityVehicleF_Physics resolveVehicleFromMC(Entity mcEntity) {
        if (mcEntity == null) return null;
        try {
            Class<?> c = mcEntity.getClass();
            Field entityField = null;
            Class<?> cc = c;
            // Walks up the class hierarchy until a declared field named entity is found; the match
            // closest to the runtime class wins.
            while (cc != null && cc != Object.class) {
                try { entityField = cc.getDeclaredField("entity"); break; } catch (NoSuchFieldException ignored) {}
                cc = cc.getSuperclass();
            }
            if (entityField != null) {
                // If that field holds something other than a vehicle, or null, the broad search
                // below runs.
                entityField.setAccessible(true);
                Object obj = entityField.get(mcEntity);
                if (obj instanceof EntityVehicleF_Physics v) return v;
            }
            // 备用：找第一个值为 EntityVehicleF_Physics 的字段
            for (Class<?> ccc = c; ccc != null && ccc != Object.class; ccc = ccc.getSuperclass()) {
                // Checks every declared field of each class in turn, the entity field included;
                // errors on a single field are ignored so one inaccessible field does not stop the
                // search.
                for (Field f : ccc.getDeclaredFields()) {
                    try { f.setAccessible(true); Object v = f.get(mcEntity); if (v instanceof EntityVehicleF_Physics vehicle) return vehicle; } catch (Throwable ignored) {}
                }
            }
            // No field held a vehicle: the entity is not a vehicle wrapper.
            return null;
        } catch (Throwable t) {
            // Any reflection failure outside the per-field checks also counts as no vehicle.
            return null;
        }
    }

    // ═══════════════════════════════════════════════════
    //  任务管理 — 遥控器交互时调用
    // ═══════════════════════════════════════════════════

    public static class Mission {
        /**
         * Copied from the remote at start; computePursuitAim treats it as a closed loop.
         */
        public final List<Point3D> waypoints = new ArrayList<>();
        /**
         * In km/h; the base for the cornering target, the corner speed cap, the corner fallback
         * brake and the reverse trigger.
         */
        public double targetSpeed = 80.0;
        /**
         * When non-null the vehicle runs in chase mode, whatever the waypoints hold.
         */
        public UUID chaseTargetId;
        public String chaseType = "player";  // "player" 或 "vehicle"，决定 chaseTargetId 指玩家还是载具
        /**
         * Read as 0, 1 or 2 by tickVehicleAI; it sets follow distance, aim offset, approach
         * slowing and the reverse trigger.
         */
        public int chaseAggression = 0;
        /**
         * Advanced in place by computePursuitAim; the starting value comes from the remote.
         */
        public int currentIndex = 0;
        /**
         * Offset along the normal (-dz, dx) of the current segment; startMissions sets it to 0 and
         * nothing here changes it.
         */
        public double laneOffset = 0.0;
        /**
         * Cleared once the vehicle has driven 80 from it; while it is set and within that range,
         * it limits steering through mergeSteerCap.
         */
        public Point3D startPos = null;  // 出发位置（merge cap 激活条件）

    }

    /**
     * A key here is what makes a vehicle driven; the map also serves as the peer list for the
     * ahead/behind and avoidance scans.
     */
    private static final Map<UUID, Mission> VEHICLE_MISSIONS = new ConcurrentHashMap<>();

    public static int startMissions(ItemStack remote) {
        // Returns the number of fleet entries given a mission, including vehicles not currently
        // loaded.
        int n = 0;
        List<Point3D> wps = AutoDriveItem.getWaypoints(remote);
        for (UUID vid : AutoDriveItem.getFleet(remote)) {
            Mission m = new Mission();
            // Each mission gets its own list, and an existing mission for the same vehicle is
            // replaced below.
            m.waypoints.addAll(wps);
            m.targetSpeed = AutoDriveItem.getTargetSpeed(remote);
            m.chaseTargetId = AutoDriveItem.getChaseTarget(remote);
            m.chaseType = AutoDriveItem.getChaseTargetType(remote);
            m.chaseAggression = AutoDriveItem.getChaseAggression(remote);
            m.currentIndex = AutoDriveItem.getCurrentIndex(remote);
            m.laneOffset = 0.0;
            // 记录起点
            EntityVehicleF_Physics v0 = getVehicle(vid);
            // startPos stays null when the vehicle is not in ACTIVE_VEHICLES yet, which turns off
            // the merge steering cap for this mission.
            if (v0 != null && v0.position != null) {
                m.startPos = new Point3D(v0.position.x, v0.position.y, v0.position.z);
            }
            VEHICLE_MISSIONS.put(vid, m);
            n++;
        }
        return n;
    }

    public static int stopMissions(ItemStack remote) {
        int n = 0;
        for (UUID vid : AutoDriveItem.getFleet(remote)) {
            // Counts only vehicles that had a mission; clearRuntime still runs for every fleet
            // entry.
            if (VEHICLE_MISSIONS.remove(vid) != null) n++;
            clearRuntime(vid);
        }
        return n;
    }

    public static void syncFleetSpeed(ItemStack remote) {
        double s = AutoDriveItem.getTargetSpeed(remote);
        // Only vehicles that already have a mission are updated; waypoints and the current index
        // are left as they are.
        for (UUID vid : AutoDriveItem.getFleet(remote)) {
            Mission m = VEHICLE_MISSIONS.get(vid);
            if (m != null) m.targetSpeed = s;
        }
    }

    public static void syncFleetChase(ItemStack remote) {
        // Changes chase settings in place, so a running mission can switch between cruise and
        // chase without restarting.
        for (UUID vid : AutoDriveItem.getFleet(remote)) {
            Mission m = VEHICLE_MISSIONS.get(vid);
            if (m != null) {
                m.chaseTargetId = AutoDriveItem.getChaseTarget(remote);
                m.chaseType = AutoDriveItem.getChaseTargetType(remote);
                m.chaseAggression = AutoDriveItem.getChaseAggression(remote);
            }
        }
    }

    /**
     * 查询某辆车是否正在自动驾驶任务中。
     */
    public static boolean isMissionRunning(UUID vehicleId) {
        // True only while a mission exists for the UUID, whether or not the vehicle is loaded.
        return VEHICLE_MISSIONS.containsKey(vehicleId);
    }

    // ═══════════════════════════════════════════════════
    //  单车 AI — Pure Pursuit
    // ═══════════════════════════════════════════════════

    private static void tickVehicleAI(EntityVehicleF_Physics vehicle, Mission mission,
                                      RuntimeState runtime, MinecraftServer server) {
        // 仅在服务端运行
        if (vehicle.world == null || vehicle.world.isClient()) {
            // Throttled log: it prints once, then waits 200 skipped ticks, counting down one per
            // tick.
            if (runtime.logCooldown <= 0) {
                System.err.println("[AI-DRIVE] tick skipped: vehicle.world null or client-side");
                runtime.logCooldown = 200;
            } else runtime.logCooldown--;
            return;
        }

        // Every control variable must exist before anything is written, since writeVehicleVars
        // sets each one.
        if (vehicle.rudderInputVar == null || vehicle.throttleVar == null
                || vehicle.brakeVar == null || vehicle.parkingBrakeVar == null
                || vehicle.position == null) {
            if (runtime.logCooldown <= 0) {
                System.err.println("[AI-DRIVE] tick skipped: vehicle computed vars null "
                    + "(rIn=" + (vehicle.rudderInputVar == null)
                    + " thr=" + (vehicle.throttleVar == null)
                    + " brk=" + (vehicle.brakeVar == null)
                    + " pbrk=" + (vehicle.parkingBrakeVar == null) + ")");
                runtime.logCooldown = 200;
            } else runtime.logCooldown--;
            return;
        }

        // Base speed in km/h for this tick; later steps scale it down or up.
        double targetSpeedKmh = mission.targetSpeed;

        // ── 解除驻车刹车 ─────────────────────────────
        try {
            // Releases the parking brake every tick, so a brake set by a rider is undone while the
            // mission runs.
            if (vehicle.parkingBrakeVar != null && vehicle.parkingBrakeVar.isActive) {
                vehicle.parkingBrakeVar.setActive(false, true);
            }
        } catch (Throwable ignored) {}

        // 自动补充燃料（燃料低于 50 时补充）
        // 仅在单辆车所有发动机燃料类型完全一致时才供油；
        // 否则（混合/未知）跳过供油。
        {
            // Settles on one fuel name for the whole vehicle; null means refuelling is skipped.
            String unifiedFuel = null;   // null = 未知或混合
            try {
                if (vehicle.engines != null && !vehicle.engines.isEmpty()) {
                    String first = null;
                    boolean allSame = true;
                    boolean hasNonElectric = false;
                    // An engine without a readable fuel type counts as a mismatch; only the first
                    // known type sets hasNonElectric.
                    for (PartEngine engine : vehicle.engines) {
                        if (engine == null) continue;
                        String ft = null;
                        try {
                            if (engine.definition != null) {
                                JSONPart def = engine.definition;
                                if (def.engine != null && def.engine.fuelType != null && !def.engine.fuelType.isEmpty()) {
                                    ft = def.engine.fuelType;
                                }
                            }
                        } catch (Throwable ignored) {}
                        if (ft == null) {
                            // 任何一个发动机无法确定 → 不自动供油
                            allSame = false;
                        } else if (first == null) {
                            first = ft;
                            hasNonElectric = !"electricity".equals(ft);
                        } else if (!first.equals(ft)) {
                            allSame = false;
                        }
                    }
                    // Example: engines [electricity, unknown] give allSame false and
                    // hasNonElectric false, so the vehicle is treated as electric; all-unknown
                    // engines also end here as electric, while a first known type other than
                    // electricity leads to null.
                    if (!allSame) {
                        // 混合或未知：首个已知燃料不是 electricity → 跳过；否则按电动车处理
                        if (hasNonElectric) {
                            unifiedFuel = null;
                        } else {
                            unifiedFuel = "electricity";
                        }
                    } else {
                        unifiedFuel = first;
                    }
                }
            } catch (Throwable ignored) {}

            boolean enginesStarted = false;
            // Electric vehicles only get their engines started; no tank handling happens.
            if ("electricity".equals(unifiedFuel)) {
                // 纯电：不供油，只启动发动机
                enginesStarted = tryStartAllEngines(vehicle);
            } else if (unifiedFuel != null) {
                // 非电燃料：确保油箱里是合法对应流体
                try {
                    EntityFluidTank fuels = vehicle.fuelTank;
                    if (fuels != null) {
                        Map<String, Double> legalFluids = null;
                        try { legalFluids = ConfigSystem.settings.fuel.fuels.get(unifiedFuel); } catch (Throwable ignored) {}
                        // fluidName is the fuel name itself if the config lists it as a legal
                        // fluid, otherwise the first legal fluid in the map's iteration order,
                        // otherwise the fuel name when the config has nothing for it.
                        String fluidName = (legalFluids != null && !legalFluids.isEmpty())
                            ? (legalFluids.containsKey(unifiedFuel) ? unifiedFuel : legalFluids.keySet().iterator().next())
                            : unifiedFuel;

                        String curFluid = "";
                        try { curFluid = fuels.getFluid(); } catch (Throwable ignored) {}
                        // curLegal: with a config list, any listed fluid is legal; without one,
                        // only an exact match with fluidName is.
                        boolean curLegal = false;
                        if (legalFluids != null && !curFluid.isEmpty()) {
                            curLegal = legalFluids.containsKey(curFluid);
                        } else if (!curFluid.isEmpty()) {
                            curLegal = curFluid.equals(fluidName);
                        }

                        // A tank holding a non-matching fluid is drained first, so the fill below
                        // can put the right fluid in.
                        if (fuels.getFluidLevel() > 0 && !curFluid.isEmpty() && !curLegal) {
                            fuels.drain(fuels.getMaxLevel(), true);
                        }
                        // Below 50 the tank is filled with max(500, 90% of capacity). Example:
                        // capacity 10000 asks for 9000; capacity 400 still asks for 500.
                        if (fuels.getFluidLevel() < 50) {
                            int maxLvl = fuels.getMaxLevel();
                            fuels.fill(fluidName, "wildcard", Math.max(500, maxLvl * 0.9), true);
                        }
                    }
                } catch (Throwable t) {
                    System.err.println("[AI-DRIVE] Fuel fill skipped: " + t.getMessage());
                }
                enginesStarted = tryStartAllEngines(vehicle);
            } else {
                // unifiedFuel == null：不执行供油操作
                // 仅当油箱尚有燃料时才尝试启动
                double fuelLvl = -1.0;
                // A missing tank gives -1, which counts as empty.
                try { fuelLvl = vehicle.fuelTank != null ? vehicle.fuelTank.getFluidLevel() : -1.0; } catch (Throwable ignored) {}
                if (fuelLvl > 0) {
                    enginesStarted = tryStartAllEngines(vehicle);
                } else if (vehicle.engines != null && !vehicle.engines.isEmpty() && runtime.logCooldown <= 0) {
                    System.err.println("[AI-DRIVE] Engine fuel type mixed/unknown and tank empty - " +
                        "start the engine manually or refuel (skipping auto-refuel to avoid crash)");
                }
            }
            // 启动成功后刷新 enginesOn
            if (enginesStarted) {
                // Sets the vehicle-level engine flags only when at least one engine was found by
                // tryStartAllEngines.
                try {
                    vehicle.enginesOn = true;
                    vehicle.enginesRunning = true;
                } catch (Throwable ignored) {}
            }
        }

        // ── 定位 ──────────────────────────────
        Point3D pos = vehicle.position;

        // 追击模式判定 - 列在 if 块外以便后续计算航速时使用
        int aggression = 0;
        // chaseMode, target and distHoriz are assigned in every branch that reaches steering; the
        // exits that return early skip them.
        boolean chaseMode = false;
        Point3D target;
        double distHoriz;

        UUID chaseTargetId = mission.chaseTargetId;
        // A chase target overrides cruise mode even when a route exists; the route is then used as
        // the road to follow.
        if (chaseTargetId != null) {
            // ── 追击模式：按 chaseType 区分玩家/载具 ─────
            String chaseType = mission.chaseType;
            double px, pz, targetY;
            if ("vehicle".equals(chaseType)) {
                // A vehicle target comes from ACTIVE_VEHICLES, so it must have been registered or
                // scanned.
                EntityVehicleF_Physics targetVeh = getVehicle(chaseTargetId);
                if (targetVeh == null || targetVeh.position == null) {
                    // Target missing: cut throttle, brake and let the steering decay by 20% per
                    // tick, writing the outputs directly and skipping the rest of the tick,
                    // including shifting and engine upkeep.
                    runtime.throttleOutput = 0.0;
                    runtime.brakeOutput = true;
                    runtime.steerOutputDeg *= 0.8;
                    writeVehicleVars(vehicle, runtime);
                    return;
                }
                px = targetVeh.position.x;
                pz = targetVeh.position.z;
                targetY = targetVeh.position.y;
            } else {
                // A player target is looked up by UUID among online players.
                ServerPlayer targetPlayer = server.m_6846_().m_11259_(chaseTargetId);
                if (targetPlayer == null) {
                    // Same stop as for a missing vehicle target: brake and ease the wheel back
                    // toward centre.
                    runtime.throttleOutput = 0.0;
                    runtime.brakeOutput = true;
                    runtime.steerOutputDeg *= 0.8;
                    writeVehicleVars(vehicle, runtime);
                    return;
                }
                // Target coordinates for the player; only x and z feed the prediction, y is used
                // for the aim height when there is no route.
                px = targetPlayer.m_20185_();
                pz = targetPlayer.m_20189_();
                targetY = targetPlayer.m_20186_();
            }
            chaseMode = true;
            aggression = mission.chaseAggression;

            // ── 速度预测 + 平滑 ──
            if (runtime.hasLastChasePos) {
                // Treats one tick as 1/20 second, giving a velocity in units per second before
                // smoothing.
                double instVx = (px - runtime.lastChaseX) * 20.0;
                double instVz = (pz - runtime.lastChaseZ) * 20.0;
                runtime.chaseVelX = runtime.chaseVelX * 0.9 + instVx * 0.1;
                runtime.chaseVelZ = runtime.chaseVelZ * 0.9 + instVz * 0.1;
            }
            // The first chase tick only stores the position, so the velocity estimate starts from
            // zero.
            runtime.hasLastChasePos = true;
            runtime.lastChaseX = px;
            runtime.lastChaseZ = pz;

            double rawDist = Math.sqrt((px - pos.x) * (px - pos.x) + (pz - pos.z) * (pz - pos.z));
            // Kept for the approach slowdown, the combat flag for wall avoidance and the
            // aggression 2 reverse trigger.
            runtime.chaseDist = rawDist;  // 存入供速度限制使用

            // ── Slipstream / Pull-out 超车增强 ──
            // 尾流判定：目标距离 4~22 格，且本车位于目标运动方向的正后方
            boolean inSlipstream = false;
            double tvlen = Math.sqrt(runtime.chaseVelX * runtime.chaseVelX + runtime.chaseVelZ * runtime.chaseVelZ);
            // Drafting needs the target moving faster than 1 per second and between 4 and 22 away.
            if (tvlen > 1.0 && rawDist > 4.0 && rawDist < 22.0) {
                double dxToT = (px - pos.x) / rawDist;  // 车 → 目标
                double dzToT = (pz - pos.z) / rawDist;
                double dot = (dxToT * runtime.chaseVelX + dzToT * runtime.chaseVelZ) / tvlen;
                // dot is the cosine between the direction to the target and the target's velocity;
                // above 0.93 the vehicle is almost directly behind, within about 21.6 degrees.
                inSlipstream = dot > 0.93;  // 角度 < ~22°
            }
            // 弯道强制取消超车链
            if (runtime.cornerBrake) {
                // cornerBrake here still holds the previous tick's value, because
                // computePursuitAim runs later in this branch.
                runtime.slipstreamTimer = 0;
                runtime.pulloutTimer = 0;
                runtime.slipBoost = 1.0;
                runtime.pulloutSideX = 0; runtime.pulloutSideZ = 0;
            } else if (runtime.pulloutTimer > 0) {
                // 抽头转向中 — 提速 + 横向拉离
                runtime.pulloutTimer--;
                // Chase pull-out boost is 25% for the whole window and drops back to 1.0 on its
                // last tick.
                runtime.slipBoost = 1.25;
                if (runtime.pulloutTimer == 0) {
                    runtime.slipBoost = 1.0;
                }
            } else if (inSlipstream && aggression >= 1) {
                // 尾随累积 slipstream（激进 ≥1 时）
                runtime.slipstreamTimer++;
                // Drafting adds 12% while it lasts; it only builds up with aggression 1 or more.
                runtime.slipBoost = 1.12;  // 尾流拉力 +12%
                // After 30 consecutive ticks (1.5 seconds) of drafting, a 60-tick pull-out starts
                // with a 3-unit sideways offset.
                if (runtime.slipstreamTimer >= 30) {  // 1.5 秒触发抽头
                    // 抽头方向：目标速度方向的侧法线 3 格
                    if (tvlen > 0.5) {
                        // (vz, -vx) is the target velocity turned a quarter turn; example velocity
                        // (0, 10) gives offset (3, 0).
                        runtime.pulloutSideX = runtime.chaseVelZ / tvlen * 3.0;
                        runtime.pulloutSideZ = -runtime.chaseVelX / tvlen * 3.0;
                    } else {
                        runtime.pulloutSideX = 3.0; runtime.pulloutSideZ = 0;
                    }
                    runtime.pulloutTimer = 60;  // 3 秒抽头窗口
                    runtime.slipstreamTimer = 0;
                    System.out.println("[AI-DRIVE] 抽头超车启动！目标距离=" + String.format("%.1f", rawDist));
                }
            } else {
                // 退出尾随：衰减计时器，恢复正常
                if (runtime.slipstreamTimer > 0) runtime.slipstreamTimer = Math.max(0, runtime.slipstreamTimer - 2);
                // Leaving the draft winds the counter down by 2 per tick rather than resetting it,
                // so brief gaps only cost part of the build-up.
                runtime.slipBoost = 1.0;
            }

            // 当前车速（km/h）
            double speedKmhNow = 0;
            try { speedKmhNow = vehicle.indicatedSpeed * 3.6; } catch (Throwable ignored) {}
            // Speed from the vehicle's indicated value times 3.6; negative values (reversing)
            // count as 0.
            if (speedKmhNow < 0) speedKmhNow = 0;
            List<Point3D> wps = mission.waypoints;
            if (wps != null && wps.size() >= 2) {
                // 有路径时追击也沿路径行驶（不抄近路直接朝目标开）
                Point3D aim = computePursuitAim(wps, pos, mission, speedKmhNow, runtime);
                int waypointCount = wps.size();
                // logIdx was just set by computePursuitAim, so aimPrev and aimCur bound the
                // segment it chose.
                int ai = runtime.logIdx >= 0 ? runtime.logIdx : 0;
                Point3D aimPrev = wps.get((ai - 1 + waypointCount) % waypointCount);
                Point3D aimCur = wps.get(ai);
                double awx = aimCur.x - aimPrev.x;
                double awz = aimCur.z - aimPrev.z;
                double awl = Math.sqrt(awx * awx + awz * awz);
                double targetSideX = 0, targetSideZ = 0;
                double laneOffX = 0, laneOffZ = 0;
                // Lane offset along the segment normal, scaled by mission.laneOffset.
                if (awl > 0.01 && mission.laneOffset != 0) {
                    laneOffX = -awz / awl * mission.laneOffset;
                    laneOffZ = awx / awl * mission.laneOffset;
                }
                // 目标在路线横向 15 格内且距离 <25 时，aim 向目标所在一侧偏移
                double lateral = 999;
                double lateralSigned = 0;  // 有方向的横向距离
                if (awl > 0.01) {
                    // lateralSigned is the target's signed distance from the line through aimPrev
                    // along the segment, measured on the normal; its sign picks the side to lean
                    // toward.
                    double nxp = -awz / awl, nzp = awx / awl;
                    lateral = Math.abs((px - aimPrev.x) * nxp + (pz - aimPrev.z) * nzp);
                    lateralSigned = (px - aimPrev.x) * nxp + (pz - aimPrev.z) * nzp;
                }
                if (aggression >= 1 && lateral < 15 && rawDist < 25) {
                    // Aggression 2 offset is 14 - 0.35·dist clamped to 0..6. Example: 10 away
                    // gives 10.5, capped at 6; 24 away gives 5.6.
                    double off = aggression == 2
                        ? Math.min(6.0, Math.max(0.0, 14 - rawDist * 0.35))   // 激进 2：随距离变化，最大 6 格
                        : 2.0;                                                 // 激进 1：固定 2 格
                    // 弯道中减小 aim 偏移，让 aim 留在弯内
                    if (runtime.cornerBrake) off *= 0.3;
                    if (awl > 0.01 && off > 0.01) {
                        // 目标在路左 aim 偏左，目标在路右 aim 偏右
                        double signSide = (lateralSigned >= 0) ? 1.0 : -1.0;
                        double perpX = -awz / awl * signSide;
                        double perpZ =  awx / awl * signSide;
                        targetSideX = perpX * off;
                        targetSideZ = perpZ * off;
                    }
                }

                // Final aim sums the path aim with every lateral offset; the defend, avoid and
                // mistake offsets are only recomputed in cruise mode, so here they keep their last
                // cruise values (zero if the vehicle never cruised).
                target = new Point3D(aim.x + targetSideX + runtime.pulloutSideX + laneOffX
                        + runtime.defendSideX + runtime.avoidLatX + runtime.mistakeLatX,
                                     aim.y,
                                     aim.z + targetSideZ + runtime.pulloutSideZ + laneOffZ
                        + runtime.defendSideZ + runtime.avoidLatZ + runtime.mistakeLatZ);
                // distHoriz：到当前航点的水平距离
                distHoriz = Math.sqrt((aimCur.x - pos.x) * (aimCur.x - pos.x)
                                    + (aimCur.z - pos.z) * (aimCur.z - pos.z));

                // 激进 0 且距离 <8 时减速跟进
                runtime.chaseFollowSlow = (aggression == 0 && rawDist < 8);

            } else {
                // 无路径：按距离预测目标位置（最多 1.2 秒后）
                double nx = rawDist > 0.01 ? (px - pos.x) / rawDist : 0.0;
                double nz = rawDist > 0.01 ? (pz - pos.z) / rawDist : 0.0;
                // Lead time grows with distance as rawDist/40 seconds, capped at 1.2. Example: 20
                // away predicts 0.5 s ahead; 60 away predicts 1.2 s.
                double leadTime = Math.max(0, Math.min(1.2, rawDist / 40.0));
                double predX = px + runtime.chaseVelX * leadTime;
                double predZ = pz + runtime.chaseVelZ * leadTime;
                if (aggression == 0) {
                    // 激进 0：停在目标身后（最多 6 格）
                    double followDist = Math.min(6.0, rawDist * 0.5);
                    target = new Point3D(px - nx * followDist, targetY,
                                         pz - nz * followDist);
                } else if (aggression == 1) {
                    // 激进 1：预测点侧面 2 格（用速度方向的法线）
                    double sideX = 0, sideZ = 0;
                    // Side offset needs the target moving faster than 0.5 per second; otherwise
                    // the aim is the predicted point itself.
                    if (tvlen > 0.5) {
                        double snx = runtime.chaseVelZ / tvlen;
                        double snz = -runtime.chaseVelX / tvlen;
                        // 取本车所在那侧的法线
                        if (snx * nx + snz * nz > 0) { snx = -snx; snz = -snz; }
                        // Of the two normals, keeps the one pointing away from the direction to
                        // the target, that is, toward the vehicle's own side.
                        sideX = snx * 2.0; sideZ = snz * 2.0;
                    }
                    target = new Point3D(predX + sideX, targetY, predZ + sideZ);
                } else {
                    // 激进 2：直接打预测点
                    target = new Point3D(predX, targetY, predZ);
                }
                // Without a route, distHoriz measures to the chosen aim point, not to a waypoint.
                distHoriz = Math.sqrt((target.x - pos.x) * (target.x - pos.x) + (target.z - pos.z) * (target.z - pos.z));
                // Follow slowdown only applies with a route; the no-route aggression 0 aim already
                // stops short of the target.
                runtime.chaseFollowSlow = false;
            }
        } else {
            // ── 巡航模式 ─────────────────────────────
            List<Point3D> waypoints = mission.waypoints;
            // Fewer than two waypoints: returns without writing anything, so the vehicle keeps its
            // last outputs.
            if (waypoints.size() < 2) return;
            double speedKmhNow = 0;
            try { speedKmhNow = vehicle.indicatedSpeed * 3.6; } catch (Throwable ignored) {}
            if (speedKmhNow < 0) speedKmhNow = 0;
            // Refreshes cornerBrake, cornerAhead, logIdx and mission.currentIndex before the rest
            // of cruise mode reads them.
            Point3D aim = computePursuitAim(waypoints, pos, mission, speedKmhNow, runtime);
            // 激进赛车追击时按车速收紧弯道刹车触发距离
            if (chaseMode && aggression == 2 && runtime.cornerBrake) {
                int ai = runtime.logIdx >= 0 ? runtime.logIdx : 0;
                Point3D curWp = waypoints.get(ai);
                double dToCur = Math.sqrt((curWp.x - pos.x)*(curWp.x-pos.x) + (curWp.z - pos.z)*(curWp.z-pos.z));
                double tighterTrigger = Math.max(8.0, speedKmhNow * 0.15);
                runtime.cornerBrake = dToCur < tighterTrigger;
            }
            // 当前航点与上一航点
            int n = waypoints.size();
            // Current segment from the index computePursuitAim just chose; its direction is the
            // frame for every lateral offset and car scan below.
            int ai = runtime.logIdx >= 0 ? runtime.logIdx : 0;
            Point3D curWp = waypoints.get(ai);
            Point3D prevWp = waypoints.get((ai - 1 + n) % n);
            distHoriz = Math.sqrt((curWp.x - pos.x) * (curWp.x - pos.x) + (curWp.z - pos.z) * (curWp.z - pos.z));
            // 固定侧偏：lane offset 固定在航点段垂直方向
            double segDx = curWp.x - prevWp.x;
            double segDz = curWp.z - prevWp.z;
            double segLen = Math.sqrt(segDx * segDx + segDz * segDz);
            double offX = 0, offZ = 0;
            // Lane offset is perpendicular to the current segment and follows it as segments
            // change.
            if (segLen > 0.01 && mission.laneOffset != 0) {
                offX = -segDz / segLen * mission.laneOffset;
                offZ = segDx / segLen * mission.laneOffset;
            }
            // The aim point is the path aim plus every lateral offset whose state is held in
            // runtime.
            target = new Point3D(aim.x + offX + runtime.pulloutSideX + runtime.defendSideX + runtime.avoidLatX
                    + runtime.mistakeLatX, aim.y,
                    aim.z + offZ + runtime.pulloutSideZ + runtime.defendSideZ + runtime.avoidLatZ
                    + runtime.mistakeLatZ);
            // 出队并线保护：
            //   0-6   格: cap=0
            //   6-80  格且离主路横向 >2.5: cap=5
            //   其余: 取消保护（cap=-1），驶出 80 格后清除起点
            if (mission.startPos != null && waypoints.size() >= 2) {
                // Straight-line distance from the recorded start, measured in x and z only.
                double driven = Math.sqrt((pos.x - mission.startPos.x) * (pos.x - mission.startPos.x)
                    + (pos.z - mission.startPos.z) * (pos.z - mission.startPos.z));
                // 到 wp[0]→wp[1] 直线的横向距离
                double latToPath = 999;
                // latToPath is the distance from the infinite line through waypoints 0 and 1, or
                // 999 when the two coincide.
                double firstDx = waypoints.get(1).x - waypoints.get(0).x;
                double firstDz = waypoints.get(1).z - waypoints.get(0).z;
                double firstLen = Math.sqrt(firstDx*firstDx + firstDz*firstDz);
                if (firstLen > 0.01) {
                    double firstNx = -firstDz/firstLen, firstNz = firstDx/firstLen;
                    latToPath = Math.abs((pos.x-waypoints.get(0).x)*firstNx + (pos.z-waypoints.get(0).z)*firstNz);
                }
                // Example: 3 from the start gives cap 0 (wheels held straight); 40 from the start
                // and 4 off the line gives a cap of 5 degrees; 40 and 1 off gives no cap with
                // startPos kept; 80 or more gives no cap and clears startPos so the check stops.
                if (driven < 6.0) {
                    runtime.mergeSteerCap = 0.0;
                } else if (driven < 80 && latToPath > 2.5) {
                    runtime.mergeSteerCap = 5.0;
                } else {
                    runtime.mergeSteerCap = -1.0;
                    if (driven >= 80) mission.startPos = null;
                }
            } else {
                // Without a start point, steering is never capped for merging.
                runtime.mergeSteerCap = -1.0;
            }

            // ═══ 前后车扫描：30 格内的同任务车辆，取最近的前车与后车 ═══
            double aheadFwd = 999, behindFwd = 999;  // 前后车距离（格）
            // Lateral values start at 999, so with no car found every "lateral under N" test
            // fails.
            double aheadLat = 999, behindLat = 999;   // 前后车横向偏移
            double aheadLatSigned = 0;              // 前车有符号横向偏移
            boolean behindLatLeft = false;
            UUID aheadUUID = null, behindUUID = null;
            // Scans every other mission vehicle between 0.5 and 30 away and projects its offset
            // onto the current segment: fwd along it, latSigned along its normal.
            if (segLen > 0.01) {
                for (Map.Entry<UUID, Mission> other : VEHICLE_MISSIONS.entrySet()) {
                    if (other.getKey().equals(vehicle.uniqueUUID)) continue;
                    EntityVehicleF_Physics o = getVehicle(other.getKey());
                    if (o == null || o.position == null) continue;
                    double dx = o.position.x - pos.x, dz = o.position.z - pos.z;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > 30 || d < 0.5) continue;
                    double fwd = (dx * segDx + dz * segDz) / segLen;
                    double latSigned = dx * (-segDz / segLen) + dz * (segDx / segLen);
                    double latAbs = Math.abs(latSigned);
                    // Ahead means at least 2 forward and behind at least 1 back; the band in
                    // between is ignored. The nearest car in each direction wins.
                    if (fwd >= 2 && fwd < aheadFwd) { aheadFwd = fwd; aheadLat = latAbs; aheadLatSigned = latSigned; aheadUUID = other.getKey(); }
                    if (fwd <= -1 && -fwd < behindFwd) { behindFwd = -fwd; behindLat = latAbs; behindLatLeft = latSigned > 0; behindUUID = other.getKey(); }
                }
            }
            // ── 复仇检测：上 tick 的前车现在在身后近处 = 被超车 → 进入复仇模式 ──
            if (runtime.revengeTimer > 0) {
                // Revenge ends early once the overtaking car is again the nearest one ahead.
                runtime.revengeTimer--;
                if (aheadUUID != null && aheadUUID.equals(runtime.revengeTarget)) {
                    System.out.println("[AI-DRIVE] 反击成功！夺回位置，复仇结束");
                    runtime.revengeTimer = 0;
                    runtime.revengeTarget = null;
                } else if (runtime.revengeTimer == 0) {
                    runtime.revengeTarget = null;  // 复仇超时，清除目标
                }
            } else if (runtime.lastAheadUUID != null
                && runtime.lastAheadFwd < 15  // 上帧有前车
                && behindUUID != null && behindUUID.equals(runtime.lastAheadUUID)  // 现在后方有那辆车
                && behindFwd < 6) {  // 距离很近 = 已被超车
                // Triggered when last tick's ahead car (then within 15) is now the nearest behind
                // and within 6.
                runtime.revengeTimer = 100;  // 5 秒复仇模式
                runtime.revengeTarget = runtime.lastAheadUUID;
                // First six characters of the UUID, used as a short tag in logs.
                String vtag = vehicle.uniqueUUID.toString().substring(0, 6);
                System.out.println("[AI-DRIVE] 被超车！" + vtag + " 进入反击模式 5 秒（尾流翻倍+加速抽头）");
            }
            // Updated on every cruise tick after the check, so the comparison is always with the
            // previous tick.
            runtime.lastAheadUUID = aheadUUID;
            runtime.lastAheadFwd = aheadFwd;

            // ═══ 防守走线：后方近距有车 → 横向偏移 3 格 ═══
            if (behindFwd < 5 && behindLat < 3 && !runtime.cornerBrake) {
                // The offset goes 3 units to the side of the segment normal opposite the
                // follower's side, and only outside corners.
                double signSide = behindLatLeft ? -1.0 : 1.0;
                runtime.defendSideX = -segDz / segLen * signSide * 3.0;
                runtime.defendSideZ =  segDx / segLen * signSide * 3.0;
                // Refreshed on every tick the follower stays close, so the offset lasts 40 ticks
                // after it leaves.
                runtime.defendTimer = 40;
                runtime.slipBoost = Math.max(runtime.slipBoost, 1.03);
            } else if (runtime.defendTimer > 0) {
                runtime.defendTimer--;
                if (runtime.defendTimer == 0) { runtime.defendSideX = 0; runtime.defendSideZ = 0; }
            } else {
                runtime.defendSideX = 0;
                runtime.defendSideZ = 0;
            }

            // ═══ 避障微调：6 格内、纵向 3 格内、横向 <1.5 格的车辆 → 向相反侧偏移 ═══
            if (segLen > 0.01) {
                // Only cars within 6, no more than 3 forward or back, and less than 1.5 to the
                // side count; the one with the smallest lateral gap wins.
                boolean needAvoid = false;
                double avoidSign = 0;
                double worstLat = 1.5;
                for (Map.Entry<UUID, Mission> other : VEHICLE_MISSIONS.entrySet()) {
                    if (other.getKey().equals(vehicle.uniqueUUID)) continue;
                    EntityVehicleF_Physics o = getVehicle(other.getKey());
                    if (o == null || o.position == null) continue;
                    double dx = o.position.x - pos.x, dz = o.position.z - pos.z;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > 6 || d < 0.5) continue;
                    double fwd = (dx * segDx + dz * segDz) / segLen;
                    if (Math.abs(fwd) > 3) continue;
                    double latSigned = dx * (-segDz / segLen) + dz * (segDx / segLen);
                    double latAbs = Math.abs(latSigned);
                    if (latAbs < worstLat) {
                        worstLat = latAbs;
                        needAvoid = true;
                        // avoidSign points to the side away from that car.
                        avoidSign = (latSigned < 0) ? 1.0 : -1.0;
                    }
                }
                if (needAvoid) {
                    // 越近偏移越大（最大 2 格）
                    double avoidMag = Math.min(2.0, 1.5 - worstLat + 1.0);
                    runtime.avoidLatX = -segDz / segLen * avoidSign * avoidMag;
                    runtime.avoidLatZ =  segDx / segLen * avoidSign * avoidMag;
                    runtime.avoidLatTimer = 15;
                } else if (runtime.avoidLatTimer > 0) {
                    runtime.avoidLatTimer--;
                    if (runtime.avoidLatTimer == 0) {
                        runtime.avoidLatX = 0; runtime.avoidLatZ = 0;
                    }
                } else {
                    runtime.avoidLatX = 0; runtime.avoidLatZ = 0;
                }
            } else {
                // With a degenerate segment there is no frame for offsets, so avoidance is dropped
                // at once.
                runtime.avoidLatX = 0; runtime.avoidLatZ = 0;
                runtime.avoidLatTimer = 0;
            }

            // ═══ 抽头超车 (Slipstream + Pull-out) ═══
            //   条件：前车 3~25 格 + 横向 <4 格；尾随 60 tick 后抽头 90 tick
            //   抽头时 slipBoost 1.35（复仇 1.45）；弯道中取消超车链
            boolean inSlip = aheadFwd > 3 && aheadFwd < 25 && aheadLat < 4;
            // Corner cancels the whole overtaking chain, including a pull-out already under way.
            if (runtime.cornerBrake) {
                runtime.slipstreamTimer = 0;
                runtime.pulloutTimer = 0;
                runtime.slipBoost = 1.0;
                runtime.pulloutSideX = 0; runtime.pulloutSideZ = 0;
            } else if (runtime.pulloutTimer > 0) {
                runtime.pulloutTimer--;
                // Pull-out boost is 35%, or 45% during revenge; the offset and boost are cleared
                // on the last tick.
                runtime.slipBoost = runtime.revengeTimer > 0 ? 1.45 : 1.35;
                if (runtime.pulloutTimer == 0) {
                    runtime.slipBoost = 1.0;
                    runtime.pulloutSideX = 0; runtime.pulloutSideZ = 0;
                }
            } else if (inSlip && aheadLatSigned >= 0) {
                // Counts up one per tick, or two during revenge, so the pull-out starts after 60
                // ticks normally or 30 in revenge.
                runtime.slipstreamTimer += runtime.revengeTimer > 0 ? 2 : 1;  // 复仇加速累积
                runtime.slipBoost = 1.15;  // 15% 尾流
                if (runtime.slipstreamTimer >= 60) {
                    // 向法线正方向变道 5 格
                    runtime.pulloutSideX = -segDz / segLen * 5.0;
                    // With the car ahead on or right of the line by the sign of aheadLatSigned,
                    // the pull-out goes 5 along the positive normal; the next branch uses the
                    // negative normal.
                    runtime.pulloutSideZ =  segDx / segLen * 5.0;
                    runtime.pulloutTimer = 90;  // 4.5 秒抽头窗口
                    runtime.slipstreamTimer = 0;
                    System.out.println("[AI-DRIVE] 抽头超车！前车距离="
                        + String.format("%.1f", aheadFwd)
                        + (runtime.revengeTimer > 0 ? "（复仇冲刺!）" : "")
                        + " 左变道5格");
                }
            } else if (inSlip) {
                runtime.slipstreamTimer += runtime.revengeTimer > 0 ? 2 : 1;
                runtime.slipBoost = 1.15;
                if (runtime.slipstreamTimer >= 60) {
                    // Mirror of the previous branch: a 5-unit offset along the negative normal
                    // with the same 90-tick window.
                    runtime.pulloutSideX =  segDz / segLen * 5.0;
                    runtime.pulloutSideZ = -segDx / segLen * 5.0;
                    runtime.pulloutTimer = 90;
                    runtime.slipstreamTimer = 0;
                    System.out.println("[AI-DRIVE] 抽头超车！前车距离="
                        + String.format("%.1f", aheadFwd)
                        + (runtime.revengeTimer > 0 ? "（复仇冲刺!）" : "")
                        + " 右变道5格");
                }
            } else {
                // Decays by 2 per tick outside the draft, as in chase mode.
                if (runtime.slipstreamTimer > 0) runtime.slipstreamTimer = Math.max(0, runtime.slipstreamTimer - 2);
                runtime.slipBoost = 1.0;
            }

            // ═══ 前车接近速度因子 ═══
            //   前车 <12 格且横向 <5 格：<3 格 0.45，3~6 格 0.45→0.70，6~12 格 0.70→1.00
            //   前车 12~30 格且横向 <6 格：轻微加速，最多 1.15
            //   前后 30 格内都无车：加速 25% 追赶车阵
            if (runtime.pulloutTimer == 0 && aheadFwd < 12 && aheadLat < 5) {
                // Only while no pull-out is running, so a car overtaking is not slowed by the car
                // it is passing.
                double targetF;
                if (aheadFwd < 3) {
                    targetF = 0.45;
                } else if (aheadFwd < 6) {
                    targetF = 0.45 + 0.25 * (aheadFwd - 3) / 3.0;   // 0.45 → 0.70
                } else {
                    // Example: 4.5 ahead gives 0.45 + 0.25·1.5/3 = 0.575; 9 ahead gives 0.85, and
                    // 0.748 when the car is also under 1.5 to the side.
                    targetF = 0.70 + 0.30 * (aheadFwd - 6) / 6.0;   // 0.70 → 1.00
                }
                // 横向很近时再减 12%
                if (aheadLat < 1.5) targetF *= 0.88;
                runtime.aheadSlowFactor = targetF;
            } else if (aheadFwd > 12 && aheadFwd < 30 && aheadLat < 6) {
                // Example: 20 ahead gives 1 + 8·0.008 = 1.064; at 29 it is 1.136.
                runtime.aheadSlowFactor = Math.min(1.15, 1.0 + (aheadFwd - 12) * 0.008);
            } else if (aheadFwd > 30 && behindFwd > 30) {
                // With nobody within 30 in either direction (both stay 999 when there are no
                // peers), the car speeds up 25%; this includes a vehicle driving alone.
                runtime.aheadSlowFactor = 1.25;  // +25% 加速
                // 首次及每 100 tick 打一次日志
                runtime.catchupTimer++;
                // Logs on the first tick of catch-up and every 100 ticks after.
                if (runtime.catchupTimer == 1 || runtime.catchupTimer % 100 == 0) {
                    String vtag = vehicle.uniqueUUID.toString().substring(0, 6);
                    System.out.println("[AI-DRIVE] 掉队补位: " + vtag
                        + " 前方无车("
                        + (aheadFwd >= 999 ? "\u221e" : String.format("%.0f", aheadFwd)) + "格)"
                        + " 后方无车("
                        + (behindFwd >= 999 ? "\u221e" : String.format("%.0f", behindFwd)) + "格)"
                        + " → +25% 加速追赶 (持续" + runtime.catchupTimer + "tick)");
                }
            } else {
                // 补位追赶结束时打一次日志
                if (runtime.catchupTimer > 0) {
                    String vtag = vehicle.uniqueUUID.toString().substring(0, 6);
                    System.out.println("[AI-DRIVE] 掉队补位结束: " + vtag + " 追上车阵 (耗时" + runtime.catchupTimer + "tick)");
                }
                runtime.aheadSlowFactor = 1.0;
                // Resets the count so the next catch-up logs again from tick 1.
                runtime.catchupTimer = 0;
            }

            // ═══ 拟人化失误 ═══
            //   冷却结束后按名次概率触发，冷却 80~130 tick
            //   失误类型（概率分布）：
            //     60% 走线微摆（1.0~1.8 格偏，35~55 tick，刹车/油门 0.9）
            //     30% 错过刹车点（2.2~3.5 格偏，60~90 tick，刹车 0.68，油门 0.8）
            //     10% 严重走线失误（3.8~6.0 格偏，90~140 tick，刹车 0.45，油门 0.65）
            if (runtime.mistakeTimer > 0) {
                // A running mistake counts down and clears its offset and factors on the last
                // tick.
                runtime.mistakeTimer--;
                if (runtime.mistakeTimer == 0) {
                    runtime.mistakeLatX = 0; runtime.mistakeLatZ = 0;
                    runtime.mistakeBrakeFactor = 1.0; runtime.mistakeThrottleFactor = 1.0;
                }
            } else if (!runtime.cornerBrake && !runtime.wallAhead && runtime.mistakeCooldown == 0) {
                // 名次分级：
                //   领头（前车 >9 格或横向 >4.9 格）+ 被追（后车 <8 格） → 26%
                //   仅领头 → 18%
                //   压队（后车 <6 格） → 2%
                //   中游 → 8%
                boolean isLeader = (aheadFwd > 9 || aheadLat > 4.9);
                boolean hasPursuer = (behindFwd < 8);
                double triggerProb;
                if (isLeader && hasPursuer) triggerProb = 0.26;        // 领头 + 被追 → 26%
                else if (isLeader) triggerProb = 0.18;                  // 仅领头 → 18%
                else if (behindFwd < 6) triggerProb = 0.02;                   // 压队 → 2%
                else triggerProb = 0.08;                               // 中游 → 8%
                // Cooldown is set whether or not a mistake happens, so a roll happens at most once
                // every 80..129 ticks.
                runtime.mistakeCooldown = 80 + (int)(Math.random() * 50);  // 80-130 tick 冷却
                if (Math.random() < triggerProb) {
                    // mistakeType 0..5 (60%), 6..8 (30%) or 9 (10%).
                    int mistakeType = (int)(Math.random() * 10);
                    double latSign = Math.random() < 0.5 ? -1.0 : 1.0;
                    int durTicks; double latMag; double brakeF; double throtF; String mistName;
                    if (mistakeType < 6) {   durTicks = 35 + (int)(Math.random() * 20); latMag = 1.0 + Math.random() * 0.80; brakeF = 0.90; throtF = 0.90; mistName = "走线微摆"; }
                    else if (mistakeType < 9) {  durTicks = 60 + (int)(Math.random() * 30); latMag = 2.20 + Math.random() * 1.30; brakeF = 0.68; throtF = 0.80; mistName = "错过刹车点"; }
                    else {  durTicks = 90 + (int)(Math.random() * 50); latMag = 3.80 + Math.random() * 2.20; brakeF = 0.45; throtF = 0.65; mistName = "严重走线失误"; }
                    // Duration and offset come from the chosen type; a degenerate segment keeps
                    // the previous lateral offset values.
                    runtime.mistakeTimer = durTicks;
                    if (segLen > 0.01) {
                        runtime.mistakeLatX = (-segDz / segLen) * latSign * latMag;
                        runtime.mistakeLatZ = (segDx / segLen) * latSign * latMag;
                    }
                    runtime.mistakeBrakeFactor = brakeF;
                    runtime.mistakeThrottleFactor = throtF;
                    String vtag = vehicle.uniqueUUID.toString().substring(0, 6);
                    // Rank tag repeats the probability tiers for the log.
                    String rankTag = isLeader ? (hasPursuer ? "领头+被追" : "领头") : (behindFwd < 6 ? "压队" : "中游");
                    System.out.println("[AI-DRIVE] 失误!" + vtag + " [" + rankTag + "] " + mistName
                        + " 偏=" + String.format("%.1f", latMag) + (latSign < 0 ? "左" : "右")
                        + " 刹=" + String.format("%.2f", brakeF) + " 油=" + String.format("%.2f", throtF));
                }
            } else if (runtime.mistakeCooldown > 0) {
                runtime.mistakeCooldown--;
            }

            // ═══ 越野降速 ═══
            //   离路线横向 0~8 格 = 1.0，>8 格开始线性降低，12 格及以上 = 0.4
            if (segLen > 0.01 && pos != null && waypoints.size() > 0) {
                // 以当前索引的 wp 为基准点
                int baseIdx = mission.currentIndex % waypoints.size();
                // Measures from the waypoint at mission.currentIndex, the same one
                // computePursuitAim just settled on.
                Point3D baseWp = waypoints.get(baseIdx);
                double px = pos.x - baseWp.x, pz = pos.z - baseWp.z;
                // Distance from the line through that waypoint along the segment normal; only the
                // lateral part counts.
                double dotAlong = px * (-segDz / segLen) + pz * (segDx / segLen);
                double off = Math.abs(dotAlong);
                if (off > 8.0) {
                    double scale = Math.min(1.0, (off - 8.0) / 4.0);  // 8~12 格线性
                    // Example: 10 off gives scale 0.5 and factor 0.7; 12 or more gives 0.4.
                    runtime.offTrackFactor = 1.0 - 0.6 * scale;  // 1.0→0.4
                    // Logged only under 0.7, that is beyond 10 off, and only while the log
                    // throttle is at zero.
                    if (runtime.logCooldown <= 0 && runtime.offTrackFactor < 0.7) {
                        System.out.println("[AI-DRIVE] 偏离标线降速: 偏移=" + String.format("%.1f", off) + "格 限速系数=" + String.format("%.2f", runtime.offTrackFactor));
                    }
                } else {
                    runtime.offTrackFactor = 1.0;
                }
            } else {
                runtime.offTrackFactor = 1.0;
            }

            // ── 卡死诊断 + 脱困 ─────────────
            //   低速(<2km/h) 持续 60 tick(3秒)：墙前 → 倒车 2.5 秒；否则油门 >0.3 时强制挂 1 挡
            if (speedKmhNow < 2.0 && runtime.reverseTimer <= 0) {
                // Counts ticks below 2 km/h; a reverse already under way pauses the count.
                runtime.stuckTimer++;
                // Uses the previous tick's throttle, since the speed controller runs later in this
                // tick.
                boolean wantsThrottle = runtime.throttleOutput > 0.3;

                // 卡满 3 秒时输出一次诊断
                if (runtime.stuckTimer == 60) {
                    // At exactly 60 ticks, prints one line with the first engine's state and the
                    // fuel level.
                    String eng = "?"; double fuel = -1;
                    try {
                        if (vehicle.engines != null && !vehicle.engines.isEmpty()) {
                            PartEngine e0 = vehicle.engines.get(0);
                            eng = "run=" + e0.running + " rpm=" + String.format("%.0f", e0.rpm)
                                + " gear=" + (e0.currentGearVar != null ? String.format("%.0f", e0.currentGearVar.currentValue) : "?");
                        }
                        if (vehicle.fuelTank != null) fuel = vehicle.fuelTank.getFluidLevel();
                    } catch (Throwable ignored) {}
                    System.out.println(String.format("[AI-DRIVE] 卡死3秒: %s thrOut=%.2f brk=%b wall=%b wallDist=%.1f corner=%b smooth=%.0f fuel=%.0f",
                        eng, runtime.throttleOutput, runtime.brakeOutput, runtime.wallAhead,
                        runtime.wallDist, runtime.cornerBrake, runtime.smoothTargetSpeed, fuel));
                }
                if (runtime.stuckTimer >= 60) {  // 3s 卡死
                    // Wall case uses the previous tick's wall scan: a wall straight ahead, or any
                    // sample blocked within 9.
                    if (runtime.wallAhead || runtime.wallDist < 9) {
                        // 墙前卡死：自动倒车 2.5 秒
                        runtime.reverseTimer = 50;
                        runtime.stuckTimer = 0;
                        runtime.slipstreamTimer = 0;
                        runtime.pulloutTimer = 0;
                        System.out.println("[AI-DRIVE] 墙前卡死 → 自动倒车脱困 2.5 秒");
                    } else if (wantsThrottle) {
                        // 非墙前但踩着油门不动：强制挂一挡自愈
                        try {
                            if (vehicle.engines != null) {
                                for (PartEngine engine : vehicle.engines) {
                                    if (engine == null || engine.currentGearVar == null) continue;
                                    if (engine.currentGearVar.currentValue <= 0) {
                                        // Engines in neutral or reverse (gear 0 or less) are set
                                        // straight to gear 1; shiftCooldown 0 lets handleShifting
                                        // act this tick.
                                        engine.currentGearVar.setTo(1.0, true);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                        runtime.shiftCooldown = 0;
                        runtime.stuckTimer = 0;
                        System.out.println("[AI-DRIVE] 动力链卡死 → 强制挂 1 挡自愈");
                    } else {
                        // Not trying to accelerate, so the stop is taken as intended and the count
                        // restarts.
                        runtime.stuckTimer = 0;
                    }
                }
            } else if (runtime.stuckTimer > 0) {
                // Any movement or a running reverse resets the stuck count.
                runtime.stuckTimer = 0;
            }
        }

        // ── 当前速度 ──
        double curSpeedKmh = 0;
        // Same speed conversion as the branches above, shared by both modes.
        try { curSpeedKmh = vehicle.indicatedSpeed * 3.6; } catch (Throwable ignored) {}
        if (curSpeedKmh < 0) curSpeedKmh = 0;

        // ── 转向 ──────────────────────────────
        double dx = target.x - pos.x;
        // dx and dz point from the vehicle to the final aim in the horizontal plane.
        double dz = target.z - pos.z;

        double yawRad = getVehicleYawRad(vehicle);
        double targetYawRad = Math.atan2(dx, dz);
        // Heading and target yaw both use atan2(x, z), so their difference is in one convention;
        // it is wrapped to -π..π so the car turns the short way.
        double yawDiffRad = normalizeAngleRad(targetYawRad - yawRad);

        // 动态增益：Kp = 3 / (1 + v/70)，低速高增益、高速低增益
        //   atan2 单位为弧度，需要转成角度后乘增益
        double speedFactor = 1.0 + curSpeedKmh / 70.0;
        // Example: at 70 km/h the gain is 1.5, so a 10-degree heading error asks for 15 degrees;
        // at standstill it asks for 30.
        double steerGain = 3.0 / speedFactor;
        double desiredSteerDeg = Math.toDegrees(yawDiffRad) * steerGain;
        // 速度越高 steer 上限越低：cap = 45 - 0.12·v，最低 8°
        double steerCap = Math.max(8.0, 45.0 - curSpeedKmh * 0.12);
        // Example: at 100 km/h the cap is 33 degrees; from about 308 km/h on, the floor of 8
        // holds.
        desiredSteerDeg = Math.max(-steerCap, Math.min(steerCap, desiredSteerDeg));

        // 方向盘缓变滤波：每 tick 向目标靠近 45%，步长上限 max(2, 6 - 0.02·v)°
        double smoothRate = 0.45;
        double maxStep = Math.max(2.0, 6.0 - curSpeedKmh * 0.02);
        // Example: output 0, desired 20, at 50 km/h: rawTarget 9, and delta 9 is clipped to the
        // step limit of 5.
        double rawTarget = runtime.steerOutputDeg + (desiredSteerDeg - runtime.steerOutputDeg) * smoothRate;
        double delta = rawTarget - runtime.steerOutputDeg;
        delta = Math.max(-maxStep, Math.min(maxStep, delta));
        // 目标角度接近 0 时加快归中，避免方向盘残留
        if (Math.abs(desiredSteerDeg) < 1.5) {
            // Overrides the step limit and removes 25% of the current angle per tick: 20 degrees
            // becomes 15, then 11.25.
            delta = -runtime.steerOutputDeg * 0.25;  // 快速归零
        }
        // The result is clamped again because a lower cap at higher speed can leave an older angle
        // outside it.
        runtime.steerOutputDeg += delta;
        // 最终输出角度 clamp
        runtime.steerOutputDeg = Math.max(-steerCap, Math.min(steerCap, runtime.steerOutputDeg));

        // 出队并线保护：mergeSteerCap 限制方向盘角度
        if (runtime.mergeSteerCap >= 0) {
            // Applied after the speed cap, so a cap of 0 holds the wheels straight even when the
            // aim is off to one side.
            runtime.steerOutputDeg = Math.max(-runtime.mergeSteerCap,
                Math.min(runtime.mergeSteerCap, runtime.steerOutputDeg));
        }

        // ── 目标车速 ─────────────
        // 方向盘当前转角占 45° 的比例：0 = 直线，1 = 满舵
        double steerAbs = Math.abs(runtime.steerOutputDeg) / 45.0;
        // 弯道减速系数：追击 0.15，巡航 0.30
        double baseFactor = chaseMode ? 0.15 : 0.30;
        double corneringTarget; // = targetSpeed × (1 - baseFactor × steerAbs)
        // Example: cruising at target 100 with 18 degrees of steering: steerAbs 0.4 gives 100·(1 -
        // 0.12) = 88. Below 0.18 (about 8 degrees) there is no reduction.
        if (steerAbs < 0.18) {
            corneringTarget = targetSpeedKmh;  // 直线/微调不减速
        } else {
            corneringTarget = targetSpeedKmh * (1 - baseFactor * steerAbs);
        }

        // 跟车时距离越近越慢，防止追尾
        double approachFactor = 1.0;

        if (chaseMode) {
            // Example: 4 from the target gives factor 0.5; at 2 it is held at 0.4.
            if (runtime.chaseFollowSlow) {
                // 8 格内按距离比例减速，最低 40%
                approachFactor = Math.max(0.40, runtime.chaseDist / 8.0);
            } else if (aggression == 1 && distHoriz < 4.0) {
                // 激进 1：接近瞄准点时减速，最低 75%
                approachFactor = Math.max(0.75, distHoriz / 4.0);
            }
        }
        // Multiplies the cornering target by the approach factor, then by slipBoost and
        // aheadSlowFactor in turn.
        double effTarget = corneringTarget * approachFactor;
        // 尾流/抽头提速倍率
        effTarget *= runtime.slipBoost;
        // 前车接近速度因子
        effTarget *= runtime.aheadSlowFactor;
        // Corner cap: the trigger uses the same formula as computePursuitAim with this tick's
        // speed. Example: 25 from the waypoint with trigger 50 gives frac 0.5 and factor 0.40, so
        // at target 100 the speed is capped at 40.
        if (runtime.cornerBrake) {
            // 弯道减速：目标速度按到航点距离占触发距离的比例，在 25%~55% 之间
            double triggerDist = curSpeedKmh <= 80 ? 50 : 100 + (curSpeedKmh - 80) * 1.0;
            double cornerFrac = Math.min(1.0, distHoriz / triggerDist);  // 0=弯顶 → 1=trigger 外
            double cornerFactor = 0.25 + 0.30 * cornerFrac;
            effTarget = Math.min(effTarget, targetSpeedKmh * cornerFactor);
            // Re-armed on every corner tick, so the exit pulse counts from the last corner tick.
            runtime.cornerExitTimer = 10;  // 出弯后满油门 10 tick
        }
        // 越野降速（仅巡航模式）
        if (!chaseMode) effTarget *= runtime.offTrackFactor;
        else runtime.offTrackFactor = 1.0;
        // 复仇模式 6% 加速
        if (runtime.revengeTimer > 0) effTarget *= 1.06;
        // 平滑目标速度：降速快（每 tick 50%），加速慢（每 tick 15%）
        if (runtime.smoothTargetSpeed <= 0.01) {
            // A near-zero smoothed target (first tick, or after falling to about zero) jumps
            // straight to the new target.
            runtime.smoothTargetSpeed = effTarget;
        } else if (effTarget < runtime.smoothTargetSpeed) {
            // Example: smoothed 80 with target 40 gives 60; with target 120 the slow branch gives
            // 80·0.85 + 120·0.15 = 86.
            runtime.smoothTargetSpeed = runtime.smoothTargetSpeed * 0.5 + effTarget * 0.5;
        } else {
            runtime.smoothTargetSpeed = runtime.smoothTargetSpeed * 0.85 + effTarget * 0.15;
        }

        // ── 车速控制 ──────────────────────────
        double speedErr = runtime.smoothTargetSpeed - curSpeedKmh;
        // 刹车阈值：默认 -5 km/h，失误期间按系数放宽
        double mBrakeThr = -5.0 / runtime.mistakeBrakeFactor;
        // Three bands: above +2 accelerate, below the brake threshold brake, between them a small
        // throttle. Example: error 15 with no mistake gives 0.2 + 0.5 = 0.7; error 0 with
        // threshold -5 gives 5/7·0.25 ≈ 0.18.
        if (speedErr > 2.0) {
            // 需要加速：油门随速度差增大，失误期间按系数减小
            runtime.throttleOutput = Math.min(1.0, (0.2 + speedErr / 30.0) * runtime.mistakeThrottleFactor);
            runtime.brakeOutput = false;
        } else if (speedErr < mBrakeThr) {
            // 需要减速：松油门并刹车
            runtime.throttleOutput = 0;
            runtime.brakeOutput = true;
        } else {
            // 过渡区：小油门（最多 0.25），不刹车
            runtime.throttleOutput = Math.max(0, Math.min(0.25, (speedErr - mBrakeThr) / (2.0 - mBrakeThr) * 0.25) * runtime.mistakeThrottleFactor);
            runtime.brakeOutput = false;
        }
        // 弯道兜底刹车：弯道中速度超过目标速度 50% 就直接刹车
        if (runtime.cornerBrake && curSpeedKmh > targetSpeedKmh * 0.50 / runtime.mistakeBrakeFactor) {
            // Fallback: in a corner, any speed above half the mission target brakes regardless of
            // the controller; a mistake factor of 0.68 raises that limit to about 74% of the
            // target.
            runtime.throttleOutput = 0;
            runtime.brakeOutput = true;
        }
        // 出弯且前方无弯道时才恢复满油门
        if (!runtime.cornerBrake && runtime.cornerExitTimer > 0 && !runtime.cornerAhead) {
            // After a bend, the first 10 ticks with no corner flag and no bend ahead get full
            // throttle (scaled by any mistake), replacing whatever the controller chose.
            runtime.cornerExitTimer--;
            runtime.throttleOutput = Math.min(1.0, 1.0 * runtime.mistakeThrottleFactor);
            runtime.brakeOutput = false;
        } else if (!runtime.cornerBrake) {
            // Leaving the corner with a bend already ahead drops the pulse entirely.
            runtime.cornerExitTimer = 0;
        }

        // 慢速诊断：实际速度低于平滑目标的 60% 再减 5 时计数，
        //   在第 20、60 tick 及之后每 200 tick 输出一次
        if (curSpeedKmh < runtime.smoothTargetSpeed * 0.6 - 5) {
            // Example: with a smoothed target of 100, ticks below 55 km/h are counted; the log
            // prints at 20, 60, then 200, 400 and so on.
            runtime.slowStreak++;
            if (runtime.slowStreak == 60 || (runtime.slowStreak > 60 && runtime.slowStreak % 200 == 0) || runtime.slowStreak == 20) {
                double velMag = 0; String velDetail = "";
                try {
                    // velocity is read as a public field by reflection; its magnitude is turned
                    // from units per tick into km/h by 20·3.6.
                    Field vf = vehicle.getClass().getField("velocity");
                    Object v = vf.get(vehicle);
                    if (v instanceof Point3D pv) {
                        velMag = Math.sqrt(pv.x*pv.x + pv.y*pv.y + pv.z*pv.z) * 20 * 3.6;
                        velDetail = String.format("vx=%.2f vy=%.2f vz=%.2f", pv.x, pv.y, pv.z);
                    }
                } catch (Throwable ignored) {
                    velDetail = "N/A";
                }
                System.out.println(String.format("[AI-DRIVE] 慢速诊断 %s：spd=%.0f velKmh=%.1f(%s) effTarget=%.0f cornerBrk=%b slip=%.2f aheadSlow=%.2f mergeCap=%.0f thr=%.2f brk=%b eng=%s wallAhead=%b wallDist=%.1f",
                    vehicle.uniqueUUID.toString().substring(0,8), curSpeedKmh, velMag, velDetail, runtime.smoothTargetSpeed,
                    runtime.cornerBrake, runtime.slipBoost, runtime.aheadSlowFactor, runtime.mergeSteerCap,
                    runtime.throttleOutput, runtime.brakeOutput,
                    vehicle.engines.isEmpty() ? "无" : (vehicle.engines.get(0).running ? "转" : "停"),
                    runtime.wallAhead, runtime.wallDist));
            }
        } else {
            runtime.slowStreak = 0;
        }

        // ═══ 前方墙壁检测 + 避墙 ═══
        //   激进追击且距离目标 <25 格时，侧墙只做小幅转向限制
        boolean engagedInCombat = chaseMode && aggression >= 1 && runtime.chaseDist < 25;
        // Runs after the speed controller, so a wall ahead overrides throttle and brake, and its
        // steering changes apply to the final angle.
        applyWallAvoidance(vehicle, runtime, server, curSpeedKmh, engagedInCombat);

        // ── 发动机驱动：每 tick 确保发动机运转 ────
        //    running=true + 点火 + rpm 限制在 [idle, maxSafe] + 非倒车时空挡/倒挡则 shiftUp
        if (vehicle.engines != null && mission != null) {
            // Every tick, each engine is forced running with the ignition variable on and rpm
            // clamped between idle and max safe (defaults 1200 and 7600).
            for (PartEngine engine : vehicle.engines) {
                if (engine == null) continue;
                int idleRPM = 1200;
                int maxSafeRPM = 7600;
                try {
                    if (engine.definition != null) {
                        JSONPart def = engine.definition;
                        if (def.engine != null) {
                            if (def.engine.idleRPM > 0) idleRPM = def.engine.idleRPM;
                            if (def.engine.maxSafeRPM > 0) maxSafeRPM = def.engine.maxSafeRPM;
                        }
                    }
                } catch (Throwable ignored) {}
                // 确保点火开关打开
                try {
                    if (engine.magnetoVar != null && !engine.magnetoVar.isActive) {
                        engine.magnetoVar.setActive(true, true);
                    }
                } catch (Throwable ignored) {}
                // Set on every tick, whatever state the engine reached on its own.
                engine.running = true;
                if (engine.rpm < idleRPM) engine.rpm = idleRPM;
                // rpm 上限限制在 maxSafeRPM
                if (engine.rpm > maxSafeRPM) engine.rpm = maxSafeRPM;
                // gear<=0 且不在倒车脱困时挂前进挡
                try {
                    // Neutral or reverse gets one upshift unless a reverse recovery is running,
                    // which needs the reverse gear.
                    if (engine.currentGearVar != null
                            && engine.currentGearVar.currentValue <= 0
                            && runtime.reverseTimer <= 0) {
                        try { engine.shiftUp(); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
            // Vehicle-level flags are set each tick alongside the engine loop.
            try { vehicle.enginesOn = true; } catch (Throwable ignored) {}
            try { vehicle.enginesRunning = true; } catch (Throwable ignored) {}
        }

        // ── 变速箱控制 ────────────────────────
        handleShifting(vehicle, runtime);

        // 巡航模式倒车脱困：倒挡下给 0.6 油门
        if (!chaseMode && runtime.reverseTimer > 0) {
            // Cruise reverse lasts the 50 ticks set by the stuck check; handleShifting has already
            // moved toward reverse, and this throttle replaces any brake chosen above.
            runtime.reverseTimer--;
            runtime.throttleOutput = 0.6;
            runtime.brakeOutput = false;
        }
        // 激进 2 追击：距离目标极近且速度很低时倒车脱困
        if (chaseMode && aggression == 2) {
            // Aggression 2 reverse counts down here, since the cruise countdown above skips chase
            // mode.
            if (runtime.reverseTimer > 0) {
                runtime.reverseTimer--;
                runtime.throttleOutput = 0.6;
                runtime.brakeOutput = false;
            } else if (runtime.chaseDist < 3.5 && curSpeedKmh < targetSpeedKmh * 0.3) {
                // Starts 35 ticks of reverse when within 3.5 of the target and below 30% of the
                // target speed.
                runtime.reverseTimer = 35;
                System.out.println("[AI-DRIVE] 冲撞脱困触发：dist="
                    + String.format("%.1f", runtime.chaseDist)
                    + " spd=" + String.format("%.0f", curSpeedKmh));
            }
        }

        // ── 写入车辆动力变量 ─────────────
        writeVehicleVars(vehicle, runtime);

        // ── OBD 诊断：每秒一次状态快照 ─────────
        if (runtime.logCooldown > 0) {
            // The snapshot prints once every 21 ticks: the counter is set to 20 and must reach 0
            // first.
            runtime.logCooldown--;
        } else {
            runtime.logCooldown = 20;
            // 读引擎状态
            StringBuilder eng = new StringBuilder();
            if (vehicle.engines != null && !vehicle.engines.isEmpty()) {
                int ei = 0;
                for (PartEngine e : vehicle.engines) {
                    // A null engine still uses up an index, so the E numbers match positions in
                    // the engine list.
                    if (e == null) { ei++; continue; }
                    double gear = -999;
                    boolean mag = false;
                    // -999 means the gear was never read, -998 means the engine has no gear
                    // variable.
                    try { gear = e.currentGearVar != null ? e.currentGearVar.currentValue : -998; } catch (Throwable ex) {}
                    try { mag = e.magnetoVar != null && e.magnetoVar.isActive; } catch (Throwable ex) {}
                    eng.append("[E").append(ei).append("]")
                        .append("run=").append(e.running)
                        .append(" mag=").append(mag)
                        .append(" rpm=").append((int) e.rpm)
                        .append(" g=").append(String.format("%.0f", gear)).append(" ");
                    ei++;
                }
            } else {
                eng.append("ENGINES_EMPTY!");
            }
            // 读实际传给车的动力变量
            double rudderInVal = 0, rudderAngleVal = 0, throttleVal = 0, brakeVal = 0;
            boolean brakeActive = false;
            try { rudderInVal = vehicle.rudderInputVar.currentValue; } catch (Throwable ignored) {}
            try { rudderAngleVal = vehicle.rudderAngleVar.currentValue; } catch (Throwable ignored) {}
            try { throttleVal = vehicle.throttleVar.currentValue; } catch (Throwable ignored) {}
            try { brakeVal = vehicle.brakeVar.currentValue; brakeActive = vehicle.brakeVar.isActive; } catch (Throwable ignored) {}
            // 读燃料
            double fuelLvl = -1; int fuelMax = -1;
            try { if (vehicle.fuelTank != null) { fuelLvl = vehicle.fuelTank.getFluidLevel(); fuelMax = vehicle.fuelTank.getMaxLevel(); } } catch (Throwable ignored) {}
            // Mode label: chase0, chase1 or chase2 by aggression, or wp for cruise.
            String mode = chaseMode ? ("chase"+aggression) : "wp";
            System.out.println("[AI-DRIVE-V138] mode=" + mode + " idx=" + runtime.logIdx
                + " pos=(" + String.format("%.1f", pos.x) + "," + String.format("%.1f", pos.y) + "," + String.format("%.1f", pos.z) + ")"
                + " tgt=(" + String.format("%.1f", target.x) + "," + String.format("%.1f", target.z) + ")"
                + " dist=" + String.format("%.1f", distHoriz)
                + " cornerBrk=" + runtime.cornerBrake
                + " steerWant=" + String.format("%.1f°", runtime.steerOutputDeg)
                + " yawDiff=" + String.format("%.1f°", Math.toDegrees(yawDiffRad))
                + " rInVar=" + String.format("%.2f", rudderInVal)
                + " rAngVar=" + String.format("%.2f", rudderAngleVal)
                + " thrVar=" + String.format("%.2f", throttleVal)
                + " brkVar=" + String.format("%.2f", brakeVal) + "/" + brakeActive
                + " spd=" + String.format("%.0f/%.0f km/h", curSpeedKmh, effTarget)
                + " fuel=" + String.format("%.0f/%d", fuelLvl, fuelMax)
                + " vehicles.enginesOn=" + vehicle.enginesOn
                + " enginesRunning=" + vehicle.enginesRunning
                + " engines#=" + (vehicle.engines != null ? vehicle.engines.size() : 0)
                + " " + eng.toString().trim());
        }
    }

    // ═══════════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════════

    /** 从车辆 headingVector 取车辆 yaw 角（弧度） */
    private static double getVehicleYawRad(EntityVehicleF_Physics v) {
        try {
            Point3D hv = v.headingVector;
            // A heading whose horizontal parts are both within 1e-6 of zero yields 0; the negated
            // comparisons also send NaN parts to 0.
            if (hv == null || (!(Math.abs(hv.x) > 1e-6) && !(Math.abs(hv.z) > 1e-6))) return 0;
            // MTS yaw convention: atan2(headingX, headingZ)
            return Math.atan2(hv.x, hv.z);
        } catch (Throwable e) { return 0; }
    }

    /**
     * 启动所有发动机：确保 magneto 打开、running=true、rpm ≥ idleRPM，再调用 engine.startEngine()。
     * 返回是否存在至少一个发动机。
     */
    private static boolean tryStartAllEngines(EntityVehicleF_Physics vehicle) {
        boolean any = false;
        try {
            // No engines means no start attempt and a false result, which leaves the vehicle flags
            // untouched.
            if (vehicle.engines == null || vehicle.engines.isEmpty()) return false;
            for (PartEngine engine : vehicle.engines) {
                if (engine == null) continue;
                // any becomes true at the first non-null engine, even if its start call later
                // throws.
                any = true;
                // 读 idleRPM（JSONPart.engine.idleRPM），默认 1200
                int idleRPM = 1200;
                try {
                    if (engine.definition != null) {
                        JSONPart def = engine.definition;
                        if (def.engine != null && def.engine.idleRPM > 0) idleRPM = def.engine.idleRPM;
                    }
                } catch (Throwable ignored) {}
                // 确保 magneto 打开
                if (engine.magnetoVar != null && !engine.magnetoVar.isActive) {
                    // This ignition call is outside a local try, so a failure here ends the loop
                    // through the outer catch.
                    engine.magnetoVar.setActive(true, true);
                }
                engine.running = true;
                if (engine.rpm < idleRPM) engine.rpm = idleRPM;
                // The start call comes after running and rpm are set, and its errors are ignored
                // per engine.
                try { engine.startEngine(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return any;
    }

    /**
     * 前方墙壁检测：沿车辆朝向在前方、左前、右前取 5 个采样点，
     * 每点检测离地 0~2 格的方块是否有碰撞箱。
     * 正前方有墙 → 刹车并按侧墙情况打方向；
     * 追击交战中只有侧墙 → 限制朝墙方向的转向。
     * 结果记入 runtime.wallAhead / runtime.wallDist。
     */
    private static void applyWallAvoidance(EntityVehicleF_Physics vehicle, RuntimeState runtime,
                                            MinecraftServer server, double curSpeedKmh,
                                            boolean engagedInCombat) {
        if (server == null || vehicle.position == null) return;
        // 倒车脱困中不检测
        if (runtime.reverseTimer > 0) return;
        // Uses the level where the scan last found the vehicle, otherwise the overworld.
        ServerLevel level = VEHICLE_LEVELS.getOrDefault(vehicle.uniqueUUID, server.m_129783_());
        if (level == null) return;
        double yawRad = getVehicleYawRad(vehicle);
        // Forward is (sin yaw, cos yaw), matching atan2(x, z); the lateral axis is (cos yaw, -sin
        // yaw).
        double cosY = Math.cos(yawRad), sinY = Math.sin(yawRad);
        double baseX = vehicle.position.x;
        double baseY = vehicle.position.y;
        double baseZ = vehicle.position.z;
        // 采样点：[前向距离, 横向偏移]
        double fwdFar = Math.max(8.0, curSpeedKmh * 0.2);   // 80km/h=16 格，120=24
        // Example: at 50 km/h fwdFar is 10 and fwdMid 6; at 100 km/h they are 20 and 12.
        double fwdMid = Math.max(5.0, curSpeedKmh * 0.12);
        // Five samples: one straight ahead at fwdFar, two at fwdMid 2.5 to each side, two at
        // 0.6·fwdFar 4 to each side.
        double[][] samples = {
            { fwdFar, 0 },
            { fwdMid, -2.5 }, { fwdMid, 2.5 },
            { fwdFar * 0.6, -4.0 }, { fwdFar * 0.6, 4.0 },
        };
        boolean wallAhead = false;
        boolean wallLeft = false, wallRight = false;
        double nearestWallDist = 999;
        for (double[] s : samples) {
            // Converts each sample from vehicle-relative forward and lateral distances into world
            // x and z.
            double wx = baseX + sinY * s[0] + cosY * s[1];
            double wz = baseZ + cosY * s[0] - sinY * s[1];
            // 检测离地 0、1、2 格
            for (int dy = 0; dy <= 2; dy++) {
                // Checks three block heights starting at the vehicle's base height.
                BlockPos bp = new BlockPos((int)Math.floor(wx), (int)Math.floor(baseY + dy), (int)Math.floor(wz));
                BlockState bs;
                try { bs = level.m_8055_(bp); } catch (Throwable t) { continue; }
                boolean solid;
                // A block counts as solid when both state checks agree; if the shape query throws,
                // only the first check decides.
                try { solid = !bs.m_60795_() && !bs.m_60812_(level, bp).m_83281_(); } catch (Throwable t) { solid = !bs.m_60795_(); }
                if (solid) {
                    // d is the horizontal distance to the sample point, not to the block itself.
                    double d = Math.sqrt((wx - baseX) * (wx - baseX) + (wz - baseZ) * (wz - baseZ));
                    if (d < nearestWallDist) nearestWallDist = d;
                    // 横向偏移 0 = 正前，<0 = 左，>0 = 右
                    if (s[1] == 0) wallAhead = true;
                    else if (s[1] < 0) wallLeft = true;
                    else wallRight = true;
                    // The first solid height settles the sample, so the higher blocks are not
                    // checked.
                    break;
                }
            }
        }
        // Logs every tick while the shared throttle is at zero.
        if (runtime.logCooldown <= 0) {
            System.out.println(String.format("[AI-WALL] %s spd=%.0f yaw=%.2f pos=(%.1f,%.1f,%.1f) fwdFar=%.1f wallAhead=%b wallL=%b wallR=%b wallDist=%.1f",
                vehicle.uniqueUUID.toString().substring(0, 8), curSpeedKmh, yawRad,
                baseX, baseY, baseZ, fwdFar,
                wallAhead, wallLeft, wallRight, nearestWallDist));
        }
        // Stored for the stuck recovery and mistake gating on the next tick.
        runtime.wallAhead = wallAhead;
        runtime.wallDist = nearestWallDist;
        // ── 正前方有墙：刹车 ──
        if (wallAhead) {
            // Left-only walls force at least +12 degrees of steering and right-only walls at most
            // -12; with both or neither side blocked, the angle is left as it is.
            runtime.throttleOutput = 0;
            runtime.brakeOutput = true;
            // 只有一侧有墙时向另一侧打方向
            if (wallLeft && !wallRight) runtime.steerOutputDeg = Math.max(runtime.steerOutputDeg, 12);
            else if (wallRight && !wallLeft) runtime.steerOutputDeg = Math.min(runtime.steerOutputDeg, -12);
        } else if (engagedInCombat) {
            // ── 追击交战中：限制朝侧墙方向的转向 ──
            if (wallLeft) runtime.steerOutputDeg = Math.max(runtime.steerOutputDeg, -3);
            // In combat, a left wall keeps steering at or above -3 and a right wall at or below
            // +3.
            if (wallRight) runtime.steerOutputDeg = Math.min(runtime.steerOutputDeg, 3);
        }
    }

    /** 变速箱换挡逻辑：按 RPM 升降挡，弯道刹车时降挡，倒车脱困时挂倒挡 */
    private static void handleShifting(EntityVehicleF_Physics vehicle, RuntimeState runtime) {
        // 弯道刹车中跳过换挡冷却，以便立刻降挡
        boolean cornerDownshift = runtime.cornerBrake;
        // 冷却中跳过（防频繁换挡），弯道刹车和倒车脱困除外
        if (runtime.shiftCooldown > 0 && !cornerDownshift && runtime.reverseTimer <= 0) {
            // The cooldown only counts down on ticks that skip shifting.
            runtime.shiftCooldown--;
            return;
        }
        // Without engines there is nothing to shift, and the cooldown is not touched.
        if (vehicle.engines == null || vehicle.engines.isEmpty()) return;

        for (PartEngine engine : vehicle.engines) {
            if (engine == null || engine.currentGearVar == null) continue;

            double gear = engine.currentGearVar.currentValue;
            double rpm = engine.rpm;
            // Gear count comes from the engine, with 6 as the default when it reports none.
            int maxForwardsGear = engine.forwardsGears > 0 ? (int) engine.forwardsGears : 6;

            // Defaults of 9000 and 1200 apply when the definition gives no value.
            int maxSafeRPM = 9000;
            int idleRPM = 1200;
            try {
                if (engine.definition != null) {
                    JSONPart partDef = engine.definition;
                    if (partDef.engine != null) {
                        if (partDef.engine.maxSafeRPM > 0) maxSafeRPM = partDef.engine.maxSafeRPM;
                        if (partDef.engine.idleRPM > 0) idleRPM = partDef.engine.idleRPM;
                    }
                }
            } catch (Throwable ignored) {}

            boolean shifted = false;
            if (runtime.reverseTimer > 0) {
                // 倒车脱困：逐级降到倒挡（-1）
                if (gear > -1) shifted = engine.shiftDown();
                // Steps down one gear toward -1; during reverse the cooldown check above is
                // skipped, so it keeps stepping every tick until reverse is reached.
                if (shifted) { runtime.shiftCooldown = 6; return; }
                // An engine already in reverse moves on to the next engine.
                continue;
            }
            // 弯道刹车中：RPM 未过高时降一挡
            if (runtime.cornerBrake && gear > 1 && rpm < maxSafeRPM * 0.85) {
                // Example: with a max safe rpm of 7600, a corner downshift only happens below 6460
                // rpm.
                shifted = engine.shiftDown();
                if (shifted) {
                    runtime.shiftCooldown = 6;
                    if (runtime.logCooldown <= 0) {
                        System.out.println(String.format("[AI-DRIVE] 弯道降挡: gear=%.0f→%.0f rpm=%.0f spd<=%s cornerBrk",
                            gear, gear - 1, rpm, "Y"));
                    }
                    // Returns after the first successful shift, so at most one engine shifts per
                    // tick.
                    return;
                }
            }
            // Normal rules: neutral or reverse shifts up; above 85% rpm shift up until the top
            // gear; below 40% shift down, but not below gear 1. Example with 9000: up above 7650,
            // down below 3600.
            if (gear <= 0) {
                // 空挡或倒挡：挂前进挡
                shifted = engine.shiftUp();
            } else if (rpm > maxSafeRPM * 0.85 && gear < maxForwardsGear) {
                shifted = engine.shiftUp();
            } else if (rpm < maxSafeRPM * 0.40 && gear > 1) {
                shifted = engine.shiftDown();
            }

            if (shifted) {
                // A regular shift blocks further shifting for 20 ticks, unless a corner or reverse
                // bypasses it.
                runtime.shiftCooldown = 20;
                return;
            }
        }
    }

    /**
     * 写入 MTS 内置动力变量（方向盘角度取负写入）。
     */
    private static void writeVehicleVars(EntityVehicleF_Physics vehicle, RuntimeState runtime) {
        try {
            // The sign is flipped, so a positive steerOutputDeg becomes a negative rudder value.
            double deg = -runtime.steerOutputDeg;
            vehicle.rudderInputVar.setTo(deg, true);
            // The same angle is written to both the input and the angle variable.
            vehicle.rudderAngleVar.setTo(deg, true);
            vehicle.throttleVar.setTo(runtime.throttleOutput, true);
            if (runtime.brakeOutput) {
                // Braking sets both the value and the active flag; releasing clears both.
                vehicle.brakeVar.setTo(1.0, true);
                vehicle.brakeVar.setActive(true, true);
            } else {
                vehicle.brakeVar.setTo(0.0, true);
                vehicle.brakeVar.setActive(false, true);
            }
        } catch (Throwable t) {
            if (runtime.logCooldown <= 0) {
                System.err.println("[AI-DRIVE] Write vars failed: " + t.getMessage());
                // Failed writes log at most once per 40 ticks through the shared throttle.
                runtime.logCooldown = 40;
            }
        }
    }

    /** 归一化角度差到 [-π, π] */
    private static double normalizeAngleRad(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        // Each loop pass shifts by a full turn; example 4 rad becomes about -2.28, and -4 becomes
        // about 2.28.
        return a;
    }
}
