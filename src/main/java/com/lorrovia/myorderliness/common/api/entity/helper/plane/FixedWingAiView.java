/*
 * Lets callers ask whether a fixed-wing vehicle is currently flown by AI.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

/// Mixin 实现的别名接口
public interface FixedWingAiView {
  boolean myorderliness$isAiFlight();
}
