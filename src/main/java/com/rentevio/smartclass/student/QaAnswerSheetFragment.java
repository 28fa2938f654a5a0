/*
 * Builds a quiz answer sheet from its arguments (question type, question count and options per
 * question) with one inflated row per question, and turns the student's input into one answer
 * string per row when submitted. Submission goes to the target fragment if it implements
 * AnswerSubmitListener, otherwise to the host activity if that does. Each row's answer is built by
 * walking its view tree in child order: a checked button adds "1", an unchecked one "0", and a
 * text field its trimmed text. setSubmitEnabled and trySubmit let the host lock the sheet or
 * submit from code.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.PasswordEncoder;

public class QaAnswerSheetFragment extends android.support.v4.app.Fragment {
  private LinearLayout answerSheet;
  private View submitButton;

  /**
   * answers holds one string per question row in display order, or is null when the sheet has no
   * rows.
   */
  interface AnswerSubmitListener {
    void onAnswersSubmitted(QaAnswerSheetFragment fragment, String answers[]);
  }

  /**
   * Both fields are set in onCreateView, so calling this earlier throws a NullPointerException.
   */
  public void setSubmitEnabled(boolean enabled) {
    submitButton.setEnabled(enabled); // 设置提交按钮
    setViewEnabled(answerSheet, enabled); // 设置所有选项
  }

  private String[] collectAnswers() {
    // Returns null, not an empty array, when there are no rows, as with a question count of 0 or a
    // type that adds none.
    final int count = answerSheet.getChildCount();
    String[] answers = null;
    if(count > 0) {
      answers = new String[count];
      for(int i = 0; i < count; i++) {
        answers[i] = readAnswer(answerSheet.getChildAt(i));
      }
    }
    return answers;
  }

  private void notifySubmit() {
    final android.support.v4.app.FragmentActivity activity = getActivity();
    if(activity != null) {
      android.support.v4.app.Fragment fragment = getTargetFragment();
      // The target fragment wins over the activity; if neither implements the listener, or the
      // fragment is detached, the click is dropped without notice.
      if(fragment != null && fragment instanceof AnswerSubmitListener) {
        ((AnswerSubmitListener) fragment).onAnswersSubmitted(this, collectAnswers());
      } else if(activity instanceof AnswerSubmitListener) {
        ((AnswerSubmitListener) activity).onAnswersSubmitted(this, collectAnswers());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View ret = inflater.inflate(R.layout.qa_fragment_answer_sheet, container, false);
    answerSheet = ret.findViewById(R.id.answerSheet);
    answerSheet.setOrientation(LinearLayout.VERTICAL);
    submitButton = ret.findViewById(R.id.submit);
    submitButton.setActivated(true);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        notifySubmit();
      }
    });
    Bundle args = getArguments();
    if(args != null) {
      // A missing or unknown "qa_type" makes valueOf throw; the exception is logged, type stays
      // null and no rows are added. LongBlank and Photo also add no rows.
      QuestionType type = null;
      try {
        type = QuestionType.valueOf(args.getString("qa_type"));
      } catch(Exception e) {
        e.printStackTrace();
      }
      // Both counts default to 0, which leaves the sheet empty.
      int optionCount = args.getInt("qa_option_count", 0);
      int questionCount = args.getInt("qa_question_count", 0);
      if(QuestionType.SingleChoice == type) {
        addSingleChoiceOptions(inflater, questionCount, optionCount);
      } else if(QuestionType.MultipleChoice == type) {
        addMultipleChoiceOptions(inflater, questionCount, optionCount);
      } else if(QuestionType.YesNo == type) {
        addYesNoOptions(inflater, questionCount);
      } else if(QuestionType.Blank == type) {
        addBlankOptions(inflater, questionCount);
      }
    }
    return ret;
  }

  private void addYesNoOptions(LayoutInflater inflater, int count) {
    final Context context = inflater.getContext();
    for(int i = 0; i < count; i++) {
      View item = inflater.inflate(R.layout.qa_options_yes_no, answerSheet, false);
      ((TextView) item.findViewById(R.id.index)).setText(String.valueOf(i + 1));
      RadioGroup options = item.findViewById(R.id.options);
      // The yes/no layout must already hold two RadioButtons as the first two children of its
      // group; only their backgrounds are set here.
      RadioButton rb1 = (RadioButton) options.getChildAt(0);
      rb1.setBackground(PasswordEncoder.getTintedDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
      RadioButton rb2 = (RadioButton) options.getChildAt(1);
      rb2.setBackground(PasswordEncoder.getTintedDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
      answerSheet.addView(item);
    }
  }

  private void addBlankOptions(LayoutInflater inflater, int count) {
    for(int i = 0; i < count; i++) {
      View item = inflater.inflate(R.layout.qa_options_blank, answerSheet, false);
      ((TextView) item.findViewById(R.id.index)).setText(String.valueOf(i + 1));
      answerSheet.addView(item);
    }
    // Blank rows are shown with no dividers between them.
    answerSheet.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
  }

  private void addSingleChoiceOptions(LayoutInflater inflater, int count, int optionsCount) {
    final Context context = inflater.getContext();
    for(int i = 0; i < count; i++) {
      View item = inflater.inflate(R.layout.qa_options_single_choice, answerSheet, false);
      ((TextView) item.findViewById(R.id.index)).setText(String.valueOf(i + 1));
      RadioGroup options = item.findViewById(R.id.options);
      for(int j = 0; j < optionsCount; j++) {
        RadioButton option = (RadioButton) inflater.inflate(R.layout.qa_radio_button, options, false);
        // Options are lettered from A, so optionsCount must be at most 26; charAt past Z throws
        // StringIndexOutOfBoundsException.
        option.setText(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(j)));
        option.setBackground(PasswordEncoder.getTintedDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
        options.addView(option);
      }
      answerSheet.addView(item);
    }
  }

  private void addMultipleChoiceOptions(LayoutInflater inflater, int count, int optionsCount) {
    final Context context = inflater.getContext();
    for(int i = 0; i < count; i++) {
      View item = inflater.inflate(R.layout.qa_options_multiple_choice, answerSheet, false);
      ((TextView) item.findViewById(R.id.index)).setText(String.valueOf(i + 1));
      LinearLayout options = item.findViewById(R.id.options);
      // Same lettering as single choice, but CheckBoxes in a LinearLayout let the student pick
      // several options per row.
      for(int j = 0; j < optionsCount; j++) {
        CheckBox option = (CheckBox) inflater.inflate(R.layout.qa_check_box, options, false);
        option.setText(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(j)));
        option.setBackground(PasswordEncoder.getTintedDrawable(context, R.drawable.ic_qa_option, R.color.qa_option));
        options.addView(option);
      }
      answerSheet.addView(item);
    }
  }

  /**
   * Recursion enables or disables only leaf views; the ViewGroups themselves keep their own
   * enabled state.
   */
  private void setViewEnabled(View view, boolean enabled) {
    if(view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for(int i = 0; i < viewGroup.getChildCount(); i++) {
        setViewEnabled(viewGroup.getChildAt(i), enabled);
      }
    } else {
      view.setEnabled(enabled);
    }
  }

  /**
   * Example: a single-choice row with four options and C picked gives "0010", and a
   * multiple-choice row with A and C picked gives "1010". The row's index TextView is neither a
   * CompoundButton nor an EditText, so it adds "". A blank row gives the field's trimmed text.
   */
  private String readAnswer(View view) {
    if(view instanceof ViewGroup) {
      String ans = "";
      ViewGroup group = (ViewGroup) view;
      for(int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        ans += readAnswer(child);
      }
      return ans;
    } else if(view instanceof CompoundButton) {
      return ((CompoundButton) view).isChecked() ? "1" : "0";
    } else if(view instanceof EditText) {
      return ((EditText) view).getText().toString().trim();
    }
    return "";
  }

  public boolean trySubmit() {
    // Submits only when the button is enabled and visible. performClick goes through the same
    // notifySubmit path as a tap; the return value tells the caller whether that happened.
    if(submitButton.isEnabled() && submitButton.getVisibility() == View.VISIBLE) {
      submitButton.performClick();
      return true;
    }
    return false;
  }
}
