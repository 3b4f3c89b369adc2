/*
 * Checks what a start of the app leaves behind: the settings activity showing its two top rows
 * with the service connected, and the HTML log file holding the startup line and a message logged
 * by the test.
 */
package in.delight.sonicvision;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import in.delight.sonicvision.services.SonicVisionService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import timber.log.Timber;

public class SonicVisionStartTest extends SonicVisionTestCase {

    /** The start: the application, the launcher showing the settings, and the service connected. */
    @Test
    public void startShowsTheSettings() throws Exception {
        launch();
        connectService();
        idle();

        // Rows are found by the first line of their text, so a row showing a summary under its
        // title still matches.
        TextView audibility = findRow(activity.findViewById(R.id.fragment), "Audibility settings");
        TextView advanced = findRow(activity.findViewById(R.id.fragment), "Advanced settings");
        System.out.println("Sonic Vision settings:\n  " + audibility.getText() + "\n  " + advanced.getText());
        // isServiceActive reads the static flag that the base class resets before each test, so
        // true here comes from this test's own connectService.
        assertTrue(SonicVisionService.isServiceActive());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(audibility);
        assertNotNull(advanced);
    }

    @Test
    public void startingTheApplicationWritesTheLogFile() throws Exception {
        // No launch is needed, because the runner creates the application before the test body
        // runs. The file is read back as UTF-8 and must hold both the start message and this line.
        Timber.i("A message for the log file");

        File log = new File(application.getFilesDir(), "logs/log-latest.html");
        String html = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Application is starting..."));
        assertTrue(html.contains("A message for the log file"));
    }
}
