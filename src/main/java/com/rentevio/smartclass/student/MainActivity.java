package com.rentevio.smartclass.student;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.rentevio.smartclass.student.chat.ChatActivity;

/**
 * The launcher screen: whether the student is in a class, the teacher, the class and the score,
 * and the way to the screens nothing else opens.
 */
public class MainActivity extends BaseActivity implements SessionListener, App.RemoteListener {
    /**
     * Preference: the teacher's server address; when set, the service connects there instead of
     * finding the server on the network.
     */
    static final String PREF_FIXED_SERVER_IP = "fixed_server_ip";

    private TextView statusView;
    private TextView teacherView;
    private TextView classView;
    private TextView scoreView;
    private TextView chatButton;
    private StudentController controller;
    /**
     * Shows how many chat messages are unread on the chat button.
     */
    private final ProgressListener chatUnread = new ProgressListener() {
        @Override
        public void onUnreadChanged(StudentController svc, int unread, int groupUnread) {
            chatButton.setText(unread > 0 ? getString(R.string.main_chat_unread, unread) : getString(R.string.my_chat));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_main);
        statusView = findViewById(R.id.main_status);
        teacherView = findViewById(R.id.main_teacher);
        classView = findViewById(R.id.main_class);
        scoreView = findViewById(R.id.main_score);
        findViewById(R.id.main_teacher_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askTeacherAddress();
            }
        });
        chatButton = findViewById(R.id.main_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ChatActivity.class));
            }
        });
        App.setConnectedListener(this);
        if (App.getRemoteService() != null) {
            onRemoteConnected(App.getRemoteService());
        }
    }

    @Override
    public void onRemoteConnected(StudentController controller) {
        if (this.controller == null) {
            this.controller = controller;
            controller.addSessionListener(this);
            controller.addProgressListener(chatUnread);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.addProgressListener(chatUnread);
        }
    }

    @Override
    protected void onDestroy() {
        App.setConnectedListener(null);
        if (controller != null) {
            controller.removeSessionListener(this);
            controller.addProgressListener(null);
        }
        super.onDestroy();
    }

    private void askTeacherAddress() {
        final EditText input = new EditText(this);
        input.setHint(R.string.main_teacher_address_hint);
        input.setText(App.getPrefs().getString(PREF_FIXED_SERVER_IP, ""));
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_teacher_address)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = input.getText().toString().trim();
                        App.getPrefs().edit().putString(PREF_FIXED_SERVER_IP, address).apply();
                        if (controller != null && !TextUtils.isEmpty(address)) {
                            controller.connectServer(address);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onConnected(StudentController ctrl) {
        statusView.setText(R.string.student_notification_online);
        onJoinedClass(ctrl.getClassName(), ctrl.getTeacherName(), ctrl.getStudentName(), ctrl.getAvatar());
        onScoreChanged(ctrl.getScore());
    }

    /**
     * Receives the session's class name, the teacher's name, the student's name and avatar.
     */
    @Override
    public void onJoinedClass(String className, String teacherName, String studentName, String avatar) {
        teacherView.setText(getString(R.string.main_teacher, teacherName));
        classView.setText(getString(R.string.main_class, className));
    }

    @Override
    public void onDisconnected(StudentController ctrl) {
        statusView.setText(R.string.student_notification_offline);
        teacherView.setText(null);
        classView.setText(null);
        scoreView.setText(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.student_menu_portal, menu);
        getMenuInflater().inflate(R.menu.student_menu_drawing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.main_group_portal, SmartClassApi.getInstance().isLoggedIn());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SmartClassApi api = SmartClassApi.getInstance();
        int id = item.getItemId();
        if (id == R.id.main_menu_login) {
            startActivity(new Intent(this, UserLoginActivity.class));
        } else if (id == R.id.main_menu_drawing) {
            startActivity(new Intent(this, DrawingActivity.class));
        } else if (id == R.id.main_menu_passwd) {
            startActivity(new Intent(this, PasswdActivity.class));
        } else if (id == R.id.main_menu_micro_video) {
            CloudMediaActivity.openMicroVideo(this);
        } else if (id == R.id.main_menu_class_video) {
            CloudMediaActivity.openClassVideo(this);
        } else if (id == R.id.main_menu_note) {
            CloudMediaActivity.openNotes(this);
        } else if (id == R.id.main_menu_portal) {
            WebBrowser.launch(this, api.getAutoLoginUrl(), getString(R.string.main_menu_portal));
        } else if (id == R.id.main_menu_wrong_questions) {
            WebBrowser.launch(this, api.getWrongQuestionUrl(), getString(R.string.main_menu_wrong_questions));
        } else if (id == R.id.main_menu_homework) {
            WebBrowser.launch(this, api.getWorkListUrl(), getString(R.string.main_menu_homework));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onScoreChanged(int score) {
        scoreView.setText(getString(R.string.main_score, score));
    }
}
