/*
 * Drives the billing flow end to end through the launched game, with Store's static switches
 * deciding whether the store is reachable, whether billing is supported and what is paid. Each
 * test launches the game and lets the main looper run the answers that ResponseHandler posted. It
 * then checks the store's log, the engine's log, the dialogs and toasts, the item spinner and the
 * purchase database. An item counts as owned when its spinner position is disabled.
 */
package com.brivarix.dwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.vending.billing.Store;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ActivityController<Drainworks> controller;
    private Drainworks game;

    @Before
    public void host() {
        // Store's fields are static and outlive a test, so each test starts from a reachable,
        // supported store with nothing paid.
        Host.setUp();
        Store.reachable = true;
        Store.supported = true;
        Store.paid.clear();
    }

    @After
    public void finish() {
        // A test may already have destroyed the game itself, so only a live one is finished here.
        if (!game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The launched game, once its start's billing answers have come. */
    private void launch() throws Exception {
        controller = Host.launch();
        game = controller.get();
        // Observer callbacks are posted, not called, so nothing the start asked for has arrived
        // until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean owned(int position) {
        Spinner items = game.findViewById(R.id.item_choices);
        return !((ArrayAdapter<?>) items.getAdapter()).isEnabled(position);
    }

    @Test
    public void purchaseFromTheGameIsBoughtOnlyWhenPaid() throws Exception {
        launch();
        DrainworksJNILib engine = new DrainworksJNILib();
        // Unpaid: purchase returns false, so the request gets RESULT_USER_CANCELED and no
        // PURCHASED change, leaving position 5 unowned with only the store's log line.
        engine.makePurchase(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("purchase remove_ads payload null"), Host.logged("store"));
        assertFalse(owned(5));

        Store.paid.add("remove_ads");
        // Now paid: the request gets RESULT_OK, then a PURCHASED change that writes the row and
        // reaches the engine, marks position 5 owned and hides the ad.
        engine.makePurchase(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bought remove_ads"), Host.logged("dwjni"));
        assertTrue(owned(5));
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        PurchaseDatabase stored = new PurchaseDatabase(game);
        try (Cursor items = stored.queryAllPurchasedItems()) {
            // There is exactly one row, since replace keeps a single row per product id.
            assertTrue(items.moveToNext());
            assertEquals("remove_ads", items.getString(items.getColumnIndexOrThrow("_id")));
            assertFalse(items.moveToNext());
        }
        stored.close();
    }

    @Test
    public void storeOutOfReachShowsCannotConnectAndPurchasesNotSupported() throws Exception {
        // bind yields null, so checkBillingSupported returns false, and a later purchase is
        // refused before it reaches the store, which leaves the store's log empty.
        Store.reachable = false;
        launch();
        assertEquals("Cannot connect", title(ShadowAlertDialog.getLatestAlertDialog()));

        new DrainworksJNILib().makePurchase(1);
        assertEquals("Purchases not supported", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(Host.logged("store").isEmpty());
    }

    @Test
    public void unsupportedBillingShowsNotSupported() throws Exception {
        // Reachable but unsupported: the store answers, and onBillingSupported gets false.
        Store.supported = false;
        launch();
        assertEquals("Purchases not supported", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void firstStartRestoresOnceAndLaterStartsLoadOwnedItems() throws Exception {
        // First start restores: the one paid product comes back as a PURCHASED change, along with
        // the toast. The second start shows no new toast, so the count stays 1, and finds position
        // 5 owned from the database. Fifteen seconds later the ad is still gone.
        Store.paid.add("remove_ads");
        launch();
        assertEquals("Restoring your purchases…", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("bought remove_ads"), Host.logged("dwjni"));
        controller.pause().stop().destroy();

        launch();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(Host.await(() -> owned(5)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void billingDialogsCarryTheirTextAndLearnMoreOpensTheLocalHelpPage() throws Exception {
        // A French-Canadian locale, which the help link is expected to carry as hl=fr and gl=ca.
        RuntimeEnvironment.setQualifiers("fr-rCA");
        launch();
        AlertDialog cannotConnect = (AlertDialog) game.onCreateDialog(1);
        cannotConnect.show();
        assertEquals("Cannot connect", title(cannotConnect));
        assertEquals(game.getString(R.string.cannot_connect_message),
                shadowOf(cannotConnect).getMessage().toString());
        AlertDialog notSupported = (AlertDialog) game.onCreateDialog(2);
        notSupported.show();
        assertEquals("Purchases not supported", title(notSupported));
        assertEquals(game.getString(R.string.billing_not_supported_message),
                shadowOf(notSupported).getMessage().toString());
        // Only dialog ids 1 and 2 exist here; 3 gives null.
        assertNull(game.onCreateDialog(3));

        assertEquals("Learn more", notSupported.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        notSupported.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://support.google.com/googleplay/?hl=fr&gl=ca"),
                shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void catalogBuysTheChosenItemWithTheEditedPayload() throws Exception {
        // Paid time_warp sits at position 2, disabled in both the spinner and its drop-down;
        // position 3 with payload gift is asked for as bizarro_world.
        Store.paid.add("time_warp");
        launch();
        Spinner items = game.findViewById(R.id.item_choices);
        assertTrue(owned(2));
        assertFalse(items.getAdapter().getDropDownView(2, null, items).isEnabled());

        items.setSelection(3);
        game.findViewById(R.id.payload_edit_button).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText("gift");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.findViewById(R.id.buy_button).performClick();

        assertEquals(List.of("purchase bizarro_world payload gift"), Host.logged("store"));
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
