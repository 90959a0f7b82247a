package com.drarara.notemngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteReadTest {

	private final File storage = Environment.getExternalStorageDirectory();

	@Before
	public void media() {
		Ui.media();
	}

	private ActivityController<NoteRead> read(long id) {
		// NoteRead looks the note up by the long _id extra.
		return Robolectric.buildActivity(NoteRead.class, new Intent().putExtra("_id", id)).setup();
	}

	private int count() {
		return new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().fetchAllNotes().getCount();
	}

	@Test
	public void editedNoteShowsWhenTheScreenResumes() {
		Ui.save("Old text");
		ActivityController<NoteRead> read = read(1);
		// The edit item starts NoteEdit with an intent that preloads the note's body.
		Ui.menu(read.get(), R.id.editnota);
		Intent intent = shadowOf(read.get()).getNextStartedActivity();
		assertEquals(NoteEdit.class.getName(), intent.getComponent().getClassName());
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, intent).setup().get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		assertEquals("Old text", body.getText().toString());
		body.setText("New text");
		Ui.menu(edit, R.id.oknota);
		// Saving updated row 1 in place, and NoteRead reads it again on resume.
		read.pause().resume();
		assertEquals("New text", ((TextView) read.get().findViewById(R.id.body)).getText().toString());
		assertEquals(1, count());
	}

	@Test
	public void deleteRemovesTheRowAndItsImageOnlyWhenConfirmed() throws Exception {
		Ui.save("To delete");
		// The file has the Image-<id>.jpg name that NoteEdit gives photos; this note was saved
		// with no path, yet confirmed deletion is expected to remove the file.
		File image = new File(storage, "notemngr_imgs/Image-1.jpg");
		image.getParentFile().mkdirs();
		image.createNewFile();
		NoteRead read = read(1).get();

		Ui.menu(read, R.id.removenota);
		// Declining leaves the row, the file and the screen as they were.
		Ui.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count());
		assertTrue(image.exists());
		assertFalse(read.isFinishing());

		Ui.menu(read, R.id.removenota);
		// Confirming removes both the row and the file and closes NoteRead.
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count());
		assertFalse(image.exists());
		assertTrue(read.isFinishing());
	}

	private Intent share(long id) {
		NoteRead read = read(id).get();
		Ui.menu(read, R.id.sharenota);
		Intent chooser = shadowOf(read).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareSendsTheTextAndTheNoteFiles() {
		NotesDbAdapter notes = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Rows 1 to 4 hold text only, an image, an audio clip, and both.
		notes.createNote("Text", "Text", "1/1/2026", null, null, null);
		notes.createNote("Photo", "Photo", "1/1/2026", "Image-2.jpg", null, null);
		notes.createNote("Clip", "Clip", "1/1/2026", null, null, "Audio-3.3gp");
		notes.createNote("Both", "Both", "1/1/2026", "Image-4.jpg", null, "Audio-4.3gp");
		String images = "file://" + storage + "/notemngr_imgs/";
		String audio = "file://" + storage + "/notemngr_audio/";

		// A text-only note is sent as plain text with no stream.
		Intent text = share(1);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("Text", text.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

		Intent photo = share(2);
		assertEquals("image/jpeg", photo.getType());
		assertEquals(images + "Image-2.jpg", photo.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		Intent clip = share(3);
		assertEquals(Intent.ACTION_SEND, clip.getAction());
		assertEquals("audio/amr", clip.getType());
		assertEquals(audio + "Audio-3.3gp", clip.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// Two files switch the action to ACTION_SEND_MULTIPLE, with the image before the audio and
		// the text still attached.
		Intent both = share(4);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
		assertEquals("Both", both.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList(Uri.parse(images + "Image-4.jpg"), Uri.parse(audio + "Audio-4.3gp")),
				both.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aboutLinkOpensTheBrowserFromBothScreens() {
		// Both screens are built without a note id, and the about dialog still opens from each.
		Activity[] screens = {Robolectric.buildActivity(NoteEdit.class).setup().get(),
				Robolectric.buildActivity(NoteRead.class).setup().get()};
		for (Activity screen : screens) {
			Ui.menu(screen, R.id.about);
			ShadowDialog.getLatestDialog().findViewById(R.id.textlink).performClick();
			Intent browser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			// Only the action and the start of the link are checked.
			assertTrue(browser.getDataString().startsWith("http://www."));
		}
	}
}
