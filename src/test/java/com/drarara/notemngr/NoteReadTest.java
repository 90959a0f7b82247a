package com.drarara.notemngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteReadTest {

	private ActivityController<NoteRead> read(long id) {
		return Robolectric.buildActivity(NoteRead.class, new Intent().putExtra("_id", id)).setup();
	}

	private int count() {
		return new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().fetchAllNotes().getCount();
	}

	@Test
	public void editedNoteShowsWhenTheScreenResumes() {
		Ui.save("Old text");
		ActivityController<NoteRead> read = read(1);
		Ui.menu(read.get(), R.id.editnota);
		Intent intent = shadowOf(read.get()).getNextStartedActivity();
		assertEquals(NoteEdit.class.getName(), intent.getComponent().getClassName());
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, intent).setup().get();
		EditText body = (EditText) edit.findViewById(R.id.body);
		assertEquals("Old text", body.getText().toString());
		body.setText("New text");
		Ui.menu(edit, R.id.oknota);
		read.pause().resume();
		assertEquals("New text", ((TextView) read.get().findViewById(R.id.body)).getText().toString());
		assertEquals(1, count());
	}

	@Test
	public void deleteRemovesTheRowAndItsImageOnlyWhenConfirmed() throws Exception {
		Ui.save("To delete");
		File image = new File(Environment.getExternalStorageDirectory(), "notemngr_imgs/Image-1.jpg");
		image.getParentFile().mkdirs();
		image.createNewFile();
		NoteRead read = read(1).get();

		Ui.menu(read, R.id.removenota);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count());
		assertTrue(image.exists());
		assertFalse(read.isFinishing());

		Ui.menu(read, R.id.removenota);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count());
		assertFalse(image.exists());
		assertTrue(read.isFinishing());
	}
}
