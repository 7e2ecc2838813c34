package com.lorrira.collisionfix;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("collisionfix")
public class CollisionFix {
    public static final String MOD_ID = "collisionfix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public CollisionFix() {
        // 注册事件
        MinecraftForge.EVENT_BUS.register(this);
        LOGGER.info("Vehicle Collision Fix loaded - Using precise collision boxes");
    }
}
