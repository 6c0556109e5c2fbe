/*
 * Runs the main screen of a mining-style app. It shows the BTC/USD rate from a ticker request, the
 * signed-in user's satoshi balance and plan from Firebase Realtime Database, and an announcement.
 * A toggle starts or stops MiningService as a foreground service, with extras taken from the
 * user's plan. The toggle state is kept in the "mining_prefs" SharedPreferences under
 * MINING_STARTED and is read again in onResume. userDetails is filled in later by the listener in
 * getDetails, so manageMining does nothing until that first read arrives. The bottom navigation
 * swaps fragments into fragment_container through showFragment, which also highlights the matching
 * tab.
 */
package com.lorvarix.cloud_miner.rb;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;
import com.lorvarix.cloud_miner.rb.Activities.BaseActivity;
import com.lorvarix.cloud_miner.rb.Activities.InviteActivity;
import com.lorvarix.cloud_miner.rb.Activities.PayoutHistory;
import com.lorvarix.cloud_miner.rb.Activities.SettingActivity;
import com.lorvarix.cloud_miner.rb.Fragments.UpgradeFragment;
import com.lorvarix.cloud_miner.rb.Fragments.WithdrawFragment;
import com.lorvarix.cloud_miner.rb.Fragments.WithdrawalsFragment;
import com.lorvarix.cloud_miner.rb.Model.CheckValid;
import com.lorvarix.cloud_miner.rb.Model.User;
import com.lorvarix.cloud_miner.rb.Utils.MiningService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    TextView tvBTCRate;
    TextView tvHashpowerPlan;
    TextView tvSpeed;
    TextView tvBTCBalance;
    TextView tvRecentWithdrawals;
    TextView tvWithdrawBTC;
    TextView tvUpgradeHashpower;
    TextView tvUsername;
    TextView userId;
    TextView tvInvite;
    LinearLayout linearHead,linear_payout_history,linear_more_setting,linear_invite;
    ImageView btnRecentWithdrawals;
    ImageView btnWithdraw;
    ImageView btnUpgrade;
    ImageView btnInvite;
    ImageView ivStartStop;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Listened to in onCreate. Each child of "announcement" writes over the same two TextViews, so
     * the child read last is the one left on screen.
     */
    DatabaseReference mRef = FirebaseDatabase.getInstance().getReference("announcement");
    /**
     * Assigned in getDetails to mining/<uid>/satoshi, the same path the listener in onCreate
     * watches.
     */
    DatabaseReference miningRef;

    TextView txtTitle,txtDescription;

    FirebaseAuth mAuth;
    FirebaseUser user;
    FirebaseDatabase mDatabase;
    /**
     * Holds the latest snapshot of users/<uid>. It stays null until that listener first fires, and
     * manageMining checks for that before building its intent.
     */
    User userDetails;
    /**
     * Set to the raw satoshi count by the balance listener in onCreate. The toggle compares it
     * with its 35000 threshold for the Basic plan.
     */
    long storedSatoshi = 0;

    private Toolbar toolbar;
    private CircleImageView customPic;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View navHeader;
    TextView headerUsername;
    TextView headerEmail;
    TextView headerUserId;
    /**
     * Set on a back press that shows the exit dialog. A Runnable posted 2000 ms later clears it,
     * so only a press inside that window falls through to the default back handling.
     */
    private boolean doubleBackPressed = false;
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    String strPlan = "Diamond";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        showProgressDialog();

        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

// OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // The completion listener ignores the result, so a failed topic subscription has no effect
        // on the screen.
        FirebaseMessaging.getInstance().subscribeToTopic("New_Users")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });

        // Must run right after setContentView and before any listener or click handler touches the
        // view fields it assigns.
        initView();
        txtTitle = findViewById(R.id.txt_title);
        txtDescription = findViewById(R.id.txt_details);

        // The rate request does not depend on the signed-in user, so it is started before the auth
        // check.
        getCurrentRt();

        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();

        // getDetails builds its database paths from user.getUid(), so it is called only when a
        // user is signed in.
        if (user != null)
            getDetails();

        // Starts on the home tab: WithdrawalsFragment, with position 0 highlighted.
        showFragment(new WithdrawalsFragment(), 0);
        // Must be assigned here. Both the toggle click handler and onResume, which always runs
        // after onCreate, read MINING_STARTED from it.
        preferences = this.getSharedPreferences("mining_prefs", MODE_PRIVATE);
        editor = preferences.edit();

        if (user != null) {
            String uid = user.getUid();
            FirebaseDatabase.getInstance().getReference("mining").child(uid).child("satoshi").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        // Firebase returns whole numbers as Long, which this cast relies on. For
                        // example, 35000 satoshi / 100000000.0 = 0.00035, which the format shows
                        // as "0.00035000 BTC".
                        storedSatoshi = (long) dataSnapshot.getValue();
                        double value = (long) dataSnapshot.getValue() / 100000000.0;
                        DecimalFormat decimalFormat = new DecimalFormat("#0.00000000");
                        tvBTCBalance.setText(decimalFormat.format(value) + " BTC");
                    }else {
                        tvBTCBalance.setText("0.00000000" + " BTC");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        ivStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isMiningStarted = preferences.getBoolean("MINING_STARTED", false);
                // 35000 satoshi equals 0.00035 BTC. This is the balance at which the Basic plan
                // stops being allowed to mine.
                long minSatoshi = 35000;

                // A Basic user at or above the threshold is always forced off: the flag is
                // cleared, the icon set to off, the service stopped, and an expiry dialog shown.
                // Any other plan, or a lower balance, simply flips the current state.
                if (userDetails.getHashPower().equals("Basic") && storedSatoshi >= minSatoshi) {
                    Dialog dialog = new Dialog(MainActivity.this);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.custom_alert_dialog);
                    // commit() writes to disk synchronously, so a later onResume reads the flag
                    // that was just set.
                    editor.putBoolean("MINING_STARTED", false).commit();
                    ivStartStop.setImageResource(R.drawable.off);
                    manageMining(false);

                    ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Plan expired!");
                    ((TextView) dialog.findViewById(R.id.txtMessage)).setText("You didn't have any plan activated please purchase a plan to continue mining.");

                    Button btnPositive = dialog.findViewById(R.id.btnPositive);
                    Button btnNegative = dialog.findViewById(R.id.btnNegative);
                    btnNegative.setText("No");
                    btnPositive.setText("Upgrade");
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does the same as the upgrade case of bottomNavClick: hides the
                            // header and highlights tab 1.
                            linearHead.setVisibility(View.GONE);
                            Fragment fragment = new UpgradeFragment();
                            showFragment(fragment, 1);
                            dialog.dismiss();
                        }
                    });

                    btnNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    if (!isMiningStarted) {
                        // The flag and icon are updated before the info dialog appears, and
                        // manageMining(true) runs after dialog.show(), without waiting for the
                        // user to press Ok.
                        editor.putBoolean("MINING_STARTED", true).commit();
                        ivStartStop.setImageResource(R.drawable.on);

                        Dialog dialog = new Dialog(MainActivity.this);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.custom_alert_dialog);

                        ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Mining Info");
                        ((TextView) dialog.findViewById(R.id.txtMessage)).setText("Every minute of mining will be reflected in your app wallet.");

                        Button btnPositive = dialog.findViewById(R.id.btnPositive);
                        Button btnNegative = dialog.findViewById(R.id.btnNegative);
                        btnNegative.setVisibility(View.GONE);
                        btnPositive.setText("Ok");
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        manageMining(true);
                    } else {
                        editor.putBoolean("MINING_STARTED", false).commit();
                        ivStartStop.setImageResource(R.drawable.off);
                        manageMining(false);
                    }
                }
            }
        });

        // Fires once with the current announcements and again on every change, for as long as the
        // listener stays registered.
        mRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot dss : dataSnapshot.getChildren()) {
                    CheckValid checkValid = dss.getValue(CheckValid.class);

                    txtTitle.setText(checkValid.getTitle().toString());
                    txtDescription.setText(checkValid.getDescription());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only a cancelled read shows this toast. Before that, the title and description
                // keep whatever they last displayed.
                Toast.makeText(MainActivity.this, "Fetching error", Toast.LENGTH_SHORT).show();
            }
        });

        // click listener

        linear_payout_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PayoutHistory.class));
            }
        });

        linear_more_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        linear_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, InviteActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first runs the default back handling only. Every
        // other press shows the exit dialog and returns to the home tab.
        if (doubleBackPressed) {
            super.onBackPressed();
            return;
        }
        doubleBackPressed = true;
        // The dialog cannot be cancelled by tapping outside it. "Yes" finishes the activity, and
        // "No" only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure! you want to exit?");
        builder.setTitle("Alert !");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", (dialog, which) -> {
            finish();
        });
        builder.setNegativeButton("No", (dialog, which) -> {
            dialog.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Back Press Code Starts
        linearHead.setVisibility(View.VISIBLE);
        // Every back press that shows the dialog also returns to the home tab and shows the header
        // again.
        showFragment(new WithdrawalsFragment(), 0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackPressed = false;
            }
        }, 2000);
    }

    /**
     * Starts or stops MiningService. The start intent carries DELAY as an int in milliseconds,
     * INCREMENT from getIncrementValue, and UID. For example, the Gold plan sends INCREMENT 12.
     * Stopping targets the same service class, so it needs no extras.
     */
    public void manageMining(boolean start) {
        if (userDetails == null)
            return;

        int increment = getIncrementValue(userDetails.getHashPower());
        long delay = userDetails.getHashPower().equals("Basic") ? 120000 : 120000;
        if (start) {
            Intent intent = new Intent(this, MiningService.class);
            intent.putExtra("DELAY", (int)delay);
            intent.putExtra("INCREMENT", increment);
            intent.putExtra("UID", userDetails.getUid());
            // ContextCompat picks startForegroundService on API 26 and above, and startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        } else {
            stopService(new Intent(this, MiningService.class));
        }
    }

    /**
     * Maps a plan name to the INCREMENT extra. Basic gives 7, and any name not listed gives 1.
     * Switching on a null String throws NullPointerException.
     */
    private int getIncrementValue(String hashPower) {
        switch (hashPower) {
            case "Silver":
                return 10;
            case "Gold":
                return 12;
            case "Platinum":
                return 15;
            case "Business":
                return 20;
            case "Basic":
                return 7;
            default:
                return 1;
        }
    }

    @Override
    protected void onResume() {
        // Brings the icon back in line with the persisted flag, for example when the app returns
        // after the flag was changed. preferences is never null here because onCreate assigns it
        // first.
        boolean isMiningStarted = preferences.getBoolean("MINING_STARTED", false);
        if (isMiningStarted)
            ivStartStop.setImageResource(R.drawable.on);
        else
            ivStartStop.setImageResource(R.drawable.off);
        super.onResume();
    }

    /**
     * Sends a Volley GET and shows USD.last from the JSON reply, prefixed with "$". For example,
     * {"USD":{"last":65000.5}} shows "$65000.5". A malformed reply only prints a stack trace, and
     * a network error is ignored, so the rate text keeps its layout value.
     */
    private void getCurrentRt() {

        // A new RequestQueue is created on each call. getCurrentRt is only called from onCreate.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The system property "ticker.url", when set, replaces the default endpoint. Otherwise the
        // public blockchain.info ticker is used.
        String url = System.getProperty("ticker.url", "https://blockchain.info/ticker");

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    //Json object
                    JSONObject ticker = new JSONObject(response);
                    JSONObject usd = ticker.getJSONObject("USD");

                    String last = usd.getString("last");

                    // Volley delivers responses on the main thread, so the TextView can be updated
                    // here directly.
                    tvBTCRate.setText("$" + last);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        queue.add(request);
    }

    private void initView() {
        linearHead = findViewById(R.id.linearHead);
        btnRecentWithdrawals = findViewById(R.id.btnRecentWithdrawals);
        btnWithdraw = findViewById(R.id.btnWithdraw);
        btnUpgrade = findViewById(R.id.btnUpgrade);
        btnInvite = findViewById(R.id.btnInvite);
        tvRecentWithdrawals = findViewById(R.id.tvRecentWithdrawals);
        tvWithdrawBTC = findViewById(R.id.tvWithdrawBTC);
        tvUpgradeHashpower = findViewById(R.id.tvUpgradeHashpower);
        tvInvite = findViewById(R.id.tvInvite);
        tvUsername = findViewById(R.id.tvUsername);
        tvBTCRate = findViewById(R.id.tvBTCRate);
        tvHashpowerPlan = findViewById(R.id.tvHashpowerPlan);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvBTCBalance = findViewById(R.id.tvBTCBalance);
        ivStartStop = findViewById(R.id.ivStartStop);
        userId = findViewById(R.id.user_id);

        linear_payout_history = findViewById(R.id.linear_payout_history);
        linear_more_setting = findViewById(R.id.linear_more_setting);
        linear_invite = findViewById(R.id.linear_invite);
    }

    /**
     * Registers two listeners: one on users/<uid> for profile and plan, one on
     * mining/<uid>/satoshi for the balance. The profile listener fills userDetails, which the
     * toggle and manageMining depend on.
     */
    private void getDetails() {
        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");
        mDatabase.getReference("users").child(user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the snapshot onto User by its getters and setters. It runs again on every
                // change to the node, so a plan upgrade updates the plan and speed labels.
                userDetails = dataSnapshot.getValue(User.class);

                tvUsername.setText(userDetails.getUsername());
                userId.setText(userDetails.getDeviceId());
                tvHashpowerPlan.setText("Active Plan: " + userDetails.getHashPower());
                tvSpeed.setText("Speed: " + getSpeed(userDetails.getHashPower()));
                // The progress dialog opened in onCreate closes here or when the read is
                // cancelled. If no user is signed in, it stays open.
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hideProgressDialog();
                Toast.makeText(MainActivity.this, "Fetching error", Toast.LENGTH_SHORT).show();
            }
        });

        miningRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Converts satoshi to BTC, as the listener in onCreate that writes the same
                    // TextView does.
                    double value = (long) dataSnapshot.getValue() / 100000000.0;
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00000000");
                    tvBTCBalance.setText(decimalFormat.format(value) + " BTC");
                } else {
                    tvBTCBalance.setText("0.00000000" + " BTC");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the speed label for a plan. Basic and any unlisted name fall to the default "20
     * Gh/s". Being static, it can be called without an activity instance.
     */
    public static String getSpeed(String hashPower) {
        switch (hashPower) {
            case "Silver":
                return "50 Gh/s";
            case "Gold":
                return "80 Gh/s";
            case "Platinum":
                return "150 Gh/s";
            case "Business":
                return "250 Gh/s";
            default:
                return "20 Gh/s";
        }
    }

    /**
     * The public void signature taking a View matches what an android:onClick layout attribute
     * needs. Each tab's container id and icon id lead to the same case. Positions are 0 home, 1
     * upgrade, 2 withdraw. Only the home tab keeps the header visible.
     */
    public void bottomNavClick(View view) {
        switch (view.getId()) {
            case R.id.recentWithdrawalsLinearLayout:
            case R.id.btnRecentWithdrawals:
                linearHead.setVisibility(View.VISIBLE);
                showFragment(new WithdrawalsFragment(), 0);
                break;

            case R.id.withdrawLinearLayout:
            case R.id.btnWithdraw:
                linearHead.setVisibility(View.GONE);
                showFragment(new WithdrawFragment(), 2);
                break;

            case R.id.upgradeLinearLayout:
            case R.id.btnUpgrade:
                linearHead.setVisibility(View.GONE);
                showFragment(new UpgradeFragment(), 1);
                break;
        }
    }


    /**
     * Each call replaces the container with a new fragment instance, so a tab never keeps state
     * from an earlier visit. commit() is carried out later by the FragmentManager, but the
     * highlight changes at once.
     */
    private void showFragment(Fragment fragment, int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
        changeNavigationItemColor(position);
    }


    /**
     * First resets all four tabs to white icons and white text, then highlights the tab at the
     * given position. A position other than 0, 1 or 2 leaves every tab white. The invite tab is
     * never highlighted here, because invite opens InviteActivity instead.
     */
    private void changeNavigationItemColor(int position) {
        btnRecentWithdrawals.setImageResource(R.drawable.home_white);
        btnUpgrade.setImageResource(R.drawable.up_white);
        btnWithdraw.setImageResource(R.drawable.with_white);
        btnInvite.setImageResource(R.drawable.invite_frnd_white);

        tvRecentWithdrawals.setTextColor(Color.WHITE);
        tvUpgradeHashpower.setTextColor(Color.WHITE);
        tvWithdrawBTC.setTextColor(Color.WHITE);
        tvInvite.setTextColor(Color.WHITE);

        switch (position) {
            case 0:
                btnRecentWithdrawals.setImageResource(R.drawable.home_blue);
                // getResources().getColor(int) without a theme is the older form of this call.
                // ContextCompat.getColor returns the same color on all API levels.
                tvRecentWithdrawals.setTextColor(getResources().getColor(R.color.light_blue));
                break;
            case 1:
                btnUpgrade.setImageResource(R.drawable.upgrade_blue);
                tvUpgradeHashpower.setTextColor(getResources().getColor(R.color.light_blue));
                break;
            case 2:
                btnWithdraw.setImageResource(R.drawable.with_blue);
                tvWithdrawBTC.setTextColor(getResources().getColor(R.color.light_blue));
                break;
        }
    }
}
