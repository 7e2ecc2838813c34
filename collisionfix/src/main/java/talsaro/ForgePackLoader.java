/*
 * Registers an empty Forge mod under the id talsaro.
 */
package talsaro;

import net.minecraftforge.fml.common.Mod;

@Mod("talsaro")
public class ForgePackLoader {
    /**
     * Forge calls this constructor when loading; it does nothing.
     */
    public ForgePackLoader() {}
}
