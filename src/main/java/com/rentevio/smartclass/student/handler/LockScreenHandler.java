package com.rentevio.smartclass.student.handler;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;

/**
 * Locks the student's screen while the teacher locks the class: a full-screen window over every
 * screen takes all touches and keys until the teacher unlocks (TASK_LOCK_ALL).
 */
public class LockScreenHandler extends SwitchButtonHandler {

    public LockScreenHandler() {
        super(MsgSwitchButton.TASK_LOCK_ALL, R.layout.tasks_lock_screen, true);
    }

    @Override
    protected boolean isActivated(MsgSwitchButtonState state) {
        return state.taskLockAllActivated;
    }
}
