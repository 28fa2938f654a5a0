package com.rentevio.smartclass.student.handler;

import android.view.View;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.StudentController;

/**
 * Takes part in the teacher's race (answer first): while the race is open (TASK_RACE) a button
 * floats over every screen; pressing it tells the teacher, once.
 */
public class RaceHandler extends SwitchButtonHandler {

    public RaceHandler() {
        super(MsgSwitchButton.TASK_RACE, R.layout.tasks_race, false);
    }

    @Override
    protected boolean isActivated(MsgSwitchButtonState state) {
        return state.taskRaceActivated;
    }

    @Override
    protected void onViewCreated(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudentController controller = App.getRemoteService();
                if (controller != null) {
                    controller.send(null, new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_OPEN, MsgSwitchButton.TASK_RACE));
                }
                setShown(false);
            }
        });
    }
}
