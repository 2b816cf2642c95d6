package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.page.pembayaran.PDAM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bills paid from the payment menu: generic billers, phone (Jastel), finance, tuition and water. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void genericBillerShowsItsFieldsAndPaysTheBill() throws Exception {
		Activity page = open(R.string.genericpayment);
		Host.click(page, R.id.txtCmbJenisBiller);
		Host.pick(0);
		ViewGroup fields = (ViewGroup) page.findViewById(R.id.lyContent);
		Host.waitFor(() -> fields.getChildCount() == 4);
		assertEquals("Customer number (required)", ((TextView) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(1)).setText("8001234567");
		Host.click(page, R.id.btnLanjut);
		Host.waitFor(() -> Host.text(page, R.id.txtTagihan).equals("149.000"));
		assertEquals("Package: Family HD\nPeriod: June 2024", Host.text(page, R.id.txtDeskripsi));
		assertEquals("2.500", Host.text(page, R.id.txtAdmin));
		Host.click(page, R.id.btnKonfirmasi);
		Host.tapYes();
		Host.waitFor(() -> Host.text(page, R.id.txtGenericPayment).equals("Payment successful"));
		assertEquals("151.500", Host.text(page, R.id.txtBayarTextBerhasil));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnCetak).getVisibility());
		assertEquals("1348500", process.backend.balance("demo"));
	}

	@Test
	public void genericBillerChecksMandatoryFieldsCustomerAndAmountLimits() throws Exception {
		Activity page = open(R.string.genericpayment);
		Host.click(page, R.id.txtCmbJenisBiller);
		Host.pick(1);
		ViewGroup fields = (ViewGroup) page.findViewById(R.id.lyContent);
		Host.waitFor(() -> fields.getChildCount() == 2);
		Host.click(page, R.id.btnLanjut);
		assertEquals("Fields must not be empty.", Host.dialogText());
		Host.tapYes();

		((EditText) fields.getChildAt(1)).setText("123");
		Host.click(page, R.id.btnLanjut);
		Host.waitFor(() -> Host.dialogText().equals("Customer 123 not found."));
		Host.tapYes();

		((EditText) fields.getChildAt(1)).setText("990011223344");
		Host.click(page, R.id.btnLanjut);
		Host.waitFor(() -> Host.text(page, R.id.txtBayarInput).equals("250000"));
		Host.type(page, R.id.txtBayarInput, "20000");
		Host.click(page, R.id.btnKonfirmasi);
		assertEquals("Minimum payment 50000\nMaximum payment 1000000", Host.dialogText());
		Host.tapYes();
		Host.type(page, R.id.txtBayarInput, "");
		Host.click(page, R.id.btnKonfirmasi);
		assertEquals("Minimum payment 50000\nMaximum payment 1000000", Host.dialogText());
		assertEquals("1500000", process.backend.balance("demo"));
	}

	@Test
	public void jastelPaysThePhoneBillAndSavesItAsFavourite() throws Exception {
		Activity page = open(R.string.jastel);
		Host.type(page, R.id.txtKodeArea, "021");
		Host.type(page, R.id.txtNoTelp, "5550123");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("Budi Santoso"));
		assertEquals("May 2024\nJune 2024", Host.text(page, R.id.txtblth));
		assertEquals("362.500", Host.text(page, R.id.txttotalbayar));
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		assertEquals("021-5550123", Host.text(page, R.id.txtIDPelangganBerhasil));
		assertEquals("362.500", Host.text(page, R.id.txttotalbayarberhasil));
		assertEquals("1137500", process.backend.balance("demo"));
		Intent favourite = favourite(page);
		assertEquals("0,021,5550123", favourite.getStringExtra("idinput"));
		assertEquals("89000", favourite.getStringExtra("pan"));
	}

	@Test
	public void printButtonPrintsTheReceiptOfThePayment() throws Exception {
		BluetoothDevice printer = Host.printer("0x1B,0x40", "0x1D,0x56,0x00");
		Activity page = open(R.string.jastel);
		Host.type(page, R.id.txtKodeArea, "021");
		Host.type(page, R.id.txtNoTelp, "5550123");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("Budi Santoso"));
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		Host.tap(page, R.string.cetak);
		assertEquals("\u001B\u0040EasyBills Demo\nTelephone bill\nREF : 000000000001\nBiller : Telephone bill\n"
				+ "Customer : 0215550123\nName : Budi Santoso\nAmount : 362500\nAMOUNT : 362500\n\u001D\u0056\u0000",
				Host.printed(printer).replaceFirst("TIME : .*\n", ""));
	}

	@Test
	public void financePaysTheEditedAmountAndSavesItAsFavourite() throws Exception {
		Activity page = open(R.string.finance);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbBiller).equals("Arta Finance"));
		Host.type(page, R.id.txtNoRegristrasi, "010203040506");
		Host.type(page, R.id.txtJumlahBulan, "2");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtNama).equals("Andi Wijaya"));
		assertEquals("25/06/2024", Host.text(page, R.id.txtjatuhtempo));
		assertEquals("1455000", Host.text(page, R.id.txtBayar));
		assertEquals("730000", Host.text(page, R.id.txtminbayar));
		Host.type(page, R.id.txtBayar, "800000");
		// A pending payment whose progress dialog the user cancels is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction failed.", Host.cancelPayment(process.backend, page, Host::tapYes));
		assertEquals("1500000", process.backend.balance("demo"));
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		assertEquals("800.000", Host.text(page, R.id.txtBayarBerhasil));
		assertEquals("Arta Finance", Host.text(page, R.id.txtBiller));
		assertEquals("700000", process.backend.balance("demo"));
		assertEquals("86001,010203040506,2", favourite(page).getStringExtra("idinput"));
	}

	@Test
	public void edukasiShowsTheSemestersAndPaysTheTuition() throws Exception {
		Activity page = open(R.string.edukasi);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbUniversitas).equals("Universitas Nusantara")
				&& Host.text(page, R.id.txtCmbTipeTagihan).equals("Tuition (SPP)"));
		Host.type(page, R.id.txtNIM, "1301190001");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtNama).equals("Dewi Lestari"));
		assertEquals("1\n2", Host.text(page, R.id.txtSemester));
		assertEquals("600.000\n650.000", Host.text(page, R.id.txtTagihanDetail));
		assertEquals("1.253.500", Host.text(page, R.id.txtBayar));
		Host.click(page, R.id.btnBayar);
		confirm();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		assertEquals("1.253.500", Host.text(page, R.id.txtBayarBerhasil));
		assertEquals("Informatics", Host.text(page, R.id.txtProdiBerhasil));
		assertEquals("246500", process.backend.balance("demo"));
	}

	@Test
	public void pdamShowsThePeriodsPaysAndSavesItAsFavourite() throws Exception {
		Activity page = open(R.string.pdam);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbBiller).equals("PDAM Tirta Kota"));
		Host.type(page, R.id.txtIDPelanggan, "0012345678");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("Rina Marlina"));
		assertEquals("98000\n102500", Host.text(page, R.id.txtTagihanDetail));
		assertEquals("5000\n0", Host.text(page, R.id.txtSemester));
		assertEquals("210500", Host.text(page, R.id.txtBayar));
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		assertEquals("205500", Host.text(page, R.id.txtTotalTagihanBerhasil));
		assertEquals("210500", Host.text(page, R.id.txtBayarBerhasil));
		assertEquals("1289500", process.backend.balance("demo"));
		assertEquals("87001,0012345678,240611", favourite(page).getStringExtra("idinput"));
	}

	@Test
	public void pdamOpenedFromAFavouriteChecksItsBillAtOnce() {
		Home home = Host.home();
		Intent i = new Intent(Host.page(home), PDAM.class).putExtra("id", "pdam")
				.putExtra("value", "87001,0012345678,240611");
		Home.stack.push(i);
		Home.movePage(i);
		Activity page = Host.page(home);
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("Rina Marlina"));
		assertEquals("240611", Host.text(page, R.id.txtIDTagihan));
		assertEquals("0012345678", Host.text(page, R.id.txtIDPelangganContent));
	}

	@Test
	public void emptyFieldsAndUnknownCustomersShowTheirMessages() {
		Home home = Host.home();
		Activity page = open(home, R.string.pdam);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbBiller).equals("PDAM Tirta Kota"));
		Host.click(page, R.id.btnCek);
		assertEquals("Fields must not be empty.", Host.dialogText());
		Host.tapYes();
		check(page, R.id.txtIDPelanggan, "999", "Customer id 999 not found.");

		Activity jastel = back(home, R.string.jastel);
		Host.type(jastel, R.id.txtKodeArea, "022");
		check(jastel, R.id.txtNoTelp, "7654321", "Phone number 0227654321 not found.");

		Activity finance = back(home, R.string.finance);
		Host.waitFor(() -> Host.text(finance, R.id.txtCmbBiller).equals("Arta Finance"));
		check(finance, R.id.txtNoRegristrasi, "555", "Contract 555 not found.");

		Activity edukasi = back(home, R.string.edukasi);
		Host.waitFor(() -> Host.text(edukasi, R.id.txtCmbUniversitas).equals("Universitas Nusantara"));
		check(edukasi, R.id.txtNIM, "", "Fields must not be empty.");
		check(edukasi, R.id.txtNIM, "555", "Student id 555 not found.");
		assertEquals(View.GONE, edukasi.findViewById(R.id.lyContent).getVisibility());

		// With the server out of reach the billers never come, and Check asks for them.
		process.backend.stop();
		Activity down = back(home, R.string.finance);
		Host.settle();
		assertEquals(down.getString(R.string.problemconnection), Host.dialogText());
		Host.tapYes();
		check(down, R.id.txtNoRegristrasi, "010203040506", "Fields must not be empty.");
	}

	@Test
	public void failedPaymentsShowTheirMessagesAndAPendingOneIsResent() throws Exception {
		Activity page = open(R.string.edukasi);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbTipeTagihan).equals("Tuition (SPP)"));
		Host.click(page, R.id.txtCmbTipeTagihan);
		Host.pick(1);
		Host.type(page, R.id.txtNIM, "1301190001");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtBayar).equals("2.503.500"));
		Host.click(page, R.id.btnBayar);
		confirm();
		Host.waitFor(() -> Host.dialogText().equals("Insufficient balance."));
		Host.tapYes();
		assertEquals(View.GONE, page.findViewById(R.id.lyContentBerhasil).getVisibility());

		// The first answer says the payment is pending: the app resends it (MTI 2220) and it is paid once.
		Host.click(page, R.id.txtCmbTipeTagihan);
		Host.pick(0);
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.text(page, R.id.txtBayar).equals("1.253.500"));
		// Pending while the user cancels its progress dialog: it is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction failed.",
				Host.cancelPayment(process.backend, page, BillsTest::confirm));
		assertEquals("1500000", process.backend.balance("demo"));
		process.backend.failNextPayment("0068");
		Host.click(page, R.id.btnBayar);
		confirm();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).getVisibility() == View.VISIBLE);
		assertEquals("246500", process.backend.balance("demo"));
	}

	/** Signs in and opens the payment menu's page for the button showing the text. */
	private static Activity open(int button) {
		return open(Host.home(), button);
	}

	private static Activity open(Home home, int button) {
		Host.tap(Host.page(home), R.string.pembayaran);
		Host.tap(Host.page(home), button);
		return Host.page(home);
	}

	/** Goes back to the payment menu and opens another page from it. */
	private static Activity back(Home home, int button) {
		Host.page(home).onBackPressed();
		Host.tap(Host.page(home), button);
		return Host.page(home);
	}

	/** Types the text into the field, taps Check and waits for the message, then closes it. */
	private static void check(Activity page, int field, String text, String message) {
		Host.type(page, field, text);
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.dialogText().equals(message));
		Host.tapYes();
	}

	/** Taps the page's favourite button and returns the AddFavorite intent it starts. */
	private static Intent favourite(Activity page) {
		Host.tap(page, R.string.favorite);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps Yes in Edukasi's confirmation (an AlertDialog). */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
