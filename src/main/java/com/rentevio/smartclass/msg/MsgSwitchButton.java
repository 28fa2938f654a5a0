/*
 * Message asking to close (0) or open (1) the task named by taskId, or reporting an error (2)
 * whose text goes in err. The task ids are the constants listed, and they are not contiguous.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * 按键被按下或被点亮
 */
public class MsgSwitchButton extends Message2 {
    public static final int ACTION_REQ_CLOSE = 0;
    public static final int ACTION_REQ_OPEN = 1;
    public static final int ACTION_RSP_ERROR = 2;

    public static final int TASK_MARKER = 0;
    public static final int TASK_TEST = 1;
    public static final int TASK_RACE = 2;
    public static final int TASK_STATIC_SCREEN = 3;
    public static final int TASK_REVIEW = 4;
    public static final int TASK_DESKTOP_LIVE = 5;
    public static final int TASK_LOCK_ALL = 9;
    public static final int TASK_RANDOM = 11;

    public int action;
    public int taskId;
    public String err;

    public MsgSwitchButton() {
    }

    /**
     * Builds a request in one step; err is left null.
     */
    public MsgSwitchButton(int action, int taskId) {
        this.action = action;
        this.taskId = taskId;
    }
}
