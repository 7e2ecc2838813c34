/*
 * Replaces AEntityE_Interactable.updateEncompassingBox, whenever collision boxes exist, with the
 * axis-aligned union of those boxes. The injection runs at the method head, writes radii and
 * center into encompassingBox, then cancels; with a null or empty collisionBoxes it returns
 * without cancelling, so the original method runs.
 */
package com.lorrira.collisionfix.mixins;

import java.util.Set;

import minecrafttransportsimulator.baseclasses.BoundingBox;
import minecrafttransportsimulator.entities.components.AEntityE_Interactable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AEntityE_Interactable.class, remap = false)
public abstract class VehicleCollisionMixin {

    /**
     * Shadowed fields bind to the target class's own fields, so reads and writes act on the real
     * entity state.
     */
    @Shadow
    public Set<BoundingBox> collisionBoxes;

    @Shadow
    public BoundingBox encompassingBox;

    /**
     * 用所有碰撞盒重新计算包围盒;没有碰撞盒时交回原方法处理。
     */
    @Inject(method = "updateEncompassingBox", at = @At("HEAD"), cancellable = true)
    private void injectUpdateEncompassingBox(CallbackInfo ci) {
        if (collisionBoxes == null || collisionBoxes.isEmpty()) {
            return;
        }

        // -Double.MAX_VALUE, not Double.MIN_VALUE, is the lowest start because MIN_VALUE is the
        // smallest positive double; the first box always replaces these seeds.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (BoundingBox box : collisionBoxes) {
            minX = Math.min(minX, box.globalCenter.x - box.widthRadius);
            maxX = Math.max(maxX, box.globalCenter.x + box.widthRadius);
            minY = Math.min(minY, box.globalCenter.y - box.heightRadius);
            maxY = Math.max(maxY, box.globalCenter.y + box.heightRadius);
            minZ = Math.min(minZ, box.globalCenter.z - box.depthRadius);
            maxZ = Math.max(maxZ, box.globalCenter.z + box.depthRadius);
        }

        // Half-extents: boxes spanning x from -1 to 3 give widthRadius 2 and center x 1.
        double newWidth = (maxX - minX) / 2.0;
        double newHeight = (maxY - minY) / 2.0;
        double newDepth = (maxZ - minZ) / 2.0;

        encompassingBox.widthRadius = newWidth;
        encompassingBox.heightRadius = newHeight;
        encompassingBox.depthRadius = newDepth;

        // The existing globalCenter is mutated in place rather than reassigned.
        encompassingBox.globalCenter.x = (minX + maxX) / 2.0;
        encompassingBox.globalCenter.y = (minY + maxY) / 2.0;
        encompassingBox.globalCenter.z = (minZ + maxZ) / 2.0;

        // Cancelling skips the original body so it cannot overwrite these values.
        ci.cancel();
    }

}
