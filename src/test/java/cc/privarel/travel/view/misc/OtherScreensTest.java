/*
 * Drives the update check the app makes while starting, up to the dialog it raises. Each test
 * first writes the installed version name into Robolectric's package info, or leaves it unchanged,
 * and then reaches home through the shared start steps. Confirming must close the offer and hand a
 * downloaded package to the installer through the application context. Declining must start
 * nothing and leave the update directory empty. Without a changed version, the stored update
 * answer must report no update and no offer dialog may appear.
 */
package cc.privarel.travel.view.misc;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import cc.privarel.travel.R;
import cc.privarel.travel.components.HtUpdateDialog;
import cc.privarel.travel.models.HtAppUpdate;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.FSHelper;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update offer and the leftover AllTagActivity. */
public class OtherScreensTest extends MiscSteps {

    /** The installed app is older than the release the server has (1.3.4). */
    private static void installedVersion(String version) {
        // Writes the version name straight into the package info Robolectric keeps for the app, so
        // each test calls this before startHome.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = version;
    }

    private static HtUpdateDialog updateOffer() {
        // Only the newest dialog counts, so an earlier dialog of another kind does not end the
        // wait; the cast below relies on this check.
        waitFor("update offer", () -> ShadowDialog.getLatestDialog() instanceof HtUpdateDialog);
        HtUpdateDialog dialog = (HtUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Dialog form of the inherited text helpers, reading a TextView by id from the dialog's own
     * window; a missing id or a view of another type throws rather than failing an assertion.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anOlderInstallIsOfferedTheReleaseAndConfirmInstallsTheDownload() throws Exception {
        installedVersion("1.3.3");
        startHome();
        HtUpdateDialog offer = updateOffer();
        assertEquals("发现新版本 1.3.4", text(offer, R.id.title));
        assertEquals("修复了若干问题，提升了稳定性。", text(offer, R.id.message));
        assertEquals("立即更新", text(offer, R.id.confirm_btn));
        assertEquals("以后再说", text(offer, R.id.cancel_btn));
        // The stored update answer must allow the update as well, not only the dialog.
        assertTrue(((HtAppUpdate) DataProvider.getInstance().get("appUpdate")).can_update);

        offer.findViewById(R.id.confirm_btn).performClick();
        assertFalse(offer.isShowing());
        // peekNextStartedActivity leaves the intent queued, so nextFromApp can still take it and
        // assert on it.
        waitFor("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = nextFromApp();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a file path, and that file must sit in the update directory and match
        // the package the test server serves, byte for byte.
        File apk = new File(install.getData().getPath());
        assertEquals(FSHelper.getUpdateDir(), apk.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/privarel-1.3.4.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void laterClosesTheOfferWithoutDownloading() {
        installedVersion("1.3.3");
        startHome();
        HtUpdateDialog offer = updateOffer();
        offer.findViewById(R.id.cancel_btn).performClick();
        assertFalse(offer.isShowing());
        // After a second of simulated time nothing has started and the update directory holds no
        // files, so declining neither downloads nor installs.
        advance(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, FSHelper.getUpdateDir().list().length);
    }

    @Test
    public void theInstalledReleaseIsOfferedNothing() {
        startHome();
        // Waits for both the version and the text of the answer, so the checks below run on an
        // answer that has arrived rather than on an earlier value.
        waitFor("update answer", () -> "1.3.4".equals(((HtAppUpdate) DataProvider.getInstance().get("appUpdate")).version)
                && ((HtAppUpdate) DataProvider.getInstance().get("appUpdate")).text_content != null);
        assertFalse(((HtAppUpdate) DataProvider.getInstance().get("appUpdate")).can_update);
        assertFalse(ShadowDialog.getLatestDialog() instanceof HtUpdateDialog);
    }
}
