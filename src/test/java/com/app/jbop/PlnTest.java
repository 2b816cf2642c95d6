package com.app.jbop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.page.pembayaran.pln.PLNnontaglis;
import com.app.jbop.page.pembayaran.pln.PembayaranPLN;
import com.app.jbop.page.pembayaran.pln.PostPaid;
import com.app.jbop.page.pembayaran.pln.Prepaid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlnTest {
	@Rule
	public final Host.Started process = new Host.Started();

	private Home home;

	/** Opens the page of the PLN menu's button: first from Aplikasi's PLN button, then by going back. */
	private Activity open(int button) {
		if (home == null) {
			home = Host.home();
			Host.tap(Host.page(home), R.string.pembayaranpln);
		} else
			Host.page(home).onBackPressed();
		Host.tap(Host.page(home), button);
		return Host.page(home);
	}

	/** Types the number and taps Check; waits until the answer shows. */
	private static void check(Activity page, int field, String number) {
		Host.type(page, field, number);
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.dialogText().length() > 0 || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps Pay and Yes; waits for the result. */
	private static void pay(Activity page) {
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).isShown() || Host.dialogText().length() > 0);
	}

	@Test
	public void menusOpenEachPlnPage() throws Exception {
		assertEquals(Prepaid.class, open(R.string.plnprepaid).getClass());
		assertEquals(PostPaid.class, open(R.string.plnpostpaid).getClass());
		assertEquals(PLNnontaglis.class, open(R.string.plnnontaglis).getClass());
		Host.page(home).onBackPressed();
		Host.page(home).onBackPressed();
		Host.tap(Host.page(home), R.string.pembayaran);
		int[] buttons = { R.string.plnprepaid, R.string.plnpostpaid, R.string.plnnontaglis, R.string.pembayaranpln };
		Class<?>[] pages = { Prepaid.class, PostPaid.class, PLNnontaglis.class, PembayaranPLN.class };
		for (int i = 0; i < buttons.length; i++) {
			Host.tap(Host.page(home), buttons[i]);
			assertEquals(pages[i], Host.page(home).getClass());
			Host.page(home).onBackPressed();
		}
	}

	@Test
	public void prepaidInquiryShowsTokensAndPaymentShowsTheToken() throws Exception {
		Activity page = open(R.string.plnprepaid);
		check(page, R.id.txtNoPelanggan, "14234567890");
		assertEquals("BUDI SANTOSO", Host.text(page, R.id.txtnamapelanggan));
		assertEquals("R1/1300", Host.text(page, R.id.txttarifdaya));
		assertEquals("2.500", Host.text(page, R.id.txtbiayaadmin));
		ViewGroup tokens = (ViewGroup) page.findViewById(R.id.lyNilaiToken);
		assertEquals(3, tokens.getChildCount());
		assertEquals("50.000", ((TextView) tokens.getChildAt(1).findViewById(R.id.txtPayamt)).getText().toString());
		// The first token value is chosen; the admin fee is added to the one tapped.
		assertEquals("22.500", Host.text(page, R.id.txtTotalBayar));
		tokens.getChildAt(1).findViewById(R.id.btnUnsoldArray).performClick();
		assertEquals("52.500", Host.text(page, R.id.txtTotalBayar));

		pay(page);
		assertTrue(page.findViewById(R.id.lyContentBerhasilShowToken).isShown());
		assertTrue(Host.text(page, R.id.txtToken).matches("\\d{4}( \\d{4}){4}"));
		assertFalse(page.findViewById(R.id.lyContent).isShown());
		assertEquals("1447500", process.backend.balance("demo"));
	}

	@Test
	public void printButtonPrintsTheReceiptOfThePayment() throws Exception {
		BluetoothDevice printer = Host.printer("0x1B,0x40", "0x1D,0x56,0x00");
		Activity page = open(R.string.plnprepaid);
		check(page, R.id.txtNoPelanggan, "14234567890");
		pay(page);
		Host.tap(page, R.string.cetak);
		assertEquals("\u001B\u0040EasyBills Demo\nPLN PREPAID\nREF : 000000000001\nName : BUDI SANTOSO\n"
				+ "Meter number : 14234567890\nTariff/power : R1/1300\nToken value : 20000\nToken : "
				+ Host.text(page, R.id.txtToken).replace(" ", "") + "\nAMOUNT : 22500\n\u001D\u0056\u0000",
				Host.printed(printer).replaceFirst("TIME : .*\n", ""));
	}

	@Test
	public void tokenValueListIsSortedAndSetsTheTotal() throws Exception {
		Activity page = open(R.string.plnprepaid);
		// The answer for this meter lists no token values: it takes one from the list, where the
		// server names Rp 200.000 twice.
		check(page, R.id.txtNoPelanggan, "532110055555");
		assertEquals("DEWI KARTIKA", Host.text(page, R.id.txtnamapelanggan));
		Host.click(page, R.id.txtCmbDenomList);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { " Rp 200.000", " Rp 500.000", " Rp 1.000.000" },
				shadowOf(list).getItems());
		shadowOf(list).clickOnItem(1);
		assertEquals(" Rp 500.000", Host.text(page, R.id.txtCmbDenomList));
		assertEquals("502.500", Host.text(page, R.id.txtTotalBayar));
		pay(page);
		assertTrue(page.findViewById(R.id.lyContentBerhasilShowToken).isShown());
		assertEquals("997500", process.backend.balance("demo"));
	}

	@Test
	public void postpaidInquiryShowsMonthsAndPaymentLeavesTheArrears() throws Exception {
		Activity page = open(R.string.plnpostpaid);
		check(page, R.id.txtIDPelanggan, "531200987654");
		assertEquals("SITI AMINAH", Host.text(page, R.id.txtnamapelanggan));
		assertEquals("January 2024\nFebruary 2024\nMarch 2024\nApril 2024", Host.text(page, R.id.txtblth));
		assertEquals("4 dari 6", Host.text(page, R.id.txtjumlahbulan));
		assertEquals("748.750", Host.text(page, R.id.txtTotal));
		assertEquals("10.000", Host.text(page, R.id.txtbiayaadmin));
		assertEquals("758.750", Host.text(page, R.id.txttotalbayar));

		pay(page);
		assertEquals("531200987654", Host.text(page, R.id.txtIDPelangganBerhasil));
		assertEquals("4", Host.text(page, R.id.txtjumlahbulanBerhasil));
		assertEquals("758.750", Host.text(page, R.id.txttotalbayarberhasil));
		assertEquals("Your remaining arrears: 2 more months", Host.text(page, R.id.txtTunggakan));
		assertEquals("741250", process.backend.balance("demo"));
		// The months paid are gone from the next inquiry.
		check(page, R.id.txtIDPelanggan, "531200987654");
		assertEquals("May 2024\nJune 2024", Host.text(page, R.id.txtblth));
	}

	@Test
	public void nontaglisInquiryAndPayment() throws Exception {
		Activity page = open(R.string.plnnontaglis);
		check(page, R.id.txtIDPelanggan, "5391234567890");
		assertEquals("AGUS PRATAMA", Host.text(page, R.id.txtnamapelanggan));
		assertEquals("PASANG BARU", Host.text(page, R.id.txttransaksi));
		assertEquals("975.000", Host.text(page, R.id.txtbesartagihan));
		assertEquals("3.000", Host.text(page, R.id.txtbiayaadmin));
		assertEquals("978.000", Host.text(page, R.id.txttotalbayar));

		// A pending payment whose progress dialog the user cancels is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction failed.", Host.cancelPayment(process.backend, page, Host::tapYes));
		assertEquals("1500000", process.backend.balance("demo"));
		pay(page);
		assertEquals("PASANG BARU", Host.text(page, R.id.txttransaksiBerhasil));
		assertEquals("5391234567890", Host.text(page, R.id.txtnoregristrasiberhasil));
		assertEquals("522000", process.backend.balance("demo"));
		check(page, R.id.txtIDPelanggan, "5391234567890");
		assertEquals("Registration number 5391234567890 is already paid.", Host.dialogText());
	}

	@Test
	public void shareOffersOnlyTheListedApps() throws Exception {
		Activity page = open(R.string.plnprepaid);
		check(page, R.id.txtNoPelanggan, "14234567890");
		pay(page);
		// Share with only an unlisted app on the phone opens nothing; with a listed one it offers that.
		for (String app : new String[] { "com.example.notes", "com.whatsapp" }) {
			ComponentName activity = new ComponentName(app, app + ".Share");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addDataType("text/plain");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
			Host.tap(page, R.string.share);
		}
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("com.whatsapp", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void favouriteStartsAddFavoriteWithThePayment() throws Exception {
		Activity page = open(R.string.plnpostpaid);
		check(page, R.id.txtIDPelanggan, "531200987654");
		pay(page);
		Host.tap(page, R.string.favorite);
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), add.getComponent().getClassName());
		assertEquals("531200987654", add.getStringExtra("idinput"));
		assertEquals("531200987654", add.getStringExtra("idinputview"));
		assertEquals("PLN postpaid", add.getStringExtra("module"));
		assertEquals("99501", add.getStringExtra("pan"));
		assertTrue(add.getStringExtra("ref").matches("\\d{12}"));
	}

	@Test
	public void emptyAndUnknownNumbersShowMessages() throws Exception {
		int[] buttons = { R.string.plnprepaid, R.string.plnpostpaid, R.string.plnnontaglis };
		int[] fields = { R.id.txtNoPelanggan, R.id.txtIDPelanggan, R.id.txtIDPelanggan };
		String[] unknown = { "Customer number 999 is not registered.", "Customer number 999 is not registered.",
				"Registration number 999 is not registered." };
		for (int i = 0; i < 3; i++) {
			Activity page = open(buttons[i]);
			check(page, fields[i], " ");
			assertEquals(page.getString(R.string.datatidakbolehkosong), Host.dialogText());
			Host.tapYes();
			check(page, fields[i], "999");
			assertEquals(unknown[i], Host.dialogText());
			Host.tapYes();
			assertFalse(page.findViewById(R.id.lyContent).isShown());
		}
	}

	@Test
	public void paymentsThatCannotBeMadeShowWhy() throws Exception {
		// The balance does not cover the bill.
		Activity page = open(R.string.plnnontaglis);
		check(page, R.id.txtIDPelanggan, "5399876543210");
		pay(page);
		assertEquals("Insufficient balance.", Host.dialogText());
		assertEquals("1500000", process.backend.balance("demo"));
		Host.tapYes();
		// A meter without token values needs a denomination first.
		page = open(R.string.plnprepaid);
		check(page, R.id.txtNoPelanggan, "14298765432");
		assertFalse(page.findViewById(R.id.btnUnsold).isShown());
		Host.click(page, R.id.btnBayar);
		assertEquals("Please choose a token value first.", Host.dialogText());
	}

	@Test
	public void pendingPaymentIsResentAndPaidOnce() throws Exception {
		Activity page = open(R.string.plnprepaid);
		check(page, R.id.txtNoPelanggan, "14234567890");
		process.backend.failNextPayment("0068");
		pay(page);
		assertTrue(page.findViewById(R.id.lyContentBerhasilShowToken).isShown());
		assertEquals("1477500", process.backend.balance("demo"));
	}
}
