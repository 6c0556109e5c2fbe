/*
 * Drives MainActivity, and the screens it opens, under Robolectric against the in-memory database.
 * Every test starts from the same seed: user u1, Alice, on the Silver plan with 35000 satoshi, two
 * announcements, and two withdrawals, one per user. Helpers wrap the common steps: click runs
 * whatever the click posted, value reads a path back, and open follows a link and builds the
 * screen it started. Assertions check both the views and the stored data. Mining is checked by
 * moving the main looper's clock forward.
 */
package com.lorvarix.cloud_miner.rb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.content.*;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;

import com.google.firebase.database.*;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonParser;
import com.lorvarix.cloud_miner.rb.Activities.*;
import com.lorvarix.cloud_miner.rb.Fragments.*;
import com.lorvarix.cloud_miner.rb.Utils.MiningService;

import java.time.Duration;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import ticker.TickerServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // getCurrentUser reads the signed-in uid from this property, so every screen works under
        // users/u1.
        System.setProperty("firebase.uid", "u1");
        System.setProperty("ticker.url", "http://127.0.0.1:9");
        // Writes the whole tree at the root, replacing anything an earlier test stored.
        load("Silver", 35000);
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static void load(String plan, long satoshi) {
        // A write at the root path "" lies above every listened path, so each registered listener
        // is called at once with its new data.
        ref("").setValue(JsonParser.parseString(String.format("{users: {u1: {uid: u1,"
                + " username: Alice, deviceId: D-42, hashPower: %s}}, mining: {u1: {satoshi: %d}}, announcement: {a: {title: A},"
                + " b: {title: News, description: New}}, withdrawals: {'-1': {uid: u1, address: a1, satoshi: 1000, status: Paid},"
                + " '-2': {uid: u2, address: a2, satoshi: 2000, status: Pending}}}", plan, satoshi)));
    }

    static Object value(String path) {
        // get returns a task that is already complete, so getResult can be read at once. Whole
        // numbers come back as Long, hence 35000L in the assertions.
        return ref(path).get().getResult().getValue();
    }

    static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // before any assertion.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static int icon(ImageView view) {
        // Robolectric records the resource id a drawable was loaded from, so icons compare as
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("mining_prefs", 0);
    }

    static void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper, so its effects are in place for the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    static Fragment tab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String dialog(int id) {
        return text(getLatestDialog().findViewById(id));
    }

    static <T extends Activity> T open(MainActivity activity, int link, Class<T> screen) {
        click(activity.findViewById(link));
        // Robolectric only records started activities, so the intent is read back, checked to name
        // the expected screen, and used to build that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void mainScreenShowsTheUserBalanceAndAnnouncement() {
        MainActivity a = launch();
        // 35000 satoshi shows as 0.00035000 BTC. The announcement shown is b's, the one with a
        // description; a has only a title.
        assertEquals("Alice D-42 Active Plan: Silver Speed: 50 Gh/s 0.00035000 BTC News New", text(a.tvUsername) + " "
                + text(a.userId) + " " + text(a.tvHashpowerPlan) + " " + text(a.tvSpeed) + " " + text(a.tvBTCBalance) + " "
                + text(a.txtTitle) + " " + text(a.txtDescription));
        assertFalse(getLatestDialog().isShowing());
        // Removing the mining node calls the balance listener at once, and a missing balance reads
        // as zero.
        ref("mining").setValue(null);
        assertEquals("0.00000000 BTC", text(a.tvBTCBalance));
        // With no uid set, getCurrentUser returns null. The test only requires that launching then
        // does not throw.
        System.clearProperty("firebase.uid");
        launch();
    }

    @Test
    public void tickerPriceIsShownAndABadAnswerLeavesIt() throws Exception {
        // TickerServer.start returns the URL of a server answering with this body. The rate shows
        // the USD last price after a dollar sign.
        System.setProperty("ticker.url", TickerServer.start("{\"USD\": {\"last\": 43210.5}}"));
        MainActivity a = launch();
        Start.waitForTicker(a);
        assertEquals("$43210.5", text(a.tvBTCRate));
        System.setProperty("ticker.url", TickerServer.start("{\"EUR\": {}}"));
        // An answer with no USD entry leaves the rate empty, so this wait runs its full five
        // seconds.
        Start.waitForTicker(a = launch());
        assertEquals("", text(a.tvBTCRate));
    }

    @Test
    public void miningOnStartsTheServiceThatAddsToTheBalanceEveryDelay() {
        MainActivity a = launch();
        click(a.ivStartStop);
        assertEquals(R.drawable.on, icon(a.ivStartStop));
        assertEquals("Mining Info", dialog(R.id.txtTitle));
        assertFalse(getLatestDialog().findViewById(R.id.btnNegative).isShown());
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        // The recorded start intent is replayed into a real service instance, since Robolectric
        // does not start services by itself.
        MiningService service = Robolectric.buildService(MiningService.class, intent).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Moving the main looper's clock two minutes on runs the service's scheduled ticks, and
        // the balance grows from 35000 to 35010 satoshi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("0.00035010 BTC", text(a.tvBTCBalance));
    }

    @Test
    public void miningOffStopsTheServiceAndItsIncrements() {
        MainActivity a = launch();
        click(a.ivStartStop);
        // The second click turns mining off.
        click(a.ivStartStop);
        assertFalse(prefs(a).getBoolean("MINING_STARTED", true));
        assertEquals(R.drawable.off, icon(a.ivStartStop));
        assertNotNull(shadowOf(a.getApplication()).getNextStoppedService());
        // Starting and then destroying the service cancels its first tick before that tick is due.
        Robolectric.buildService(MiningService.class, shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Five minutes later nothing has been added: the value is still exactly 35000L.
        assertEquals(35000L, value("mining/u1/satoshi"));
    }

    @Test
    public void basicPlanTogglesBelowTheLimitAndIsForcedOffAtIt() {
        // Basic plan, one satoshi below 35000, the balance this test uses as the limit.
        load("Basic", 34999);
        MainActivity a = launch();
        click(a.ivStartStop);
        // For Basic, the service is asked for 7 satoshi per tick.
        assertEquals(7, shadowOf(a.getApplication()).getNextStartedService().getIntExtra("INCREMENT", 0));
        // Once the balance reaches 35000, the next click turns mining off and shows "Plan
        // expired!".
        ref("mining/u1/satoshi").setValue(35000);
        click(a.ivStartStop);
        assertFalse(prefs(a).getBoolean("MINING_STARTED", true));
        assertEquals("Plan expired!", dialog(R.id.txtTitle));
        // The negative button only closes the dialog. Clicking the toggle again reopens it, and
        // the positive button moves to the upgrade tab.
        click(getLatestDialog().findViewById(R.id.btnNegative));
        assertFalse(getLatestDialog().isShowing());
        click(a.ivStartStop);
        click(getLatestDialog().findViewById(R.id.btnPositive));
        assertTrue(tab(a) instanceof UpgradeFragment);
        // The header is hidden on the upgrade tab, as on the withdraw tab, and shown on the
        // withdrawals list.
        assertEquals(View.GONE, a.linearHead.getVisibility());
    }

    @Test
    public void bottomNavigationShowsAndHighlightsTheTab() {
        MainActivity a = launch();
        click(a.findViewById(R.id.withdrawLinearLayout));
        assertTrue(tab(a) instanceof WithdrawFragment);
        assertEquals(View.GONE, a.linearHead.getVisibility());
        // The selected tab's icon and label turn blue while the other labels stay white.
        assertEquals(R.drawable.with_blue, icon(a.btnWithdraw));
        assertEquals(a.getColor(R.color.light_blue), a.tvWithdrawBTC.getCurrentTextColor());
        assertEquals(Color.WHITE, a.tvRecentWithdrawals.getCurrentTextColor());
        click(a.btnUpgrade);
        assertTrue(tab(a) instanceof UpgradeFragment);
        click(a.findViewById(R.id.recentWithdrawalsLinearLayout));
        assertTrue(tab(a) instanceof WithdrawalsFragment);
        assertEquals(View.VISIBLE, a.linearHead.getVisibility());
    }

    @Test
    public void backAsksBeforeExitingAndReturnsHome() {
        // Runs the back flow once per answer: negative keeps the activity, and positive finishes
        // it.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            MainActivity a = launch();
            click(a.btnWithdraw);
            a.onBackPressed();
            assertEquals("Alert !", dialog(androidx.appcompat.R.id.alertTitle));
            click(((AlertDialog) getLatestDialog()).getButton(button));
            assertFalse(getLatestDialog().isShowing());
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, a.isFinishing());
            // Either answer also switches back to the home withdrawals tab with the header shown.
            assertTrue(tab(a) instanceof WithdrawalsFragment);
            assertEquals(View.VISIBLE, a.linearHead.getVisibility());
        }
    }

    @Test
    public void resumeShowsTheStoredMiningState() {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting the flag after setup and then pausing and resuming checks that onResume, not
        // only onCreate, sets the icon from it.
        prefs(controller.get()).edit().putBoolean("MINING_STARTED", true).commit();
        assertEquals(R.drawable.on, icon(controller.pause().resume().get().ivStartStop));
    }

    @Test
    public void pushTopicIsSubscribed() {
        // topics is static and would keep entries from earlier launches, so it is cleared first.
        FirebaseMessaging.topics.clear();
        launch();
        assertTrue(FirebaseMessaging.topics.contains("New_Users"));
    }

    @Test
    public void homeTabListsAllWithdrawalsNewestFirst() {
        ListAdapter list = ((ListFragment) tab(launch())).getListAdapter();
        assertEquals(2, list.getCount());
        // Key -2 sorts after -1, so the list puts it first. 2000 satoshi shows as 0.00002000 BTC.
        assertEquals("0.00002000 BTC\na2\nPending", list.getItem(0));
    }

    @Test
    public void withdrawMovesTheWholeBalanceIntoARequest() {
        MainActivity a = launch();
        click(a.btnWithdraw);
        EditText address = a.findViewById(R.id.etInput);
        // Submitting an empty address only sets an error.
        click(a.findViewById(R.id.btnSubmit));
        assertNotNull(address.getError());
        address.setText("bc1q");
        click(a.findViewById(R.id.btnSubmit));
        // All 35000 satoshi move into a Pending request, and the balance reads zero.
        assertEquals("0.00000000 BTC", text(a.tvBTCBalance));
        assertTrue(((Map<?, ?>) value("withdrawals"))
                .containsValue(Map.of("uid", "u1", "address", "bc1q", "satoshi", 35000L, "status", "Pending")));
        // A second submit finds a zero balance, so only a toast appears and withdrawals stays at
        // the two seeded records plus one.
        click(a.findViewById(R.id.btnSubmit));
        assertEquals("No balance to withdraw", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((Map<?, ?>) value("withdrawals")).size());
    }

    @Test
    public void upgradeRequestsThePlanWithoutChangingIt() {
        MainActivity a = launch();
        click(a.btnUpgrade);
        ListFragment upgrade = (ListFragment) tab(a);
        assertEquals("Gold - 80 Gh/s", upgrade.getListAdapter().getItem(1));
        // performItemClick at position 1 reaches onListItemClick. The request is stored, but
        // hashPower stays Silver.
        upgrade.getListView().performItemClick(null, 1, 1);
        assertEquals(Map.of("plan", "Gold", "status", "Pending"), value("upgrades/u1"));
        assertEquals("Silver", value("users/u1/hashPower"));
    }

    @Test
    public void payoutHistoryListsOnlyTheUsersWithdrawals() {
        // The withdrawals list is the first fragment in PayoutHistory's manager.
        PayoutHistory history = open(launch(), R.id.linear_payout_history, PayoutHistory.class);
        ListAdapter list = ((ListFragment) history.getSupportFragmentManager().getFragments().get(0)).getListAdapter();
        // Only u1's withdrawal is listed: 1000 satoshi shown as 0.00001000 BTC.
        assertEquals(1, list.getCount());
        assertEquals("0.00001000 BTC\na1\nPaid", list.getItem(0));
    }

    @Test
    public void settingsRenameTheUserOnTheMainScreen() {
        MainActivity a = launch();
        SettingActivity settings = open(a, R.id.linear_more_setting, SettingActivity.class);
        EditText name = settings.findViewById(R.id.etInput);
        assertEquals("Alice", text(name));
        // A blank name trims to empty, so it is rejected and username stays Alice.
        name.setText(" ");
        click(settings.findViewById(R.id.btnSubmit));
        assertNotNull(name.getError());
        assertEquals("Alice", value("users/u1/username"));
        name.setText("Bob");
        click(settings.findViewById(R.id.btnSubmit));
        // The main screen shows Bob without being relaunched.
        assertEquals("Bob", text(a.tvUsername));
    }

    @Test
    public void inviteSharesTheCode() {
        InviteActivity invite = open(launch(), R.id.linear_invite, InviteActivity.class);
        assertEquals("D-42", text(invite.findViewById(R.id.etInput)));
        click(invite.findViewById(R.id.btnSubmit));
        // createChooser wraps the send intent, so the send intent is read from EXTRA_INTENT.
        Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("D-42"));
    }
}
