package com.rentevio.smartclass.student;

/**
 * Matched by name from qa_type. LongBlank and Photo add no answer rows.
 */
enum QuestionType {
  /**
   * 单选题
   */
  SingleChoice,

  /**
   * 多选题
   */
  MultipleChoice,

  /**
   * 判断题
   */
  YesNo,

  /**
   * 填空题
   */
  Blank,

  /**
   * 长篇填空题
   */
  LongBlank,

  /**
   * 拍照上传题
   */
  Photo,
}
