/*
 * Single-constant enum whose only automation type is INTERNAL.
 */
package com.lorrovia.myorderliness.t800.ai;

enum AutomationType { INTERNAL }
