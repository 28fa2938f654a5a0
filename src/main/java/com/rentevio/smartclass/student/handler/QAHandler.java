package com.rentevio.smartclass.student.handler;

/**
 * Opens and closes the question-answering screen (MsgQA).
 */
public class QAHandler extends FeatureModule {
}
