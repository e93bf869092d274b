/*
 * Stand-in for MobCommons' tag of this SDK's product: DeviceAuthorizer is asked for the device id
 * on its behalf.
 */
package com.mob.commons;

public class SHAREREC {
}
