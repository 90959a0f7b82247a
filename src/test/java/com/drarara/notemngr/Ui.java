package com.drarara.notemngr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import org.robolectric.Robolectric;

/** Drives the screens as a user does: menu items through the window's options panel. */
class Ui {
	static void menu(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the body into a new NoteEdit and saves it. */
	static NoteEdit save(String body) {
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
		((EditText) edit.findViewById(R.id.body)).setText(body);
		menu(edit, R.id.oknota);
		return edit;
	}
}
