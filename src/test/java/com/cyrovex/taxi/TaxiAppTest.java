/*
 * Runs the app's activities under Robolectric against two MockWebServer instances. One answers
 * Parse REST calls: a fixed list of four taxi services for the TaxiService class, and a generic
 * created-object reply for anything else. The other receives the app's dispatch traffic, which the
 * http proxy properties set in pointAtServers route to it. Each server records every request in a
 * static list, so tests can inspect what the app sent; dispatchRequests is emptied before each
 * test, parseRequests never is. The helpers open and back imitate Android's start-for-result round
 * trip, and waitFor pumps the main looper while background threads finish. resetParse drops
 * Parse's static state after each test so the next application start initializes it again.
 */
package com.cyrovex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseInstallation;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dies.support.lib.WheelView;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app, with the Parse server and the dispatch server (as the http proxy) played by MockWebServer. */
@RunWith(RobolectricTestRunner.class)
// instrumented, the app's own System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = "com.cyrovex.taxi")
public class TaxiAppTest {
	/**
	 * Filled across all tests and never cleared, so readers go through requests(), which filters
	 * by path and body text. A copy-on-write list lets the server's threads add entries while a
	 * test thread iterates over it.
	 */
	static final List<RecordedRequest> parseRequests = new CopyOnWriteArrayList<RecordedRequest>();
	/**
	 * Each entry is the path, a space and the body, so an endsWith check on an entry tests the end
	 * of the body.
	 */
	static final List<String> dispatchRequests = new CopyOnWriteArrayList<String>();
	/**
	 * Static, so the server is started at class loading, before pointAtServers reads its URL.
	 */
	static final MockWebServer parse = server(new Dispatcher() {
		@Override
		public MockResponse dispatch(RecordedRequest request) {
			parseRequests.add(request);
			// Four enabled services in two cities; only "City Taxi" carries a phone, and the last
			// one has no dispatchingId.
			if (request.getPath().startsWith("/classes/TaxiService")) {
				return new MockResponse().setBody("{\"results\":["
						+ "{\"objectId\":\"a\",\"name\":\"Blue Cab\",\"city\":\"Kyiv\",\"enabled\":true,\"dispatchingId\":\"kyiv-blue\"},"
						+ "{\"objectId\":\"b\",\"name\":\"City Taxi\",\"city\":\"Kyiv\",\"enabled\":true,\"dispatchingId\":\"kyiv-city\",\"phone\":\"+380442220002\"},"
						+ "{\"objectId\":\"c\",\"name\":\"Lion Taxi\",\"city\":\"Lviv\",\"enabled\":true,\"dispatchingId\":\"lviv-lion\"},"
						+ "{\"objectId\":\"d\",\"name\":\"Lviv Express\",\"city\":\"Lviv\",\"enabled\":true}]}");
			}
			// Every other Parse call, such as saving the installation, gets a reply with a new
			// objectId.
			return new MockResponse().setBody("{\"objectId\":\"x1\",\"createdAt\":\"2026-01-01T00:00:00.000Z\"}");
		}
	});
	// the dispatch server: a price of 123,50 and orders taken at the first status request, but an
	// error for the client "Offline" and an order of the client "Late" never taken
	static final MockWebServer dispatch = server(new Dispatcher() {
		@Override
		public MockResponse dispatch(RecordedRequest request) {
			// Reading consumes the body buffer, so it is read exactly once here and kept as a
			// string.
			String body = request.getBody().readUtf8();
			dispatchRequests.add(request.getPath() + " " + body);
			// The order of checks matters: a match in the body wins over one in the path, so even
			// a price request from "Offline" gets a 500.
			if (body.contains("ooClientName='Offline'")) {
				return new MockResponse().setResponseCode(500);
			} else if (body.contains("ooUID='8'")) {
				return new MockResponse().setBody("<Answer OrderStatus=\"Waiting\"/>");
			} else if (request.getPath().contains("streetName=")) {
				return new MockResponse().setBody("{\"isStreet\": false}");
			} else if (request.getPath().contains("q=zz")) {
				return new MockResponse().setBody("Nothing found");
			} else if (request.getPath().contains("q=")) {
				return new MockResponse().setBody("Khreshchatyk Street\nKharkivske Road");
			} else if (body.startsWith("<OrderRequest")) {
				// Order id 8 for the client "Late" and 7 for everyone else; later requests for 7
				// fall through to the Success answer below.
				return new MockResponse().setBody("<OrderResponse ooUID='" + (body.contains("ooClientName='Late'") ? 8 : 7) + "' ooCalcCost='1'/>");
			}
			// One line answers both cost and status requests; "123,50" uses a decimal comma, which
			// priceIsAskedAndShown expects to be shown as "123.5".
			return new MockResponse().setBody("<Answer OrderCost=\"123,50\" OrderStatus=\"Success\"/>");
		}
	});

	/** Runs before the first test's MyApplication.onCreate, which reads parse.server. */
	@BeforeClass
	public static void pointAtServers() {
		System.setProperty("parse.server", parse.url("/").toString());
		// With the proxy set, the app's plain HTTP calls all reach the dispatch server, whatever
		// host they name.
		System.setProperty("http.proxyHost", dispatch.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(dispatch.getPort()));
	}

	/**
	 * Starts the server at once so its URL and port are known during static initialization.
	 */
	static MockWebServer server(Dispatcher dispatcher) {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(dispatcher);
		try {
			server.start();
		} catch (java.io.IOException e) {
			// A static initializer cannot throw a checked exception, so the IOException is
			// wrapped.
			throw new IllegalStateException(e);
		}
		return server;
	}

	@Before
	public void online() {
		dispatchRequests.clear();
		// Makes each test start on a connected wifi network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// The type name is written into the private field by reflection, so getTypeName() on this
		// object gives "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	@After
	public void resetParse() throws Exception {
		// the command cache that Parse started cannot stop under Robolectric; it is dropped instead
		ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
		// Parse.destroy is not public, so it is called by reflection; invoke gets null as the
		// target because the method is static.
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds, each running 50 ms of main-looper time and sleeping 50 ms of real
		// time for worker threads, which is about 10 s in all.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a last-round success still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	static void saveService() {
		// Writes a chosen service as if it had been picked before. commit() writes synchronously,
		// so the values are there before the activity is created; without them MainActivity shows
		// the first-start dialog instead.
		RuntimeEnvironment.getApplication().getSharedPreferences("data_info", 0).edit().putString("name", "Blue Cab")
				.putString("city", "Kyiv").putString("dispatchingId", "kyiv-blue").putString("phone", "+380441110001")
				.putString("phone2", "+380671110001").putString("email", "orders@bluecab.example")
				.putString("website", "http://bluecab.example").commit();
	}

	/** Clicks a view of the activity and starts the activity that it asks for, as Android does. */
	static <T extends Activity> T open(Activity from, int view, Class<T> type) {
		from.findViewById(view).performClick();
		// Runs the posted work, so the start request is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent from the queue, so a second call sees only
		// later starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the activity from the recorded intent, so its extras reach the new screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the activity's result back to the activity that started it. */
	static void back(Activity from, Activity to) {
		// The result is only handed back once the activity has finished.
		assertTrue(to.isFinishing());
		// Robolectric finds the request code by matching the intent that was given to
		// startActivityForResult, which is why the started activity's own intent is passed.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static MainActivity mainWithService() {
		saveService();
		return Robolectric.setupActivity(MainActivity.class);
	}

	static void setFrom(MainActivity main, String street, String house) {
		// Skips the From screen and delivers its result directly with request code 1; the array
		// keeps From's layout of street, house, entrance and comments, here with entrance "2" and
		// empty comments.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("from", new String[] { street, house, "2", "" }));
	}

	/** Waits for the dialog that follows the progress dialog and gives its message. */
	static String answer() throws InterruptedException {
		// ProgressDialog is an AlertDialog too, so the latest alert is skipped while it is still
		// the progress dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String lastOrderRequest() {
		// Scans from the newest entry and gives null when no order was sent.
		for (int i = dispatchRequests.size() - 1; i >= 0; i--) {
			if (dispatchRequests.get(i).contains("<OrderRequest")) {
				return dispatchRequests.get(i);
			}
		}
		return null;
	}

	@Test
	public void startShowsLogoThenMainScreen() {
		// The uptime is taken before create, so the time windows below are counted from when the
		// screen was created.
		long created = SystemClock.uptimeMillis();
		ActivityController<Title> start = Robolectric.buildActivity(Title.class).create();
		Title title = start.get();
		assertEquals(View.INVISIBLE, title.findViewById(R.id.app_name).getVisibility());
		// drawing the screen runs the logo's animation to its end
		start.start().resume().visible();
		assertEquals(View.VISIBLE, title.findViewById(R.id.app_name).getVisibility());
		// Idles up to 2900 ms after creation, and no activity has been started yet. The next 200
		// ms reach 3100 ms, by which point MainActivity must have started, so the switch falls
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2900 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(title).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
		assertTrue(title.isFinishing());
	}

	@Test
	public void firstStartAsksForServiceAndOpensList() {
		// No service is saved, so the first-start dialog is expected.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyDialog && dialog.isShowing());
		dialog.findViewById(R.id.ok_btn).performClick();
		assertFalse(dialog.isShowing());
		// Pressing OK in that dialog starts the service list for a result.
		assertEquals(CopyOfPickService.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void chooseServiceSavesItAndShowsIt() throws Exception {
		MainActivity main = mainWithService();
		setFrom(main, "Khreshchatyk Street", "1");
		CopyOfPickService pick = open(main, R.id.row_service, CopyOfPickService.class);
		ExpandableListView list = (ExpandableListView) pick.findViewById(R.id.service_list);
		// The loader is gone once the services have loaded.
		waitFor(() -> pick.findViewById(R.id.loader).getVisibility() == View.GONE);
		String query = requests("/classes/TaxiService", "").get(0);
		// The query asks for enabled services sorted by city, then by name; the where clause is
		// JSON encoded as a string, hence the escaped quotes.
		assertTrue(query, query.contains("\"order\":\"city,name\"") && query.contains("\"where\":\"{\\\"enabled\\\":true}\""));
		// Two groups, one per city; the Kyiv group holds Blue Cab and City Taxi.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Lion Taxi", ((java.util.Map<?, ?>) list.getExpandableListAdapter().getChild(1, 0)).get("name"));
		// the saved service is highlighted, and tapping it again keeps the screen open
		assertEquals(1, list.getCheckedItemPosition());
		// Tapping the service that is already saved leaves the list open.
		assertFalse(pick.isFinishing());
		// Taps the second Kyiv child, City Taxi, through its flat list position.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		// Choosing City Taxi stores its phone, and because it has no second phone, the earlier
		// phone2 is removed.
		assertEquals("+380442220002", pick.getSharedPreferences("data_info", 0).getString("phone", null));
		assertNull(pick.getSharedPreferences("data_info", 0).getString("phone2", null));
		back(main, pick);
		assertEquals("City Taxi", text(main, R.id.service_name));
		assertEquals("Kyiv", text(main, R.id.service_city));
		// After a change of service, the pickup address set above is expected to be back to the
		// placeholder.
		assertEquals(main.getString(R.string.from), text(main, R.id.from_id));
	}

	@Test
	public void pickupAddressComesBackWithHouseEntranceAndComments() {
		MainActivity main = mainWithService();
		From from = open(main, R.id.row2, From.class);
		StreetChoicer choicer = open(from, R.id.row1_from, StreetChoicer.class);
		// The street array is the name and whether the place is a street that takes a house
		// number; result code 1 is the value that From accepts.
		choicer.setResult(1, new Intent().putExtra("street", new String[] { "Khreshchatyk Street", "true" }));
		choicer.finish();
		back(from, choicer);
		from.findViewById(R.id.from_done).performClick();
		// Finishing without a house number shows a toast and keeps the screen open.
		assertEquals(from.getString(R.string.house_num_error), ShadowToast.getTextOfLatestToast());
		assertFalse(from.isFinishing());
		((EditText) from.findViewById(R.id.house_from)).setText("5");
		((EditText) from.findViewById(R.id.entrance_from)).setText("2");
		((EditText) from.findViewById(R.id.comments)).setText("at the gate");
		from.findViewById(R.id.from_done).performClick();
		assertArrayEquals(new String[] { "Khreshchatyk Street", "5", "2", "at the gate" },
				shadowOf(from).getResultIntent().getStringArrayExtra("from"));
		back(main, from);
		// The main screen shows the pickup as "street, house".
		assertEquals("Khreshchatyk Street, 5", text(main, R.id.from_id));

		// a place that takes no house number hides the house rows and needs none; delete clears
		From again = open(main, R.id.row2, From.class);
		// Reopening the screen fills in the saved house number.
		assertEquals("5", text(again, R.id.house_from));
		// A place marked "false" takes no house number.
		again.onActivityResult(1, 1, new Intent().putExtra("street", new String[] { "Boryspil Airport", "false" }));
		assertEquals(View.GONE, again.findViewById(R.id.row_house_from).getVisibility());
		// Delete restores the street placeholder and shows the house row again.
		again.findViewById(R.id.delete).performClick();
		assertEquals(again.getString(R.string.street), text(again, R.id.text_from));
		assertEquals(View.VISIBLE, again.findViewById(R.id.row_house_from).getVisibility());
		again.onActivityResult(1, 1, new Intent().putExtra("street", new String[] { "Boryspil Airport", "false" }));
		// With a non-street place, Done succeeds without a house number.
		again.findViewById(R.id.from_done).performClick();
		assertEquals("Boryspil Airport", shadowOf(again).getResultIntent().getStringArrayExtra("from")[0]);
		back(main, again);
		assertEquals("Boryspil Airport", text(main, R.id.from_id));

		// leaving the street list without a choice keeps the street that is shown
		From third = open(main, R.id.row2, From.class);
		third.findViewById(R.id.row1_from).performClick();
		// Cancelling the street list delivers no intent at all.
		third.onActivityResult(1, Activity.RESULT_CANCELED, null);
		third.findViewById(R.id.from_done).performClick();
		back(main, third);
		assertEquals("Boryspil Airport", text(main, R.id.from_id));
	}

	@Test
	public void destinationComesBackAndShows() {
		MainActivity main = mainWithService();
		// Same round trip as the pickup screen, for the destination returned under request code 2.
		Where where = open(main, R.id.row3, Where.class);
		where.onActivityResult(1, 1, new Intent().putExtra("street", new String[] { "Volodymyrska Street", "true" }));
		((EditText) where.findViewById(R.id.house_where)).setText("12");
		where.findViewById(R.id.where_done).performClick();
		back(main, where);
		assertEquals("Volodymyrska Street, 12", text(main, R.id.where_id));

		Where again = open(main, R.id.row3, Where.class);
		// Cancelling the street list again leaves the destination unchanged.
		again.findViewById(R.id.row1_where).performClick();
		again.onActivityResult(1, Activity.RESULT_CANCELED, null);
		again.findViewById(R.id.where_done).performClick();
		back(main, again);
		assertEquals("Volodymyrska Street, 12", text(main, R.id.where_id));
	}

	@Test
	public void streetSearchListsNamesAndReturnsTheChosenOne() throws Exception {
		// Set directly because no MainActivity runs in this test.
		MainActivity.dispatchingId = "kyiv-blue";
		StreetChoicer choicer = Robolectric.setupActivity(StreetChoicer.class);
		AutoCompleteTextView complete = (AutoCompleteTextView) choicer.findViewById(R.id.complete);
		complete.setText("k");
		// Typing "k", then "kh", must produce exactly one search request, for "kh", carrying the
		// service's dispatchingID.
		complete.setText("kh");
		waitFor(() -> complete.getAdapter() != null);
		ListAdapter names = complete.getAdapter();
		assertEquals(2, names.getCount());
		assertEquals("Kharkivske Road", names.getItem(1));
		assertEquals(1, dispatchRequests.size());
		assertTrue(dispatchRequests.get(0), dispatchRequests.get(0).contains("q=kh") && dispatchRequests.get(0).contains("dispatchingID=kyiv-blue"));

		// "zz" gets the "Nothing found" reply, which is expected to show the error view.
		complete.setText("zz");
		waitFor(() -> choicer.findViewById(R.id.error).getVisibility() == View.VISIBLE);

		complete.setText("Boryspil Airport");
		// Choosing a name makes the app look it up with streetName, which this dispatch server
		// always answers with isStreet false, so the result is {name, "false"}.
		complete.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(choicer::isFinishing);
		assertArrayEquals(new String[] { "Boryspil Airport", "false" }, shadowOf(choicer).getResultIntent().getStringArrayExtra("street"));
	}

	@Test
	public void pickupTimeOrSoonComesBack() throws Exception {
		MainActivity main = mainWithService();
		Time time = open(main, R.id.row5, Time.class);
		((WheelView) time.findViewById(R.id.tab1)).setCurrentItem(7);
		((WheelView) time.findViewById(R.id.tab2)).setCurrentItem(5);
		// Wheel items 7 and 5 are expected to come back as "7:05".
		time.findViewById(R.id.time_set).performClick();
		back(main, time);
		assertEquals(main.getString(R.string.order_at) + " 7:05", text(main, R.id.time_id));

		Time soon = open(main, R.id.row5, Time.class);
		soon.findViewById(R.id.soon).performClick();
		back(main, soon);
		assertEquals(main.getString(R.string.soon), text(main, R.id.time_id));
		// the dispatcher is no longer sent the earlier time
		setFrom(main, "Khreshchatyk Street", "1");
		// Sets the destination directly under request code 2.
		main.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("where", new String[] { "Lviv Airport", "" }));
		main.findViewById(R.id.calc_id).performClick();
		answer();
		// After "soon" is chosen, the feed time is sent empty.
		assertTrue(lastOrderRequest().contains("ooFeedTime=''"));
	}

	@Test
	public void optionsShowTheirIconsAndGoToTheDispatcher() throws Exception {
		MainActivity main = mainWithService();
		setFrom(main, "Khreshchatyk Street", "1");
		Conditions conditions = open(main, R.id.row7, Conditions.class);
		conditions.findViewById(R.id.check1).performClick();
		conditions.findViewById(R.id.check5).performClick();
		conditions.findViewById(R.id.opt_ok).performClick();
		// Checking boxes 1 and 5 returns one flag per option: {1, 0, 0, 0, 1}.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 1 }, shadowOf(conditions).getResultIntent().getIntArrayExtra("options"));
		back(main, conditions);
		assertEquals(View.VISIBLE, main.findViewById(R.id.opt_5).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.opt_2).getVisibility());
		// Option 1 hides the destination row.
		assertEquals(View.GONE, main.findViewById(R.id.row3).getVisibility());

		// unchecking the animal takes its condition off the request
		Conditions again = open(main, R.id.row7, Conditions.class);
		again.findViewById(R.id.check5).performClick();
		again.findViewById(R.id.opt_ok).performClick();
		back(main, again);
		assertEquals(View.GONE, main.findViewById(R.id.opt_5).getVisibility());
		main.findViewById(R.id.calc_id).performClick();
		answer();
		// With only option 1 left, the order carries just ocRouteUndefined, and the price is asked
		// for without a destination.
		assertTrue(lastOrderRequest(), lastOrderRequest().contains("<orderCondition><ocRouteUndefined/></orderCondition>"));
	}

	@Test
	public void priceIsAskedAndShown() throws Exception {
		MainActivity main = mainWithService();
		main.findViewById(R.id.calc_id).performClick();
		// Without a pickup address, asking for the price only shows an error toast.
		assertEquals(main.getString(R.string.error_mess), ShadowToast.getTextOfLatestToast());

		setFrom(main, "Khreshchatyk Street", "1");
		// The apostrophe here and the ampersand in the name check that the order XML escapes them
		// as &apos; and &amp;.
		main.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("where", new String[] { "O'Brien Street", "3" }));
		((EditText) main.findViewById(R.id.name_id)).setText("Ann & Bob");
		main.findViewById(R.id.calc_id).performClick();
		// The dispatch server's "123,50" is expected as "123.5 " plus the currency and a dot.
		assertEquals("123.5 " + main.getString(R.string.currency) + ".", answer());
		String order = lastOrderRequest();
		assertTrue(order, order.contains("ooCustomerID='kyiv-blue'") && order.contains("ooClientName='Ann &amp; Bob'")
				&& order.contains("ooCalcCost='1'") && order.contains("<orderRoute siName='Khreshchatyk Street' hiNumber='1'/>")
				&& order.contains("<orderRoute siName='O&apos;Brien Street' hiNumber='3'/>"));
		// The cost request for order 7 follows the order request.
		assertTrue(dispatchRequests.get(dispatchRequests.size() - 1).endsWith("<OrderCostStatusRequest ooUID='7'/>"));

		// a failed request is reported
		((EditText) main.findViewById(R.id.name_id)).setText("Offline");
		// "Offline" gets a 500 from the dispatch server, which is reported with the general
		// message.
		main.findViewById(R.id.calc_id).performClick();
		assertEquals(main.getString(R.string.message), answer());
	}

	@Test
	public void orderIsSentAndTaken() throws Exception {
		MainActivity main = mainWithService();
		setFrom(main, "Khreshchatyk Street", "1");
		main.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("where", new String[] { "Lviv Airport", "" }));
		main.findViewById(R.id.order_id).performClick();
		// Without a name and phone, nothing is sent to the dispatch server.
		assertEquals(main.getString(R.string.validation_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dispatchRequests.isEmpty());

		((EditText) main.findViewById(R.id.name_id)).setText("Ann");
		((EditText) main.findViewById(R.id.phone_id)).setText("+380501234567");
		main.findViewById(R.id.order_id).performClick();
		assertEquals(main.getString(R.string.order_status), answer());
		// A real order is sent with ooCalcCost '0', where a price request uses '1'.
		assertTrue(lastOrderRequest().contains("ooCalcCost='0'") && lastOrderRequest().contains("ooPhone='+380501234567'"));
		assertTrue(dispatchRequests.get(dispatchRequests.size() - 1).endsWith("<OrderStatusRequest ooUID='7'/>"));

		// an order not taken within a minute, and a failed request, are reported
		((EditText) main.findViewById(R.id.name_id)).setText("Late");
		main.findViewById(R.id.order_id).performClick();
		// Waits until the app polls the status of order 8, which stays "Waiting".
		waitFor(() -> dispatchRequests.get(dispatchRequests.size() - 1).endsWith("<OrderStatusRequest ooUID='8'/>"));
		// 61 s of looper time passes the one-minute limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(main.getString(R.string.message), answer());
		((EditText) main.findViewById(R.id.name_id)).setText("Offline");
		main.findViewById(R.id.order_id).performClick();
		assertEquals(main.getString(R.string.message), answer());
	}

	@Test
	public void serviceInfoCallsMailsAndOpensTheWebsite() {
		MainActivity main = mainWithService();
		About about = open(main, R.id.info, About.class);
		assertEquals("Blue Cab", text(about, R.id.taxi_name));
		assertEquals("Kyiv", text(about, R.id.city));
		LinearLayout phones = (LinearLayout) about.findViewById(R.id.phone_container);
		// Two phone rows, from the saved phone and phone2.
		assertEquals(2, phones.getChildCount());
		View phone = ((LinearLayout) phones.getChildAt(0)).getChildAt(0);
		phone.performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ((TextView) phone).getText(), call.getDataString());

		about.findViewById(R.id.send_email).performClick();
		// With no mail app installed, nothing is started.
		assertNull(shadowOf(about).getNextStartedActivity());
		Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("mailto", "orders@bluecab.example", null));
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "Mail";
		// Registers an app that handles mailto, so the second tap starts it.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		about.findViewById(R.id.send_email).performClick();
		assertEquals(mail.getData(), shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.redirect).performClick();
		assertEquals("http://bluecab.example", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void nameAndPhoneComeBackOnTheNextStart() {
		saveService();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		((EditText) first.get().findViewById(R.id.name_id)).setText("Ann");
		((EditText) first.get().findViewById(R.id.phone_id)).setText("+380501234567");
		// The name and phone must survive the full teardown of the activity.
		first.pause().stop().destroy();
		MainActivity next = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Ann", text(next, R.id.name_id));
		assertEquals("+380501234567", text(next, R.id.phone_id));
	}

	@Test
	public void firstStartRegistersTheInstallationOnce() throws Exception {
		String id = ParseInstallation.getCurrentInstallation().getInstallationId();
		// Exactly one installation save that holds the current installation id.
		waitFor(() -> requests("/classes/_Installation", id).size() == 1);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getBoolean("installation", false));
		// Clears Parse so onCreate can run again as if on a new start.
		resetParse();
		((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
		// A real sleep gives any second save time to arrive before the count is checked.
		Thread.sleep(1000);
		assertEquals(1, requests("/classes/_Installation", id).size());
	}

	/** The bodies of the Parse requests to the path that hold the text. */
	static List<String> requests(String path, String text) {
		List<String> found = new ArrayList<String>();
		for (RecordedRequest request : parseRequests) {
			// clone() reads a copy, so the same body stays readable on later calls; an empty text
			// matches every body.
			String body = request.getBody().clone().readUtf8();
			if (request.getPath().startsWith(path) && body.contains(text)) {
				found.add(body);
			}
		}
		return found;
	}
}
