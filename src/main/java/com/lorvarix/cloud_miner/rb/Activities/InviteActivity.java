/*
 * Reuses the one-field form layout to show the signed-in user's invite code read-only and to send
 * it through the system share sheet. The code comes from a single read of the user's node. The
 * Share button builds a plain-text send intent from whatever the field holds when it is pressed.
 */
package com.lorvarix.cloud_miner.rb.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.lorvarix.cloud_miner.rb.Model.User;
import com.lorvarix.cloud_miner.rb.R;

/** Shows the invite code, the user's deviceId, in a field to copy from, and shares it. */
public class InviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        EditText etCode = findViewById(R.id.etInput);
        Button btnShare = findViewById(R.id.btnSubmit);
        etCode.setKeyListener(null);
        btnShare.setText("Share");

        // Until this one-time read succeeds the field is empty, so an early Share sends the
        // message with nothing after the colon.
        FirebaseDatabase.getInstance().getReference("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get().addOnSuccessListener(dataSnapshot -> etCode.setText(dataSnapshot.getValue(User.class).getDeviceId()));

        btnShare.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "My Cloud Miner invite code: " + etCode.getText());
            startActivity(Intent.createChooser(intent, "Share invite code"));
        });
    }
}
