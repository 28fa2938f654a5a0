/*
 * Shows a dialog whose content is a single-line text field, taking its input type and starting
 * text from the "input_type" and "default_content" arguments; callers read the result back with
 * getInputText.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rentevio.bdwmzz.student.R;

public class InputDialogFragment extends com.avast.android.dialogs.fragment.SimpleDialogFragment {
  private EditText inputField;
  private String currentText;

  @Override
  protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
    // getInputText reads this field, so it works only after build has run; with no arguments the
    // field keeps the input type and text from its layout.
    inputField = (EditText) getActivity().getLayoutInflater().inflate(R.layout.edit_text, null);
    inputField.setMaxLines(1);
    com.avast.android.dialogs.core.BaseDialogFragment.Builder ret = super.build(builder);
    ret.setView(inputField);

    Bundle bundle = getArguments();
    if(bundle != null) {
      // Missing keys fall back to plain text and an empty string; selecting all after focusing
      // lets the first keystroke replace the default.
      int inputType = bundle.getInt("input_type", EditorInfo.TYPE_CLASS_TEXT);
      inputField.setInputType(inputType);
      this.currentText = bundle.getString("default_content", "");
      inputField.setText(this.currentText);
      inputField.requestFocus();
      inputField.selectAll();
    } else {
      this.currentText = "";
    }
    return ret;
  }

  public String getInputText() {
    this.currentText = this.inputField.getText().toString();
    return this.currentText;
  }
}
