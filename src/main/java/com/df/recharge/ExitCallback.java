/*
 * Recharge.exitConfirm calls it only when the quit screen answers quit true.
 */
package com.df.recharge;

public interface ExitCallback {
    void onConfirmExit();
}
