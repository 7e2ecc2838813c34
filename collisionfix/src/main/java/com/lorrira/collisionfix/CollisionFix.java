/*
 * Mod entry point: it registers the remote item through a deferred item register and hooks three
 * server events on the Forge bus. Commands are added to the dispatcher, the end of each server
 * tick drives the AI vehicles through PathWaypointStore, and server shutdown releases the chunks
 * that store has forced loaded. Binding vehicles by right click is handled by
 * RightClickVehicleBinder, which is registered as a class.
 */
package com.lorrira.collisionfix;

import com.lorrira.collisionfix.autodrive.AutoDriveCommand;
import com.lorrira.collisionfix.autodrive.AutoDriveItem;
import com.lorrira.collisionfix.autodrive.PathWaypointStore;
import com.lorrira.collisionfix.autodrive.RightClickVehicleBinder;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CollisionFix.MOD_ID)
public class CollisionFix {
    public static final String MOD_ID = "collisionfix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Entries added here become real items only once the register is attached to the mod event bus
     * in the constructor.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * The supplier runs at registration time, so the AutoDriveItem instance should be read through
     * this RegistryObject, not captured when the class loads.
     */
    public static final RegistryObject<Item> AUTO_DRIVE_REMOTE =
            ITEMS.register("auto_drive_remote", () -> new AutoDriveItem(new Item.Properties().m_41487_(1)));

    public CollisionFix() {
        // Without this attachment the deferred entries above are never registered.
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Registering the instance subscribes the non-static handlers below, while the binder is
        // registered as a class, so only its static handlers are picked up.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(RightClickVehicleBinder.class);
        LOGGER.info("Vehicle Collision Fix + AutoDrive (V85-style baseline) loaded");
    }

    // 注册 /autodrive 命令（参数是 Dispatcher）
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        AutoDriveCommand.register(event.getDispatcher());
        LOGGER.info("[AI-DRIVE] /autodrive command registered");
    }

    // 服务器tick事件（循环路径驾驶）— 全量轮询所有车辆
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both START and END phases, so this filter makes the vehicle pass run
        // once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Any error from the vehicle pass is caught and logged by its message only, so it does not
        // escape the event handler and the next tick runs the pass again.
        try {
            PathWaypointStore.tickAllVehicles();
        } catch (Throwable t) {
            LOGGER.error("[AI-DRIVE] Error in server tick: {}", t.getMessage());
        }
    }

    // 服务器关闭：释放 AI 强加载区块（强加载存入存档，重启后无人认领）
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        PathWaypointStore.releaseAllForcedChunks();
    }
}
