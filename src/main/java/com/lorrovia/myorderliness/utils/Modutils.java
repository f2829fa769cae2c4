/*
 * Holds the mod id, a shared logger, and a mutable static flag that gates path-debug logging.
 */
package com.lorrovia.myorderliness.utils;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public class Modutils {
    public static final String MODID = "myorderliness";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** 寻路诊断日志开关。 */
    public static boolean PATH_DEBUG = true;
}
