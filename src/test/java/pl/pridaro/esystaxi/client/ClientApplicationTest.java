/*
 * Checks that ACRA is already initialised once the application starts, and that a reported
 * exception opens ACRA's crash dialog showing the app's own name and texts. The dialog activity is
 * built from the intent ACRA started, and its AlertDialog is then searched by text.
 */
package pl.pridaro.esystaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientApplicationTest {

    @Test
    public void handedExceptionOpensCrashDialogWithAppTexts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ACRA.isInitialised());
        // The reported exception must start CrashReportDialog through the application, where
        // getNextStartedActivity picks it up.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        for (int text : new int[] {R.string.crash_dialog_text, R.string.crash_dialog_comment_prompt}) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(text),
                    View.FIND_VIEWS_WITH_TEXT);
            // Each string must appear in exactly one view of the dialog, so a text that is missing
            // or shown twice fails the test.
            assertEquals(1, found.size());
        }
    }
}
