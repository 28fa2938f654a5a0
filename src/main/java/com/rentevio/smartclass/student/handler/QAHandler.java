package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.content.Intent;

import com.comm.net.msg.Message2;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.QAActivity;
import com.rentevio.smartclass.student.StudentController;
import com.remote.core.Peer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens and closes the question-answering screen (MsgQA). A question (REQ_START, answered with
 * RSP_START, or SET_CONTENT) carries in content a JSON object with QAActivity's extras:
 * qa_session_id, qa_type_index, qa_option_count, qa_question_count and content_url. STOP_ANSWER
 * ends the answering (the sheet submits what it holds); REQ_CLOSE, or the session's end, closes it.
 */
public class QAHandler extends FeatureModule {
    private boolean open;

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (!(message instanceof MsgQA)) {
            return false;
        }
        MsgQA qa = (MsgQA) message;
        Context context = App.getInstance();
        Intent intent = new Intent(context, QAActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (qa.action == MsgQA.REQ_START || qa.action == MsgQA.SET_CONTENT) {
            String error = null;
            try {
                JSONObject content = new JSONObject(qa.content != null ? qa.content : "");
                intent.putExtra("qa_session_id", content.getLong("qa_session_id"))
                        .putExtra("qa_type_index", content.getInt("qa_type_index"))
                        .putExtra("qa_option_count", content.optInt("qa_option_count"))
                        .putExtra("qa_question_count", content.optInt("qa_question_count"))
                        .putExtra("content_url", content.optString("content_url", null));
                context.startActivity(intent);
                open = true;
            } catch (JSONException e) {
                error = e.getMessage();
            }
            if (qa.action == MsgQA.REQ_START) {
                MsgQA reply = new MsgQA();
                reply.action = MsgQA.RSP_START;
                reply.err = error;
                StudentController controller = App.getRemoteService();
                if (controller != null) {
                    controller.send(null, reply);
                }
            }
        } else if (qa.action == MsgQA.STOP_ANSWER && open) {
            // an intent without a question stops the one shown
            context.startActivity(intent);
        } else if (qa.action == MsgQA.REQ_CLOSE) {
            stop(context);
        }
        return true;
    }

    @Override
    public void stop(Context context) {
        if (open) {
            open = false;
            BaseActivity.launchClearingTask(context, QAActivity.class);
        }
    }
}
