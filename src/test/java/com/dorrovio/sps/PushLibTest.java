/*
 * Checks, under Robolectric, how PushLib registers the device and turns push messages into
 * notifications. Each test starts a PushServer on port 80 and calls registerPush. It then plays
 * Google's service by broadcasting REGISTRATION or RECEIVE intents through send, which idles the
 * main looper afterwards. Posts to the server run in line unless a test swaps in a thread pool, so
 * the server's terminals and tareas can be read right after each broadcast. The server is stopped
 * after each test so the next test can bind the port again.
 */
package com.dorrovio.sps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drarara.notemngr.NoteList;
import com.drarara.notemngr.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushLibTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;

	@Before
	public void startServer() throws Exception {
		// The posts to the push server run in line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new PushServer(80);
		new PushLib().registerPush(app, "1234", "notes", R.drawable.icon);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Plays Google's push service: a broadcast to the app, as the manifest routes it. */
	private void send(String action, String... extras) {
		Intent intent = new Intent(action).addCategory("com.drarara.notemngr");
		// Extras come as key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling runs the receiver and anything it posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void registration(String extra, String value) {
		send("com.google.android.c2dm.intent.REGISTRATION", extra, value);
	}

	private final NotificationManager manager = app.getSystemService(NotificationManager.class);

	private Notification message(String... extras) {
		send("com.google.android.c2dm.intent.RECEIVE", extras);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Exactly one notification per message; cancelAll then empties the manager so the next
		// call counts from zero again.
		assertEquals(1, all.size());
		Notification notification = all.get(0);
		manager.cancelAll();
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return notification;
	}

	@Test
	public void registrationPostsTheTokenWhenItOrTheTerminalChanges() {
		// registerPush stores its app id and icon in the pushlib preferences and starts the
		// REGISTER service with the sender id.
		SharedPreferences settings = app.getSharedPreferences("pushlib", 0);
		assertEquals("notes", settings.getString("app_id", null));
		assertEquals(R.drawable.icon, settings.getInt("idLogo", 0));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("1234", register.getStringExtra("sender"));

		// A first token is posted with the app id as its origin.
		registration("registration_id", "token-1");
		assertEquals("notes", server.terminals.get("token-1").get("usr_procedencia"));
		// A new token replaces the old one on the server rather than adding a second terminal.
		registration("registration_id", "token-2");
		assertEquals(Collections.singleton("token-2"), server.terminals.keySet());
		// After a locale change, the same token is resent and the terminal's language is updated.
		RuntimeEnvironment.setQualifiers("fr");
		registration("registration_id", "token-2");
		assertEquals("fr", server.terminals.get("token-2").get("idioma"));
		// Neither an unchanged token nor an error posts anything, so the task list below holds
		// only one registration, one change and one update.
		registration("registration_id", "token-2");
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertEquals(Arrays.asList("pushlibRegistrarToken", "pushlibCambioToken",
				"pushlibActualizarDatosTerminal"), server.tareas);
		assertEquals("token-2", settings.getString("deviceToken", null));
	}

	@Test
	public void slowOrFailedPostNeitherHoldsTheAppNorSavesTheToken() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("pushlib", 0);
		// A real thread pool runs the post off the main looper, so the broadcast can return while
		// the post is still waiting.
		ExecutorService background = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(background);
		server.stop();
		// A server that takes the connection and does not answer.
		try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			long start = System.currentTimeMillis();
			registration("registration_id", "token-1");
			// The broadcast must return well inside 5 seconds even though the socket never
			// answers.
			assertTrue(System.currentTimeMillis() - start < 5000);
			// Accepting and closing the connection ends the post with a failure, after which the
			// pool must drain within 10 seconds.
			silent.accept().close();
			background.shutdown();
			assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
		}
		// A failed post leaves no token saved.
		assertEquals("", settings.getString("deviceToken", ""));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new PushServer(80);
		registration("registration_id", "token-1");
		assertEquals("token-1", settings.getString("deviceToken", ""));
		registration("registration_id", "token-2");
		// The server has lost token-2, so it refuses the change of token.
		server.terminals.clear();
		registration("registration_id", "token-3");
		// The refused change of token keeps the last saved token, token-2.
		assertEquals("token-2", settings.getString("deviceToken", ""));
	}

	@Test
	public void eachPushlibMessagePostsOneNotification() {
		// A pushlib-normal message only needs to carry some content intent.
		assertNotNull(shadowOf(message("collapse_key", "pushlib-normal", "titulo", "News", "message", "Hello")
				.contentIntent).getSavedIntent());

		// pushlib-abrirurl opens urlnoti in a viewer.
		Intent url = shadowOf(message("collapse_key", "pushlib-abrirurl", "urlnoti", "http://news.example/1",
				"titulo", "News", "message", "Hello").contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://news.example/1", url.getDataString());

		// pushlib-abrirapp and pushlib-extras both open the launcher screen; pushlib-extras also
		// carries the message's extra values across.
		Intent launcher = shadowOf(message("collapse_key", "pushlib-abrirapp", "titulo", "News",
				"message", "Hello").contentIntent).getSavedIntent();
		assertEquals(NoteList.class.getName(), launcher.getComponent().getClassName());

		Intent extras = shadowOf(message("collapse_key", "pushlib-extras", "extra1", "a", "extra5", "e",
				"titulo", "News", "message", "Hello").contentIntent).getSavedIntent();
		assertEquals(NoteList.class.getName(), extras.getComponent().getClassName());
		assertEquals("a", extras.getStringExtra("extra1"));
		assertEquals("e", extras.getStringExtra("extra5"));

		// A message with any other collapse key posts nothing.
		send("com.google.android.c2dm.intent.RECEIVE", "collapse_key", "other", "titulo", "News");
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
