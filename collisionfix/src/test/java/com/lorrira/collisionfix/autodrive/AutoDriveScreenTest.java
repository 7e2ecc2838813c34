/*
 * Loads the mods for the client side, then plays text lines into a game whose printed output is
 * captured. It checks that using the remote opens the panel at the end of a client tick, that each
 * button sends the command it names, that the nearest-target buttons choose correctly and say when
 * there is none, and that the status lines render. The game is shared by all tests, so positions
 * and speed are moved or reset to keep tests apart.
 */
package com.lorrira.collisionfix.autodrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Game;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.ModJarLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The control panel in the stand-in game, with the mods loaded for a client. */
class AutoDriveScreenTest {
    /**
     * Collects everything the game prints; play resets it for each call, so each result holds only
     * that call's output.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        // Loading for the client side registers the client tick handler that opens the panel.
        ModJarLoader.load(Path.of("target", "classes"), Dist.CLIENT);
        game = new Game(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines and returns what the game printed for them. */
    private static String play(String... lines) {
        OUT.reset();
        for (String line : lines) game.handle(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Opens the panel, presses the button and returns the command it sent. */
    private static String press(String label) {
        // Opens the panel with "use" then "tick", presses the button, and cuts out the command
        // after the 8-character "[send] /" prefix. If nothing was sent, the whole printout is
        // returned so callers can check the chat reply instead.
        String printed = play("use", "tick", "press " + label);
        int at = printed.indexOf("[send] /");
        return at < 0 ? printed : printed.substring(at + 8, printed.indexOf('\n', at));
    }

    @Test
    void useOpensThePanelAtTheClientTickEndUnlessAScreenIsOpen() {
        game.client.m_91152_(null);
        play("use");
        // "use" only schedules the panel; it appears at the next tick.
        assertNull(game.client.f_91080_);
        play("tick");
        Screen panel = assertInstanceOf(AutoDriveScreen.class, game.client.f_91080_);
        play("use", "tick");
        // A second use while the panel is open keeps the same instance and does not replace it.
        assertSame(panel, game.client.f_91080_);
        game.client.m_91152_(null);
    }

    @Test
    void buttonsSendTheCommandsTheyName() {
        String[][] buttons = {{"▶ 启动 AI", "autodrive start"}, {"刷新状态", "autodrive status"},
            {"添加航点", "autodrive add"}, {"航点列表", "autodrive list"}, {"清除航点", "autodrive clear"},
            {"停止追逐", "autodrive chase off"}};
        for (String[] b : buttons) assertEquals(b[1], press(b[0]));
        // Each press sends its command and leaves no screen open afterwards.
        assertNull(game.client.f_91080_);

        play("/autodrive speed 80");
        // From 80, the arrow buttons send 90 and 70, a step of 10. From 15, ◀ sends 10 rather than
        // 5. The speed is set back to 80 for the tests that follow.
        assertEquals("autodrive speed 90", press("▶"));
        play("/autodrive speed 80");
        assertEquals("autodrive speed 70", press("◀"));
        play("/autodrive speed 15");
        assertEquals("autodrive speed 10", press("◀"));
        play("/autodrive speed 80");
    }

    @Test
    void nearestButtonsChaseTheNearestPlayerOrVehicleOrSayThereIsNone() {
        // Moving far from the other tests' players and vehicles makes the "none nearby" replies
        // depend only on this test.
        play("tp 1000 64 1000");
        assertTrue(press("跟随 最近玩家").contains("[chat] 附近没有其他玩家"));
        assertTrue(press("冲撞 最近AI车").contains("[chat] 附近 50 格内没有其他车辆"));

        play("player Far 1000 64 1030", "player Near 1000 64 1010");
        // Near is 10 blocks away and Far is 30, so Near is chosen; 挤压 sends aggression 1.
        assertEquals("autodrive chase Near 1", press("挤压 最近玩家"));
        String near = play("vehicle 1005 64 1000").split(" uuid ")[1].trim();
        play("vehicle 1020 64 1000");
        // The vehicle at 5 blocks beats the one at 20, and 冲撞 sends aggression 2.
        assertEquals("autodrive chase vehicle " + near + " 2", press("冲撞 最近AI车"));
    }

    @Test
    void renderDrawsBothStatusLines() {
        // Clearing waypoints and the chase first makes the status lines deterministic: stopped, 80
        // km/h, no waypoints.
        String printed = play("/autodrive clear", "/autodrive chase off", "use", "tick", "screen");
        assertTrue(printed.contains("| ● 已停止  速度: 80 km/h"), printed);
        assertTrue(printed.contains("| 未绑定  航点: 0 (右键车辆绑定)"), printed);
        game.client.m_91152_(null);
    }

    @Test
    void nearestVehicleButtonSkipsEveryVehicleOfTheFleet() {
        play("tp 3000 64 3000");
        String[] first = play("vehicle 3004 64 3000").trim().split(" ");
        String[] second = play("vehicle 3006 64 3000").trim().split(" ");
        String[] third = play("vehicle 3030 64 3000").trim().split(" ");
        play("click " + first[1], "click " + second[1]);
        // Clicking binds the vehicles at 4 and 6 blocks, so the nearest vehicle not in the fleet
        // is the one at 30 blocks, within 50. Field 3 of its spawn line is its UUID, and 跟随 sends
        // aggression 0.
        assertEquals("autodrive chase vehicle " + third[3] + " 0", press("跟随 最近AI车"));
    }
}
