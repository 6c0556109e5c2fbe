/*
 * Keeps a live listener on the whole withdrawals node from view creation until view destruction.
 * On every change it rebuilds the list from scratch.
 */
package com.lorvarix.cloud_miner.rb.Fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The withdrawal requests, newest first; with a "UID" argument only that user's. */
public class WithdrawalsFragment extends ListFragment {

    DatabaseReference mRef = FirebaseDatabase.getInstance().getReference("withdrawals");
    ValueEventListener listener;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, or no "UID" argument, uid stays null and every withdrawal is listed.
        String uid = getArguments() == null ? null : getArguments().getString("UID");
        listener = mRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> items = new ArrayList<>();
                DecimalFormat decimalFormat = new DecimalFormat("#0.00000000");
                for (DataSnapshot dss : dataSnapshot.getChildren()) {
                    Map<String, Object> withdrawal = (Map<String, Object>) dss.getValue();
                    // A record with no uid never matches a given uid. Satoshi become BTC by
                    // dividing by 100000000 with eight decimals, e.g. 2000 becomes "0.00002000".
                    // Inserting at index 0 reverses the children's key order, so the last key
                    // comes first.
                    if (uid == null || uid.equals(withdrawal.get("uid")))
                        items.add(0, decimalFormat.format((long) withdrawal.get("satoshi") / 100000000.0) + " BTC\n"
                                + withdrawal.get("address") + "\n" + withdrawal.get("status"));
                }
                // A fresh adapter on every change replaces the previous list entirely.
                setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pairs with the add in onViewCreated, so a recreated view does not leave a second
        // listener still calling back.
        mRef.removeEventListener(listener);
        super.onDestroyView();
    }
}
