package com.lorrira.collisionfix.mixins;

import java.util.Set;

import minecrafttransportsimulator.baseclasses.BoundingBox;
import minecrafttransportsimulator.entities.components.AEntityE_Interactable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AEntityE_Interactable.class)
public abstract class VehicleCollisionMixin {

    @Shadow public Set<BoundingBox> collisionBoxes;
    @Shadow public BoundingBox encompassingBox;

    /**
     * 重写 updateEncompassingBox 方法让包围盒完全包含所有碰撞盒
     */
    @Inject(method = "updateEncompassingBox", at = @At("HEAD"), cancellable = true)
    private void injectUpdateEncompassingBox(CallbackInfo ci) {
        // 如果没有碰撞盒，使用原版方法
        if (collisionBoxes == null || collisionBoxes.isEmpty()) {
            // Returning without cancelling lets the original method compute the box.
            return;
        }

        // 计算所有碰撞盒的边界
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (BoundingBox box : collisionBoxes) {
            minX = Math.min(minX, box.globalCenter.x - box.widthRadius);
            maxX = Math.max(maxX, box.globalCenter.x + box.widthRadius);
            minY = Math.min(minY, box.globalCenter.y - box.heightRadius);
            maxY = Math.max(maxY, box.globalCenter.y + box.heightRadius);
            minZ = Math.min(minZ, box.globalCenter.z - box.depthRadius);
            maxZ = Math.max(maxZ, box.globalCenter.z + box.depthRadius);
        }
        // Radii are half extents, e.g. boxes spanning x -1..3 give widthRadius 2 and center x 1.
        double newWidth = (maxX - minX) / 2.0;
        double newHeight = (maxY - minY) / 2.0;
        double newDepth = (maxZ - minZ) / 2.0;
        encompassingBox.widthRadius = newWidth;
        encompassingBox.heightRadius = newHeight;
        encompassingBox.depthRadius = newDepth;
        encompassingBox.globalCenter.x =  (minX + maxX) / 2.0;
        encompassingBox.globalCenter.y =  (minY + maxY) / 2.0;
        encompassingBox.globalCenter.z =  (minZ + maxZ) / 2.0;
        // Cancelling skips the original method so it cannot overwrite these values.
        ci.cancel();
    }
}
