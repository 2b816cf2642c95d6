package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.app.jbop.page.favorite.AddFavorite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Donations (Donasi) and Amanah top-up (AmanahTopup), reached from Aplikasi and the payment menu. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {
	@Rule
	public final Host.Started process = new Host.Started();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens Donasi from the Aplikasi page and waits for the first charity's products. */
	private Activity donasi() {
		Home home = Host.home();
		Host.tap(Host.page(home), "Donation");
		Activity page = Host.page(home);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbProduk).equals("Infaq"));
		return page;
	}

	/** Opens AmanahTopup from the Aplikasi page and waits for its destinations and balance. */
	private Activity topup() {
		Home home = Host.home();
		Host.tap(Host.page(home), "Amanah top-up");
		Activity page = Host.page(home);
		Host.waitFor(() -> Host.text(page, R.id.txtSaldo).length() > 0 && Host.text(page, R.id.txtCmbTujuan).length() > 0);
		return page;
	}

	private static void waitShown(Activity page, int id) {
		Host.waitFor(() -> page.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** Confirms the payment dialog and waits for the result panel. */
	private static void pay(Activity page, String confirmation) {
		Host.click(page, R.id.btnBayar);
		assertTrue(Host.dialogText(), Host.dialogText().endsWith(confirmation));
		Host.tapYes();
		waitShown(page, R.id.lyBerhasil);
	}

	@Test
	public void aRegisteredDonorDonatesOnceThroughAResendAndKeepsAFavourite() throws Exception {
		Activity page = donasi();
		assertEquals("Yayasan Kasih Sesama", Host.text(page, R.id.txtCmbBadan));
		Host.click(page, R.id.txtCmbProduk);
		Host.pick(1);
		Host.type(page, R.id.txtIdDonatur, "7001001");
		Host.click(page, R.id.btnCek);
		waitShown(page, R.id.lyContent);
		assertEquals("Siti Rahmawati", Host.text(page, R.id.txtnamapelanggan));
		assertEquals("45.000", Host.text(page, R.id.txtjumlah));
		assertEquals("2.500", Host.text(page, R.id.txtbiayaadmin));
		assertEquals("47500", Host.text(page, R.id.txtTotal));
		assertFalse(page.findViewById(R.id.txtTotal).isEnabled());

		// Pending while the donor cancels its progress dialog: it is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction is being processed.",
				Host.cancelPayment(process.backend, page, Host::tapYes));
		assertEquals("1500000", process.backend.balance("demo"));

		// The first answer is pending (0068): the page resends as MTI 2220 and is charged once.
		process.backend.failNextPayment("0068");
		pay(page, "Donor ID : 7001001\nName : Siti Rahmawati\nAmount : 47.500");
		assertEquals("1452500", process.backend.balance("demo"));

		Host.tap(page, "Favourites");
		Intent favourite = shadowOf(app).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), favourite.getComponent().getClassName());
		assertEquals("DN001,DN001ZKF,7001001", favourite.getStringExtra("idinput"));
		assertEquals("7001001", favourite.getStringExtra("idinputview"));
		assertEquals("Donation", favourite.getStringExtra("module"));
		assertEquals("99401", favourite.getStringExtra("pan"));
		assertEquals("000000000001", favourite.getStringExtra("ref"));
	}

	@Test
	public void printButtonPrintsTheReceiptOfTheDonation() throws Exception {
		BluetoothDevice printer = Host.printer("0x1B,0x40", "0x1D,0x56,0x00");
		Activity page = donasi();
		Host.type(page, R.id.txtIdDonatur, "7001001");
		Host.click(page, R.id.btnCek);
		waitShown(page, R.id.lyContent);
		pay(page, "Amount : 52.500");
		Host.tap(page, R.string.cetak);
		assertEquals("\u001B\u0040EasyBills Demo\nDonation\nREF : 000000000001\nName : Siti Rahmawati\n"
				+ "Product, donor ID : DN001INF,7001001\nProduct : Infaq\nAMOUNT : 52500\n\u001D\u0056\u0000",
				Host.printed(printer).replaceFirst("TIME : .*\n", ""));
	}

	@Test
	public void aNewDonorGivesTheAmountTheyTypeFromThePaymentMenuAndShares() throws Exception {
		Home home = Host.home();
		Host.tap(Host.page(home), "Payment");
		Host.tap(Host.page(home), "Donation");
		Activity page = Host.page(home);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbProduk).equals("Infaq"));
		Host.click(page, R.id.txtCmbBadan);
		Host.pick(1);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbProduk).equals("Sedekah"));
		Host.click(page, R.id.btnBaru);
		assertEquals("081234567890", Host.text(page, R.id.txtTelepon));
		Host.type(page, R.id.txtIdDonatur, "Rina Wijaya");
		Host.click(page, R.id.btnCek);
		waitShown(page, R.id.lyContent);
		assertEquals("7001002", Host.text(page, R.id.txtID));
		assertEquals("27500", Host.text(page, R.id.txtTotal));
		assertTrue(page.findViewById(R.id.txtTotal).isEnabled());
		Host.type(page, R.id.txtTotal, "100000");
		pay(page, "Name : Rina Wijaya\nAmount : 100.000");
		assertEquals("1400000", process.backend.balance("demo"));

		// Only the apps that Constant.app names are offered.
		for (String name : new String[] { "org.example.message.Send", "org.example.notes.Note" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = name.substring(0, name.lastIndexOf('.'));
			info.activityInfo.name = name;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		Host.tap(page, "Share");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.message", share.getPackage());
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	@Test
	public void donationErrorsShowTheirMessages() throws Exception {
		Activity page = donasi();
		Host.click(page, R.id.btnCek);
		assertEquals("Fields must not be empty.", Host.dialogText());
		Host.tapYes();

		Host.type(page, R.id.txtIdDonatur, "7009999");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.dialogText().equals("Donor ID 7009999 is not registered."));
		Host.tapYes();
		assertEquals(View.GONE, page.findViewById(R.id.lyContent).getVisibility());

		// A refused payment shows the server's message and returns the form to a registered donor.
		Host.click(page, R.id.txtCmbBadan);
		Host.pick(1);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbProduk).equals("Sedekah"));
		Host.click(page, R.id.txtCmbProduk);
		Host.pick(1);
		Host.click(page, R.id.btnBaru);
		Host.click(page, R.id.btnCek);
		waitShown(page, R.id.lyContent);
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> Host.dialogText().equals("Insufficient balance."));
		assertEquals(View.GONE, page.findViewById(R.id.lyContent).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.lyBerhasil).getVisibility());
		assertEquals("1500000", process.backend.balance("demo"));
	}

	@Test
	public void anotherCharityShowsItsFirstProductOrNoneAndHidesTheEarlierInquiry() {
		Activity page = donasi();
		Host.click(page, R.id.txtCmbProduk);
		Host.pick(1);
		Host.type(page, R.id.txtIdDonatur, "7001001");
		Host.click(page, R.id.btnCek);
		waitShown(page, R.id.lyContent);
		Host.click(page, R.id.txtCmbBadan);
		Host.pick(1);
		assertEquals(View.GONE, page.findViewById(R.id.lyContent).getVisibility());
		Host.waitFor(() -> !Host.text(page, R.id.txtCmbProduk).equals("Zakat fitrah"));
		assertEquals("Sedekah", Host.text(page, R.id.txtCmbProduk));
		// A charity without products shows none.
		Host.click(page, R.id.txtCmbBadan);
		Host.pick(2);
		Host.settle();
		assertEquals("", Host.text(page, R.id.txtCmbProduk));
	}

	@Test
	public void checkBeforeTheProductsCameAsksToFillTheForm() {
		Home home = Host.home();
		process.backend.stop();
		Host.tap(Host.page(home), "Donation");
		Activity page = Host.page(home);
		Host.settle();
		assertEquals(page.getString(R.string.problemconnection), Host.dialogText());
		Host.tapYes();
		Host.type(page, R.id.txtIdDonatur, "7001001");
		Host.click(page, R.id.btnCek);
		assertEquals("Fields must not be empty.", Host.dialogText());
	}

	@Test
	public void aTopUpShowsTheRecipientAndAfterTheTokenItsReference() throws Exception {
		Activity page = topup();
		assertEquals("Latest balance: Rp 1.500.000", Host.text(page, R.id.txtSaldo));
		assertEquals("Amanah Wallet", Host.text(page, R.id.txtCmbTujuan));
		assertEquals("PPID", Host.text(page, R.id.txtCmbJenisID));
		Host.type(page, R.id.txtIDTujuan, "100200300");
		Host.type(page, R.id.txtJumlah, "200.000");
		Host.type(page, R.id.txtPesan, "Happy Eid");
		Host.click(page, R.id.btnLanjut);
		waitShown(page, R.id.lyAda);
		assertEquals("PPID", Host.text(page, R.id.txtJenisID));
		assertEquals("Ahmad Fauzi", Host.text(page, R.id.txtNama));
		assertEquals("Happy Eid", Host.text(page, R.id.txtPesanKonfirm));
		assertEquals("200.000", Host.text(page, R.id.txtNominal));
		assertEquals("1.500", Host.text(page, R.id.txtBiaya));
		assertEquals("201.500", Host.text(page, R.id.txtTotal));

		Host.type(page, R.id.txtInputToken, "123456");
		Host.click(page, R.id.btnKonfirmasi);
		waitShown(page, R.id.txtReferensi);
		assertEquals("000000000001", Host.text(page, R.id.txtReferensi));
		assertEquals("Transaction successful", Host.text(page, R.id.txtTransfer));
		assertEquals("1298500", process.backend.balance("demo"));
	}

	@Test
	public void topUpErrorsShowTheirMessagesAndEachIdTypeItsName() throws Exception {
		Activity page = topup();
		Host.click(page, R.id.btnLanjut);
		assertEquals("Fields must not be empty.", Host.dialogText());
		Host.tapYes();

		Host.click(page, R.id.txtCmbJenisID);
		Host.pick(1);
		Host.type(page, R.id.txtIDTujuan, "nobody");
		Host.type(page, R.id.txtJumlah, "50000");
		Host.click(page, R.id.btnLanjut);
		Host.waitFor(() -> Host.dialogText().equals("Recipient nobody not found."));
		Host.tapYes();

		Host.type(page, R.id.txtIDTujuan, "fauzi");
		Host.click(page, R.id.btnLanjut);
		waitShown(page, R.id.lyAda);
		assertEquals("USERID", Host.text(page, R.id.txtJenisID));
		Host.type(page, R.id.txtInputToken, "000000");
		Host.click(page, R.id.btnKonfirmasi);
		Host.waitFor(() -> Host.dialogText().equals("Wrong token."));
		Host.tapYes();
		assertEquals(View.GONE, page.findViewById(R.id.txtReferensi).getVisibility());
		assertEquals("1500000", process.backend.balance("demo"));
	}
}
