/*
 * Checks the launcher's round trip: the new-note item starts a blank NoteEdit, saved notes appear
 * after the list resumes, and a tap opens the matching note in NoteRead. The pause and resume is
 * needed because the list only queries the table in onResume.
 */
package com.drarara.notemngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	@Test
	public void listsSavedNotesAndOpensOneOnATap() {
		ActivityController<NoteList> controller = Robolectric.buildActivity(NoteList.class).setup();
		NoteList list = controller.get();
		for (String body : new String[] {"First note", "Second note\nmore"}) {
			Ui.menu(list, R.id.newnota);
			Intent intent = shadowOf(list).getNextStartedActivity();
			// No extras, so NoteEdit opens empty rather than editing an existing note.
			assertNull(intent.getExtras());
			NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, intent).setup().get();
			((EditText) edit.findViewById(R.id.body)).setText(body);
			Ui.menu(edit, R.id.oknota);
		}
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		ListView notes = list.getListView();
		assertEquals(2, notes.getAdapter().getCount());
		// Column 1 is title in the fetchAllNotes projection, and the title is the body's first
		// line.
		assertEquals("Second note", ((Cursor) notes.getAdapter().getItem(1)).getString(1));
		// The row id at position 1 reaches NoteRead, which shows the full body.
		shadowOf(notes).performItemClick(1);
		NoteRead read = Robolectric.buildActivity(NoteRead.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		assertEquals("Second note\nmore", ((TextView) read.findViewById(R.id.body)).getText().toString());
	}
}
