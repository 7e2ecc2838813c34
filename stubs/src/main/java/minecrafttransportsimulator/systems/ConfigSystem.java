package minecrafttransportsimulator.systems;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of Immersive Vehicles, not the mod: only what the collision fix and AutoDrive use. */
public class ConfigSystem {
    public static final Settings settings = new Settings();

    public static class Settings {
        public final Fuel fuel = new Fuel();
    }

    public static class Fuel {
        /** Fuel type to the fluids that count as it, with their potency. */
        public final Map<String, Map<String, Double>> fuels = new HashMap<>();
    }
}
