/*
 * Two constants that separate a simulated action from an executed one.
 */
package com.lorrovia.myorderliness.t800.ai;

enum Action { SIMULATE, EXECUTE }
