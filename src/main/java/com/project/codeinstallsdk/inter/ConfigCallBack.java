/*
 * A marker interface with no methods to implement.
 */
package com.project.codeinstallsdk.inter;

public interface ConfigCallBack {
}
