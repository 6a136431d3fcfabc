package org.cocos2dx.lua;

/**
 * Marks the bridge classes that the native side calls by name.
 */
public @interface LDPProtect {
}
