package com.drarara.notemngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

	private Cursor notes() {
		Cursor notes = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().fetchAllNotes();
		notes.moveToFirst();
		return notes;
	}

	@Test
	public void savesTheTypedNoteWithItsTitleAndDate() {
		assertTrue(Ui.save("Shopping\nmilk, bread").isFinishing());
		Cursor notes = notes();
		assertEquals(1, notes.getCount());
		assertEquals("Shopping", notes.getString(notes.getColumnIndexOrThrow("title")));
		assertEquals(new SimpleDateFormat("d/M/yyyy").format(new Date()),
				notes.getString(notes.getColumnIndexOrThrow("date")));
	}

	@Test
	public void titleIsTheFirstLineOrTheStartOfTheBody() {
		Ui.save("1234567890123456789\nrest");
		Ui.save("12345678901234567890\nrest");
		Ui.save("12345678901234567");
		Ui.save("123456789012345678");
		Cursor notes = notes();
		String[] titles = {"1234567890123456789", "1234567890123456789...", "12345678901234567",
				"12345678901234567..."};
		for (String title : titles) {
			assertEquals(title, notes.getString(notes.getColumnIndexOrThrow("title")));
			notes.moveToNext();
		}
	}

	@Test
	public void emptyNoteShowsTheErrorAndSavesNothing() {
		NoteEdit edit = Ui.save("");
		assertFalse(edit.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, notes().getCount());
	}
}
