package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.MixinAgent;
import net.minecraftforge.fml.loading.ModJarLoader;

/**
 * Stand-in of the game's start (Minecraft with Forge), not the game:
 * java -jar stubs.jar MOD_JAR. Puts the mod jar on the class path, applies the mixin configs its
 * manifest names, loads its mods for the client, then plays the text-mode Game on standard input.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        if (args.length != 1 || MixinAgent.instrumentation == null) {
            System.err.println("usage: java -jar stubs.jar MOD_JAR < session.txt");
            System.exit(2);
        }
        Path modJar = Path.of(args[0]);
        JarFile jar = new JarFile(modJar.toFile());
        MixinAgent.instrumentation.appendToSystemClassLoaderSearch(jar);
        String configs = jar.getManifest().getMainAttributes().getValue("MixinConfigs");
        if (configs != null) MixinAgent.start(List.of(configs.split(",")));
        ModJarLoader.load(modJar, Dist.CLIENT);
        new Game(System.out).play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
