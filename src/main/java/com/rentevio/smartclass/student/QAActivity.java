/*
 * Lets a student answer a question session. Intent extras give the session id, a question-type
 * ordinal, option and question counts, and an optional content image. showAnswerSheet sizes and
 * fills a side panel with a QaAnswerSheetFragment; the panel is a right-hand drawer when the
 * layout has a DrawerLayout, and otherwise a fixed column next to the content. Answers leave in
 * two ways. Key codes from the sheet are sent to the teacher at once. A screenshot taken from the
 * drawing fragment's submit tool is uploaded by FTP, and its answer message, which carries the
 * image's HTTP URL, waits in pendingAnswer until the upload completes. A later intent without a
 * valid session, arriving while a session is set, stops the session by asking the sheet to submit.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.drawing.ExportListener;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;

import java.io.File;
import java.io.FileNotFoundException;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.ftp.FTPUploadRequest;
import net.gotev.uploadservice.ftp.UnixPermissions;

public class QAActivity extends BaseActivity implements DrawerLayout.DrawerListener, QaAnswerSheetFragment.AnswerSubmitListener {
    /**
     * A single tag is used both to install the sheet fragment and to find it again.
     */
    private static final String answerFragmentTag = QaAnswerSheetFragment.class.getName();
    /**
     * Builds the upload notification settings: one title for every status, no click intent, and
     * clearing on action. Progress, completed, error and cancelled each get their own message,
     * icon and colour.
     */
    private static UploadNotificationConfig buildUploadConfig(final Context context, final int titleId) {
        final Resources resources = context.getResources();
        final UploadNotificationConfig config = new UploadNotificationConfig();
        config.setTitleForAllStatuses(resources.getString(titleId))
                .setRingToneEnabled(false)
                .setClickIntentForAllStatuses(null)
                .setClearOnActionForAllStatuses(true);
        config.getProgress().message = resources.getString(R.string.uploadservice_uploading);
        config.getProgress().iconResourceID = R.drawable.ic_upload;
        config.getProgress().iconColorResourceID = Color.BLUE;
        config.getCompleted().message = resources.getString(R.string.uploadservice_upload_success);
        config.getCompleted().iconResourceID = R.drawable.ic_upload_success;
        config.getCompleted().iconColorResourceID = Color.GREEN;
        config.getError().message = resources.getString(R.string.uploadservice_upload_error);
        config.getError().iconResourceID = R.drawable.ic_upload_error;
        config.getError().iconColorResourceID = Color.RED;
        config.getCancelled().message = resources.getString(R.string.uploadservice_upload_cancelled);
        config.getCancelled().iconResourceID = R.drawable.ic_cancelled;
        config.getCancelled().iconColorResourceID = Color.YELLOW;
        return config;
    }

    /**
     * Zero until the first valid session arrives; the answer messages carry this id.
     */
    private long sessionId;
    private FrameLayout contentLayer, answerSheetLayer;

    private DrawerLayout drawerLayout;
    private View arrow;
    private DrawingFragment drawingFragment;
    /**
     * Set when an upload starts and sent on completion. It is cleared by either path, so it is
     * sent at most once.
     */
    private MsgHDQAAnswer pendingAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_qa);

        contentLayer = findViewById(R.id.contentLayer);
        answerSheetLayer = findViewById(R.id.answerSheetLayer);

        // The drawing fragment is declared in the layout. Its added submit tool starts a
        // screenshot answer and is shown activated from the start.
        drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        final View submitBtn = drawingFragment
                .addTool(R.mipmap.ic_qa_submit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        captureAnswer();
                    }
                });
        submitBtn.setActivated(true);

        drawerLayout = findViewById(R.id.drawerLayout);
        // The layout may have no DrawerLayout, so every use of drawerLayout and arrow below is
        // guarded by this null check. The scrim alpha of 50 out of 255 only lightly darkens the
        // content.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(this);
            drawerLayout.setScrimColor(Color.argb(50, 0, 0, 0));
            arrow = findViewById(R.id.arrow);
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            });
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the latest one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored here
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * Hides any soft keyboard left open for this window once the answer sheet slides away.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Works out the panel width. Choice types add one option gap per option beyond two. For
     * example, with 4 options the width is the minimum width plus 2 gaps, while 1 or 2 options
     * give just the minimum. Yes/no and blank types use the minimum width. Any other type gets
     * width 0, which locks the drawer closed and hides the arrow.
     */
    private void showAnswerSheet(long sessionId, QuestionType type, int optionCount, int questionCount, String contentUrl) {
        this.sessionId = sessionId;
        final Resources resources = getResources();
        int answerSheetWidth =  resources.getDimensionPixelSize(R.dimen.answer_sheet_min_width);
        final int optionGap = resources.getDimensionPixelSize(R.dimen.answer_sheet_option_width);
        if (QuestionType.SingleChoice == type || QuestionType.MultipleChoice == type) {
            answerSheetWidth += Math.max(0, (optionCount - 2) * optionGap);
        } else if (QuestionType.YesNo == type || QuestionType.Blank == type) {
            // these types use the minimum width
        } else {
            answerSheetWidth = 0;
        }
        if (answerSheetWidth > 0) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.openDrawer(Gravity.END);
                arrow.setVisibility(View.VISIBLE);
            }
        } else {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                arrow.setVisibility(View.GONE);
            }
        }
        // In a drawer only the width is set. Without one, the content's right margin is set to the
        // panel width so the two sit side by side; a width of 0 gives the content the full screen.
        if (drawerLayout != null) {
            final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            lp.width = answerSheetWidth;
            answerSheetLayer.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            lp.width = answerSheetWidth;
            answerSheetLayer.setLayoutParams(lp);
            lp = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
            lp.rightMargin = answerSheetWidth;
            contentLayer.setLayoutParams(lp);
        }
        // A new sheet replaces any earlier one, receiving the type name and the counts as
        // arguments.
        final QaAnswerSheetFragment fragment = new QaAnswerSheetFragment();
        final Bundle args = new Bundle();
        args.putString("qa_type", type.name());
        args.putInt("qa_option_count", optionCount);
        args.putInt("qa_question_count", questionCount);
        fragment.setArguments(args);
        // The drawing area is editable only for LongBlank and Photo questions; other types answer
        // on the sheet alone.
        drawingFragment.setEditingEnabled(QuestionType.LongBlank == type || QuestionType.Photo == type);
        if (contentUrl != null) {
            drawingFragment.showImage(Uri.parse(contentUrl));
        }
        getSupportFragmentManager().beginTransaction()
                .replace(answerSheetLayer.getId(), fragment, answerFragmentTag)
                .commit();
    }

    /**
     * A valid start needs an id above 0 and an ordinal inside QuestionType.values(). For example,
     * -1 or a value equal to the number of types fails the check. A failed check while a session
     * is already set is handled as a stop request. With no session set, it is ignored.
     */
    private void handleIntent(Intent intent) {
        final long id = intent.getLongExtra("qa_session_id", 0L);
        final int typeIndex = intent.getIntExtra("qa_type_index", -1);
        final QuestionType types[] = QuestionType.values();
        if (id > 0 && typeIndex >= 0 && typeIndex < types.length) {
            final int optionCount = intent.getIntExtra("qa_option_count", 0);
            final int questionCount = intent.getIntExtra("qa_question_count", 0);
            final String contentUrl = intent.getStringExtra("content_url");
            showAnswerSheet(id, types[typeIndex], optionCount, questionCount, contentUrl);
        } else if (sessionId > 0) {
            // The stop turns off editing, then asks the sheet to submit. The snackbar and drawer
            // close happen only if trySubmit returns true.
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    drawingFragment.setEditingEnabled(false);

                    final QaAnswerSheetFragment fragment = findAnswerFragment();
                    if (fragment != null && fragment.trySubmit()) {
                        Snackbar.make(contentLayer, R.string.qa_submit_stoped, Snackbar.LENGTH_LONG).show();
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.END);
                        }
                    }
                }
            });
        }
    }

    /**
     * Null key codes are ignored. Submit is turned off before sending so the same answers are not
     * sent twice.
     */
    @Override
    public void onAnswersSubmitted(final QaAnswerSheetFragment fragment, final String keyCodes[]) {
        if (keyCodes != null) {
            fragment.setSubmitEnabled(false);
            final MsgHDQAAnswer answer = new MsgHDQAAnswer();
            answer.id = sessionId;
            answer.keyCodes = keyCodes;
            sendToTeacher(answer);
        }
    }

    /**
     * Uploads the screenshot by FTP. Host, port and user:password come from the session's FTP url parsed
     * as a URI. The answer message is held back until the upload completes.
     */
    private void uploadImage(final File file) {
        final StudentController controller = App.getRemoteService();
        if (controller != null) {
            final String ftpUrl = controller.getFtpUrl();
            final String httpUrl = controller.getHttpUrl();
            // Both URLs are needed: the FTP one for the upload, and the HTTP one for the address
            // stored in the answer.
            if (ftpUrl == null || httpUrl == null) {
                showSubmitError(R.string.qa_submit_failure);
                return;
            }

            final Uri u = Uri.parse(ftpUrl);
            // The FTP url must include user info of the form "user:pass". For example, "u:p"
            // splits into ["u", "p"]. A url without user info, or without a colon in it, throws
            // here.
            final String userInfo[] = u.getUserInfo().split(":");
            // The file keeps its own name under the .temp/public folder on the server.
            final String dstPath = ".temp/public/" + file.getName();

            // Up to 3 retries, 5000 ms connect and socket timeouts, and permissions 777 on any
            // directories created.
            final FTPUploadRequest request = new FTPUploadRequest(this, u.getHost(), u.getPort())
                    .setMaxRetries(3)
                    .setNotificationConfig(buildUploadConfig(this, R.string.ftp_upload))
                    .setUsernameAndPassword(userInfo[0], userInfo[1])
                    .setCreatedDirectoriesPermissions(new UnixPermissions("777"))
                    .setSocketTimeout(5000)
                    .setConnectTimeout(5000)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                            // Every upload result goes through runWhenResumed before it touches
                            // the UI.
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    showSubmitError(R.string.qa_submit_failure);
                                }
                            });
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    onSubmitSuccess();
                                }
                            });
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    showSubmitError(R.string.qa_submit_cancelled);
                                }
                            });
                        }
                    });
            try {
                request.addFileToUpload(file.getAbsolutePath(), dstPath);
                // The pending answer is filled in before startUpload returns, so it is in place
                // for the completion callback. It also records the upload task id.
                pendingAnswer = new MsgHDQAAnswer();
                pendingAnswer.id = sessionId;
                // The image URL is the session's HTTP url with dstPath appended, e.g.
                // ".temp/public/a.jpg" added after its path.
                pendingAnswer.imageUrl = Uri.withAppendedPath(Uri.parse(httpUrl), dstPath).toString();
                pendingAnswer.uploadTaskId = request.startUpload();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Passing 0 resets the state without showing a toast.
                showSubmitError(0);
            }
        } else {
            // No service: nothing can be uploaded, so the submit fails and editing returns.
            showSubmitError(R.string.qa_submit_failure);
        }
    }

    /**
     * Returns null when no sheet has been installed under the tag yet.
     */
    private QaAnswerSheetFragment findAnswerFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(answerFragmentTag);
        return fragment != null ? (QaAnswerSheetFragment) fragment : null;
    }

    /**
     * Drops any held answer and gives editing back so the student can try again. An id of 0 skips
     * the toast.
     */
    private void showSubmitError(int errorId) {
        pendingAnswer = null;
        drawingFragment.setEditingEnabled(true);
        if (errorId != 0) {
            Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns off the sheet's submit, then sends the held answer once and clears it.
     */
    private void onSubmitSuccess() {
        QaAnswerSheetFragment fragment = findAnswerFragment();
        if (fragment != null) {
            fragment.setSubmitEnabled(false);
        }
        if (pendingAnswer != null) {
            sendToTeacher(pendingAnswer);
            pendingAnswer = null;
        }
    }

    /**
     * Editing is turned off before capture so the drawing cannot change while the screenshot is
     * taken. If the export fails, showSubmitError turns editing back on; if it succeeds, the file
     * goes on to uploadImage.
     */
    private void captureAnswer() {
        drawingFragment.setEditingEnabled(false);
        drawingFragment.requestScreenshot(70, new ExportListener() {

            @Override
            public void onExportFailed() {
                showSubmitError(R.string.qa_submit_failure);
            }

            @Override
            public void onExportComplete(File file) {
                uploadImage(file);
            }
        });
    }
}
