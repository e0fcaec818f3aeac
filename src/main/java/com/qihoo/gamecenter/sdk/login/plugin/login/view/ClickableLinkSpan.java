/*
 * An abstract clickable text span; subclasses supply the click handling.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.text.style.ClickableSpan;

public abstract class ClickableLinkSpan extends ClickableSpan {
}
