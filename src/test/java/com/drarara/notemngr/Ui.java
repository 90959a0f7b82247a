package com.drarara.notemngr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the screens as a user does: menu items through the window's options panel. */
class Ui {
	static void menu(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the latest alert dialog. */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the body into a new NoteEdit and saves it. */
	static NoteEdit save(String body) {
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
		((EditText) edit.findViewById(R.id.body)).setText(body);
		menu(edit, R.id.oknota);
		return edit;
	}

	/**
	 * The device's media provider, which Robolectric lacks: an old app's file:// EXTRA_OUTPUT and
	 * EXTRA_STREAM are scanned through it when an activity starts; it keeps them as they are.
	 */
	static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's media: the provider above, and five seconds for every clip the player opens. */
	static void media() {
		Robolectric.setupContentProvider(Media.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}
}
