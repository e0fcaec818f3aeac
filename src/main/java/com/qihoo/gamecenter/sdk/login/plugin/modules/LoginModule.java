/*
 * A marker type with no methods that groups the login plug-in's modules.
 */
package com.qihoo.gamecenter.sdk.login.plugin.modules;

public interface LoginModule {
}
