package com.zaldelor.aplussdk.base.common;

/**
 * 关闭方式
 * CloseAll直接关闭所有窗口
 * Back 返回
 * None 什么都不处理
 */
public enum APJCloseType {
    /**
     * Declaration order fixes ordinal() and values(), and reordering changes both.
     */
    CloseAll, Back, None
}
