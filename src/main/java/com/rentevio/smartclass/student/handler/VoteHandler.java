package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.comm.net.msg.Message2;
import com.rentevio.smartclass.msg.MsgVote;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.VoteActivity;
import com.remote.core.Peer;

/**
 * Opens the vote screen with the teacher's candidates (MsgVote ACTION_START) and closes it
 * (ACTION_STOP, or the session's end).
 */
public class VoteHandler extends FeatureModule {
    private boolean open;

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (!(message instanceof MsgVote)) {
            return false;
        }
        MsgVote vote = (MsgVote) message;
        if (vote.action == MsgVote.ACTION_START) {
            Context context = App.getInstance();
            context.startActivity(new Intent(context, VoteActivity.class)
                    .putExtra("candidates", (Parcelable[]) vote.candidates)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            open = true;
        } else if (vote.action == MsgVote.ACTION_STOP) {
            stop(App.getInstance());
        }
        return true;
    }

    @Override
    public void stop(Context context) {
        if (open) {
            open = false;
            BaseActivity.launchClearingTask(context, VoteActivity.class);
        }
    }
}
