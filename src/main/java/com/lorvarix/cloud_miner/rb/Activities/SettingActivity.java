/*
 * Loads the current username into the one-field form with a single read. On Save it writes the
 * trimmed text to the username child and closes the screen.
 */
package com.lorvarix.cloud_miner.rb.Activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lorvarix.cloud_miner.rb.Model.User;
import com.lorvarix.cloud_miner.rb.R;

/** Edits users/{uid}/username. */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        EditText etName = findViewById(R.id.etInput);
        Button btnSave = findViewById(R.id.btnSubmit);
        btnSave.setText("Save");

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        userRef.get().addOnSuccessListener(dataSnapshot -> etName.setText(dataSnapshot.getValue(User.class).getUsername()));

        btnSave.setOnClickListener(view -> {
            String name = etName.getText().toString().trim();
            // Whitespace-only input trims to empty, so " " gets an error and nothing is written.
            if (name.isEmpty()) {
                etName.setError("Enter your name");
                return;
            }
            userRef.child("username").setValue(name);
            // The screen closes right after the write is issued, without waiting for it to
            // complete.
            finish();
        });
    }
}
