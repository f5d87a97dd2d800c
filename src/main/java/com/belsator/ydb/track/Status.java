package com.belsator.ydb.track;

/**
 * STARTING and STOPPING mark transitions; STARTED, STOPPED and ERROR are resting states.
 */
public enum Status {

    /**
     * 启动中
     */
    STARTING,

    /**
     * 正在停止
     */
    STOPPING,

    /**
     * 已启动
     */
    STARTED,

    /**
     * 已停止
     */
    STOPPED,

    /**
     * 异常
     */
    ERROR
}
