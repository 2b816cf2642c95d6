package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.page.pembayaran.DetailVoucher;
import com.app.jbop.page.pembayaran.ListVoucher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
	@Rule
	public final Host.Started process = new Host.Started();

	/** Aplikasi → Payment → the voucher button. */
	private static ListVoucher vouchers(Home home, String button) {
		Host.tap(Host.page(home), "Payment");
		Host.tap(Host.page(home), button);
		return (ListVoucher) Host.page(home);
	}

	/** Waits for the list, taps the row that shows the text and returns the page it opens. */
	private static DetailVoucher open(Home home, ListVoucher page, String row) {
		ListView list = (ListView) page.findViewById(R.id.list);
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		shadowOf(list).clickFirstItemContainingText(row);
		shadowOf(Looper.getMainLooper()).idle();
		return (DetailVoucher) Host.page(home);
	}

	private static boolean shows(DetailVoucher page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Types the number (phone credit), checks it, pays and confirms. */
	private static void buy(DetailVoucher page, String number) {
		if (number != null)
			Host.type(page, R.id.txtNoVoucher, number);
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> shows(page, R.id.lyContent));
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
	}

	@Test
	public void phoneCreditIsBoughtFromAnOperatorsListAndCanBeKeptAsFavourite() throws Exception {
		Home home = Host.home();
		ListVoucher list = vouchers(home, "Phone credit");
		assertEquals("Phone credit", Host.text(list, R.id.txtTitleVoucher));
		Host.click(list, R.id.btn_telkomsel);
		DetailVoucher page = open(home, list, "Telkomsel Simpati 10.000");
		assertEquals("TSEL10", Host.text(page, R.id.txtVoucherID));
		assertEquals("10.650", Host.text(page, R.id.txtHargaVoucher));

		buy(page, "081298765432");
		Host.waitFor(() -> shows(page, R.id.lyBerhasil));
		assertEquals("081298765432", Host.text(page, R.id.txtTelpBerhasil));
		assertEquals("10.000", Host.text(page, R.id.txtPulsaBerhasil));
		assertEquals("1489350", process.backend.balance("demo"));

		Host.tap(page, "Add to favourites");
		Intent favourite = shadowOf(home).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), favourite.getComponent().getClassName());
		assertEquals("TSEL10,081298765432", favourite.getStringExtra("idinput"));
		assertEquals("88001", favourite.getStringExtra("pan"));
		assertEquals("Phone credit", favourite.getStringExtra("module"));
		assertEquals("000000000001", favourite.getStringExtra("ref"));
	}

	@Test
	public void printButtonPrintsTheReceiptOfThePayment() throws Exception {
		BluetoothDevice printer = Host.printer("0x1B,0x40", "0x1D,0x56,0x00");
		Home home = Host.home();
		ListVoucher list = vouchers(home, "Phone credit");
		Host.click(list, R.id.btn_telkomsel);
		DetailVoucher page = open(home, list, "Telkomsel Simpati 10.000");
		buy(page, "081298765432");
		Host.waitFor(() -> shows(page, R.id.lyBerhasil));
		Host.tap(page, R.string.cetak);
		assertEquals("\u001B\u0040EasyBills Demo\nPhone credit\nREF : 000000000001\nMobile number : 081298765432\n"
				+ "Product code : TSEL10\nPrice : 10650\nAMOUNT : 10650\n\u001D\u0056\u0000",
				Host.printed(printer).replaceFirst("TIME : .*\n", ""));
	}

	@Test
	public void gameVoucherIsBoughtAndItsCodeComesByEmail() throws Exception {
		Home home = Host.home();
		ListVoucher list = vouchers(home, "Game voucher");
		assertEquals("Game voucher", Host.text(list, R.id.txtTitleVoucher));
		Host.tap(list, "UniPin");
		DetailVoucher page = open(home, list, "UniPin 20.000");
		assertFalse(page.findViewById(R.id.txtNoVoucher).isShown());

		buy(page, null);
		Host.waitFor(() -> shows(page, R.id.lyShareGame));
		assertEquals("Payment successful. Please check your e-mail for the voucher code.",
				Host.text(page, R.id.txtSilahkanCekImelUntukToken));
		assertEquals("UniPin 20.000", Host.text(page, R.id.txtVoucherGame));
		assertEquals("20.000", Host.text(page, R.id.txtNominalGame));
		assertFalse(shows(page, R.id.lyBerhasil));
		assertEquals("1479500", process.backend.balance("demo"));

		Host.tap(page, "Add to favourites");
		Intent favourite = shadowOf(home).getNextStartedActivity();
		assertEquals("UNIPIN20", favourite.getStringExtra("idinput"));
		assertEquals("88201", favourite.getStringExtra("pan"));
	}

	@Test
	public void searchByNameListsTheMatchesAndAnUnknownNameShowsTheServersMessage() {
		Home home = Host.home();
		ListVoucher page = vouchers(home, "Phone credit");
		ListView list = (ListView) page.findViewById(R.id.list);
		Host.click(page, R.id.btn_moreInput);
		Host.type(page, R.id.txtPRName, "xl");
		Host.click(page, R.id.btnCari);
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("XL 5.000", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Nominal : 5.000", ((TextView) row.findViewById(R.id.txtSubTitle)).getText().toString());
		assertEquals("Harga : 5.750", ((TextView) row.findViewById(R.id.txtSubTitle2)).getText().toString());

		// After a search the more button first brings back the operators, then the search field.
		Host.click(page, R.id.btn_moreInput);
		assertTrue(page.findViewById(R.id.btn_telkomsel).isShown());
		Host.click(page, R.id.btn_moreInput);
		Host.type(page, R.id.txtPRName, "nokia");
		Host.click(page, R.id.btnCari);
		Host.waitFor(() -> Host.dialogText().equals("No product matches \"nokia\"."));
		assertFalse(list.isShown());
	}

	@Test
	public void aFavouriteOpensItsVoucherWithTheNumberAndChecksIt() {
		Home home = Host.home();
		// as ListFavorite opens a saved phone credit
		ListVoucher.MODE = 0;
		Intent i = new Intent(Host.page(home), ListVoucher.class);
		i.putExtra("id", "detailvoucher-pulsa");
		i.putExtra("value", "TSEL25,081298765432");
		Home.stack.push(i);
		Home.movePage(i);
		Host.waitFor(() -> Host.page(home) instanceof DetailVoucher);
		DetailVoucher page = (DetailVoucher) Host.page(home);
		Host.waitFor(() -> shows(page, R.id.lyContent));
		assertEquals("TSEL25", Host.text(page, R.id.txtVoucherID));
		assertEquals("081298765432", Host.text(page, R.id.txtNoVoucher));
		assertFalse(page.findViewById(R.id.txtNoVoucher).isEnabled());
	}

	@Test
	public void wrongInputIsRefusedWithItsMessage() {
		Home home = Host.home();
		ListVoucher list = vouchers(home, "Phone credit");
		Host.click(list, R.id.btn_xl);
		DetailVoucher page = open(home, list, "XL 10.000");
		Host.click(page, R.id.btnCek);
		assertEquals(page.getString(R.string.datatidakbolehkosong), Host.dialogText());
		Host.tapYes();
		Host.type(page, R.id.txtNoVoucher, "12345");
		Host.click(page, R.id.btnCek);
		Host.waitFor(() -> Host.dialogText().equals("Unknown mobile number 12345."));
		assertFalse(shows(page, R.id.lyContent));
	}

	@Test
	public void aFailedPaymentShowsItsMessageAndAPendingOneIsResent() throws Exception {
		Home home = Host.home();
		ListVoucher list = vouchers(home, "Phone credit");
		Host.click(list, R.id.btn_xl);
		DetailVoucher page = open(home, list, "XL 10.000");
		process.backend.failNextPayment("0051");
		buy(page, "081711122233");
		Host.waitFor(() -> Host.dialogText().equals("Transaction is being processed."));
		assertFalse(shows(page, R.id.lyBerhasil));
		assertEquals("1500000", process.backend.balance("demo"));
		Host.tapYes();

		// Pending (0068) while the user cancels its progress dialog: it is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction failed.", Host.cancelPayment(process.backend, page, Host::tapYes));
		assertEquals("1500000", process.backend.balance("demo"));

		// Pending (0068): the app sends the payment again as MTI 2220, which makes it.
		process.backend.failNextPayment("0068");
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> shows(page, R.id.lyBerhasil));
		assertEquals("1489500", process.backend.balance("demo"));
	}
}
