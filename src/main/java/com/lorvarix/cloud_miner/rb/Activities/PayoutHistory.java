/*
 * Hosts WithdrawalsFragment as the whole content view, with no layout of its own, and narrows it
 * to one user by passing the uid as an argument.
 */
package com.lorvarix.cloud_miner.rb.Activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.lorvarix.cloud_miner.rb.Fragments.WithdrawalsFragment;

/** The signed-in user's own withdrawals. */
public class PayoutHistory extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        // The key must be "UID", the name WithdrawalsFragment reads; without it every user's
        // withdrawals would be listed.
        args.putString("UID", FirebaseAuth.getInstance().getCurrentUser().getUid());
        Fragment fragment = new WithdrawalsFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
