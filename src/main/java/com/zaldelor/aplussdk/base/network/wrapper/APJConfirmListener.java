/*
 * Handler for a dialog that offers only a confirm button.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

// 确认框的确认
public interface APJConfirmListener {
    void onConfirmTap();
}
