/*
 * Builds one row per plan, each showing the name and the speed MainActivity.getSpeed gives for it,
 * and turns a tap into a request written under upgrades/{uid}.
 */
package com.lorvarix.cloud_miner.rb.Fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.lorvarix.cloud_miner.rb.MainActivity;

import java.util.HashMap;
import java.util.Map;

/** The paid plans. Choosing one requests it; the server sets hashPower once it is paid. */
public class UpgradeFragment extends ListFragment {

    String[] plans = {"Silver", "Gold", "Platinum", "Business"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] items = new String[plans.length];
        for (int i = 0; i < plans.length; i++)
            items[i] = plans[i] + " - " + MainActivity.getSpeed(plans[i]);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Map<String, Object> upgrade = new HashMap<>();
        upgrade.put("plan", plans[position]);
        upgrade.put("status", "Pending");
        FirebaseDatabase.getInstance().getReference("upgrades")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(upgrade);
        Toast.makeText(getContext(), "Upgrade request sent", Toast.LENGTH_SHORT).show();
    }
}
