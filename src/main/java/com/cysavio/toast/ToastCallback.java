/*
 * Action run when a prompt button is pressed, used as ToastInfo's OK or cancel handler.
 */
package com.cysavio.toast;

public interface ToastCallback {
    void onClick();
}
