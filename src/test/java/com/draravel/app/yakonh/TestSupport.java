package com.draravel.app.yakonh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

// Shared steps of the tests: waiting on the main looper, dialogs, toasts and images
public final class TestSupport {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String text(int id, Object... args) {
		return app().getString(id, args);
	}

	// Runs the main looper until the condition holds (real threads post to it), at most 10 s
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever the other threads posted before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that already holds
			// passes even late.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	// Waits for a showing dialog with this message, then presses the button
	public static void answer(int messageId, int button, Object... args) {
		String expected = text(messageId, args);
		// Matching the message skips an older dialog that is still the latest or still showing.
		idleUntil(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals(expected));
		dialog().getButton(button).performClick();
		// Idling after the click lets the button's effects run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	public static int drawable(String name) {
		// A name with no drawable gives 0, so a wrong name fails only as a mismatch with 0.
		return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
	}
}
