/*
 * Finishes itself right after BaseActivity's onCreate, so starting it shows no screen.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;

/**
 * 空的Activity
 *
 */
public class EmptyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
