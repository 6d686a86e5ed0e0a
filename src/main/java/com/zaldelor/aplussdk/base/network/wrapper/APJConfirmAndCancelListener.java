/*
 * Handler for a two-button dialog, with one method for each button.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

// 确认框的确认和取消
public interface APJConfirmAndCancelListener {
    void onConfirmTap();

    void onCancelTap();
}
