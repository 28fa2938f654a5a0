/*
 * Message with one activation flag per task button: desktop live, race, lock all, test and random;
 * each starts false.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * 各按键的激活状态
 */
public class MsgSwitchButtonState extends Message2 {
    public boolean taskDesktopLiveActivated;
    public boolean taskRaceActivated;
    public boolean taskLockAllActivated;
    public boolean taskTestActivated;
    public boolean taskRandomActivated;

    public MsgSwitchButtonState() {
    }
}
