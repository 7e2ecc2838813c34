package net.minecraftforge.fml.loading;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Stand-in of Forge's mod loading, not Forge. From a mod jar (or its classes folder, already on the
 * class path): the mod ids in META-INF/mods.toml; each @Mod class with one of those ids constructed
 * while FMLJavaModLoadingContext.get() hands it its own mod bus; each @Mod.EventBusSubscriber of
 * those mods registered on the bus it names, for the side that runs; then RegisterEvent on every
 * mod bus. Classes are scanned with ASM so that none (a mixin least of all) loads unless it is used.
 */
public class ModJarLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    /** Returns the constructed mods by id. */
    public static Map<String, Object> load(Path modJar, Dist side) throws Exception {
        try (FileSystem jar = Files.isDirectory(modJar) ? null : FileSystems.newFileSystem(modJar)) {
            Path root = jar == null ? modJar : jar.getPath("/");
            Set<String> ids = new LinkedHashSet<>();
            Matcher m = MOD_ID.matcher(Files.readString(root.resolve("META-INF/mods.toml")));
            while (m.find()) ids.add(m.group(1));

            List<Class<?>> annotated = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                    if (node.visibleAnnotations != null && node.visibleAnnotations.stream()
                            .anyMatch(a -> a.desc.startsWith("Lnet/minecraftforge/fml/common/Mod"))) {
                        annotated.add(Class.forName(node.name.replace('/', '.'), false, ModJarLoader.class.getClassLoader()));
                    }
                }
            }

            Map<String, Object> mods = new LinkedHashMap<>();
            Map<String, FMLJavaModLoadingContext> contexts = new LinkedHashMap<>();
            for (Class<?> c : annotated) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value())) continue;
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
                FMLJavaModLoadingContext.set(context);
                contexts.put(mod.value(), context);
                mods.put(mod.value(), c.getConstructor().newInstance());
            }
            for (Class<?> c : annotated) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !contexts.containsKey(sub.modid()) || !Arrays.asList(sub.value()).contains(side)) continue;
                if (sub.bus() == Mod.EventBusSubscriber.Bus.MOD) contexts.get(sub.modid()).getModEventBus().register(c);
                else MinecraftForge.EVENT_BUS.register(c);
            }
            for (FMLJavaModLoadingContext context : contexts.values()) {
                context.getModEventBus().post(new RegisterEvent());
            }
            return mods;
        }
    }
}
