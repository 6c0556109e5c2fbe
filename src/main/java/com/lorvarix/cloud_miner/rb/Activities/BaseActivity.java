/*
 * Gives subclasses one shared loading dialog: showProgressDialog opens a spinner the user can't
 * cancel, and hideProgressDialog dismisses the last one opened.
 */
package com.lorvarix.cloud_miner.rb.Activities;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    public void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, null, "Loading...", true, false);
    }

    public void hideProgressDialog() {
        progressDialog.dismiss();
    }
}
