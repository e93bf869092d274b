/*
 * Stand-in for MobTools' R helper: the same helpers as ResHelper under the name that part of this
 * SDK calls.
 */
package com.mob.tools.utils;

public class R extends ResHelper {
}
