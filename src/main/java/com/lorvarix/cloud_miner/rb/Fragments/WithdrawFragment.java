/*
 * Turns the form layout into an address field and a Withdraw button. A press first rejects a blank
 * address, then reads the satoshi balance under mining/{uid}. Only if that balance is positive
 * does it write a Pending request and then set the balance to zero, in that order.
 */
package com.lorvarix.cloud_miner.rb.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lorvarix.cloud_miner.rb.R;

import java.util.HashMap;
import java.util.Map;

/** Requests the whole balance to a BTC address as a new child of withdrawals. */
public class WithdrawFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form, container, false);
        EditText etAddress = view.findViewById(R.id.etInput);
        Button btnWithdraw = view.findViewById(R.id.btnSubmit);
        etAddress.setHint("BTC address");
        btnWithdraw.setText("Withdraw");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference miningRef = FirebaseDatabase.getInstance().getReference("mining").child(uid).child("satoshi");
        btnWithdraw.setOnClickListener(v -> {
            String address = etAddress.getText().toString().trim();
            if (address.isEmpty()) {
                etAddress.setError("Enter your BTC address");
                return;
            }
            miningRef.get().addOnSuccessListener(dataSnapshot -> {
                // A missing node counts as 0. A present one is cast to long because the balance is
                // stored as a whole number.
                long satoshi = dataSnapshot.exists() ? (long) dataSnapshot.getValue() : 0;
                // Zero or negative balances stop here, so a second press right after a withdrawal
                // only shows a toast and writes nothing.
                if (satoshi <= 0) {
                    Toast.makeText(getContext(), "No balance to withdraw", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> withdrawal = new HashMap<>();
                withdrawal.put("uid", uid);
                withdrawal.put("address", address);
                withdrawal.put("satoshi", satoshi);
                withdrawal.put("status", "Pending");
                // push gives each request a new key, so earlier requests are kept rather than
                // overwritten.
                FirebaseDatabase.getInstance().getReference("withdrawals").push().setValue(withdrawal);
                // The request already holds the amount read above, e.g. 35000, and the account
                // then reads 0.
                miningRef.setValue(0);
            });
        });
        return view;
    }
}
