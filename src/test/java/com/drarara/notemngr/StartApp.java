package com.drarara.notemngr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=StartApp. The push server
 * stand-in runs on this machine, and this runner plays Google's push service once, answering the
 * REGISTER request with a token.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PushServer server = new PushServer(80);
		// PushLib's post to the server runs in line, so its answer shows below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
			Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			System.out.println("push service asked: " + register.getAction() + " sender " + register.getStringExtra("sender"));
			list.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.addCategory(list.getPackageName())
					.putExtra("registration_id", "token-" + register.getStringExtra("sender")));
			shadowOf(Looper.getMainLooper()).idle();

			ListAdapter notes = list.getListView().getAdapter();
			System.out.println(list.getTitle() + ": " + notes.getCount() + " notes");
			for (int i = 0; i < notes.getCount(); i++) {
				Cursor note = (Cursor) notes.getItem(i);
				System.out.println("  " + note.getString(1) + "  " + note.getString(2));
			}
			System.out.println("push server terminals: " + server.terminals);
		} finally {
			server.stop();
		}
	}
}
