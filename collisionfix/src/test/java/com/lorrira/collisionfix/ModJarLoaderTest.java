/*
 * Loads the mod's compiled classes the way Forge does for a dedicated server and checks the
 * results: both mods are constructed, the remote item is registered, and /autodrive answers. It
 * also shows that the client-only screen opener is not subscribed on this side, so scheduling an
 * open and posting a client tick leaves no screen open.
 */
package com.lorrira.collisionfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.lorrira.collisionfix.autodrive.AutoDriveItem;
import com.lorrira.collisionfix.autodrive.AutoDriveScreenOpener;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.ModJarLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import talsaro.ForgePackLoader;

/** The mod jar's contents loaded as Forge loads them, on a dedicated server. */
class ModJarLoaderTest {

    @Test
    void loaderConstructsBothModsRegistersTheItemAndCommandButNoClientSubscriber() throws Exception {
        // The map is keyed by mod id, and the values are the constructed mod instances.
        Map<String, Object> mods = ModJarLoader.load(Path.of("target", "classes"), Dist.DEDICATED_SERVER);
        // Sorting the ids makes the check independent of the order in which the loader found the
        // mods.
        assertEquals(List.of("collisionfix", "talsaro"), mods.keySet().stream().sorted().toList());
        assertInstanceOf(CollisionFix.class, mods.get("collisionfix"));
        assertInstanceOf(ForgePackLoader.class, mods.get("talsaro"));

        AutoDriveItem item = assertInstanceOf(AutoDriveItem.class, CollisionFix.AUTO_DRIVE_REMOTE.get());
        assertEquals(1, item.getMaxStackSize());
        // The same instance must be reachable through the registry under
        // "collisionfix:auto_drive_remote", not only through the RegistryObject.
        assertEquals(item, ForgeRegistries.ITEMS.getValue("collisionfix:auto_drive_remote"));

        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = server.addPlayer("Driver", 0, 64, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // A result of 1 shows that the command was registered through RegisterCommandsEvent and
        // that status found the remote in the main hand.
        assertEquals(1, server.runCommand(player, "autodrive status"));

        Minecraft client = new Minecraft(480, 320);
        AutoDriveScreenOpener.scheduleOpen(player.m_21205_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // In AutoDriveScreenTest, f_91080_ is where the opened panel appears. It stays null here
        // because the client tick handler was not registered for a dedicated server.
        assertNull(client.f_91080_);
    }
}
