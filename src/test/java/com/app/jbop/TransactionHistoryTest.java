/*
 * Robolectric tests that reach the transaction history from Home and check it against the
 * backend's demo data: the rows and their colours, footer paging, the settings panel's limits, and
 * the row popup's status, favourite, e-mail and print actions. The Host helpers do the clicking,
 * typing, waiting and reading. The local helpers follow one pattern: perform a click or selection,
 * then idle the main looper so that posted work has run before anything is read. Expected dates
 * are built relative to the current time, so they keep in step with the backend's relative dates.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.app.jbop.page.favorite.AddFavorite;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The demo user's history holds, newest first: PLN postpaid 2 days ago, a deposit (credit) 5 days
 * ago, a donation and a game voucher 9 days ago, a water bill 20 days ago; older ones lie outside
 * the default period (the last month).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {
	/**
	 * JUnit runs this rule around each test. The tests in the other classes reach its backend
	 * through process.backend.
	 */
	@Rule
	public final Host.Started process = new Host.Started();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listShowsTheMonthNewestFirstDebitsAsDebitsAndPagesThroughTheFooter() {
		Home home = Host.home();
		ListTransaksi page = history(home);
		ListView list = (ListView) page.findViewById(R.id.list);
		// Five data rows is the whole default period, so this waits for the first answer to be
		// shown in full.
		Host.waitFor(() -> rows(list) == 5);
		// With the default of 20 rows per page, all five rows fit on one page, so no footer is
		// added.
		assertEquals(0, list.getFooterViewsCount());
		// Debits show in parentheses and red and credits show plain and blue. Amounts use a dot as
		// the thousands separator.
		assertRow(list, 0, "PLN POSTPAID", "( 187.500 )", Color.RED);
		// day(2, ...) formats the current time minus 2 × 86,400,000 ms. The time of day comes from
		// the backend's data.
		assertEquals(day(2, "dd/MM/yyyy") + " 09:30:12", Host.text(Host.row(list, 0), R.id.txtSubTitle));
		assertRow(list, 1, "Deposit", "500.000", Color.BLUE);
		assertRow(list, 2, "Donation", "( 47.500 )", Color.RED);
		assertRow(list, 4, "PDAM Tirta Kota", "( 105.500 )", Color.RED);
		// A row without a product code has no actions.
		tapRow(list, 1);
		assertNull(shadowOf(app).getLatestPopupWindow());

		settings(home, page);
		// With 2 rows per page the five rows split into pages of 2, 2 and 1, so the first page
		// shows 2 rows and a footer.
		Host.type(page, R.id.txtMax, "2");
		send(page.findViewById(R.id.btnSave));
		Host.waitFor(() -> rows(list) == 2);
		assertEquals(1, list.getFooterViewsCount());
		// The second page brings the list to 2 + 2 = 4 rows. One row is still left, so the footer
		// stays.
		more(list, 4);
		assertRow(list, 2, "Donation", "( 47.500 )", Color.RED);
		assertRow(list, 3, "Game voucher", "( 20.500 )", Color.RED);
		assertEquals(1, list.getFooterViewsCount());

		// Refreshing starts again at the first page, with one footer.
		send(page.findViewById(R.id.btnRefresh));
		Host.waitFor(() -> rows(list) == 2);
		assertEquals(1, list.getFooterViewsCount());
		more(list, 4);
		// The third page adds the last row (4 + 1 = 5). Nothing remains, so the footer is removed.
		more(list, 5);
		assertEquals(0, list.getFooterViewsCount());
		assertRow(list, 4, "PDAM Tirta Kota", "( 105.500 )", Color.RED);
	}

	@Test
	public void settingsPickDatesWithinTheirLimitsAggregateByMonthAndHoldForTheNextVisit() {
		Home home = Host.home();
		ListTransaksi page = history(home);
		ListView list = (ListView) page.findViewById(R.id.list);
		Host.waitFor(() -> rows(list) == 5);
		settings(home, page);
		assertEquals(View.VISIBLE, page.findViewById(R.id.lySetting).getVisibility());
		// "20" is the default rows per page that the first test relies on.
		assertEquals("20", Host.text(page, R.id.txtMax));

		pickDate(page, R.id.txtEndDate, daysAgo(9));
		assertEquals(day(9, "dd MMMM yyyy"), Host.text(page, R.id.txtEndDate));
		// The start goes back one year at most, and not past the end.
		Calendar twoYears = Calendar.getInstance();
		twoYears.add(Calendar.YEAR, -2);
		// The start is clamped to one year before today, counted from today and not from the end
		// date.
		pickDate(page, R.id.txtStartDate, twoYears);
		Calendar oneYear = Calendar.getInstance();
		oneYear.add(Calendar.YEAR, -1);
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(oneYear.getTime()), Host.text(page, R.id.txtStartDate));
		// Five days ago falls after the end (nine days ago), so the start is pulled back to the
		// end's date.
		pickDate(page, R.id.txtStartDate, daysAgo(5));
		assertEquals(day(9, "dd MMMM yyyy"), Host.text(page, R.id.txtStartDate));

		// The two payments of that day, as one month's debit total.
		Host.click(page, R.id.btnAggregate);
		Host.type(page, R.id.txtMax, "5");
		send(page.findViewById(R.id.btnSave));
		assertEquals(View.GONE, page.findViewById(R.id.lySetting).getVisibility());
		Host.waitFor(() -> rows(list) == 1);
		assertRow(list, 0, "Total debit", "( 68.000 )", Color.RED);
		assertEquals(day(9, "MMM yyyy"), Host.text(Host.row(list, 0), R.id.txtSubTitle));

		// Rows per page and the aggregate hold; the period is the last month again.
		Host.click(home, R.id.btnBeranda);
		ListTransaksi again = history(home);
		ListView list2 = (ListView) again.findViewById(R.id.list);
		assertEquals("5", Host.text(again, R.id.txtMax));
		Host.waitFor(() -> rows(list2) >= 2);
		// With the aggregate kept, at least two month rows are shown, and the first one carries
		// the month of the newest payment, two days ago.
		assertEquals(day(2, "MMM yyyy"), Host.text(Host.row(list2, 0), R.id.txtSubTitle));
		assertEquals(day(0, "dd MMMM yyyy"), Host.text(again, R.id.txtEndDate));
	}

	@Test
	public void statusShowsTheTransactionsLines() {
		Home home = Host.home();
		ListView list = loaded(home);
		// Row 0 is the PLN postpaid payment. Tapping it opens the popup whose view item leads to
		// the status page.
		tapRow(list, 0);
		Host.tapMenu(R.string.listtransaksilihat);
		Host.waitFor(() -> Host.page(home) instanceof ListTransaksiStatus);
		// lyContent holds TextViews that alternate between label and value. The total shows as the
		// raw number 187500, without separators.
		ViewGroup lines = (ViewGroup) Host.page(home).findViewById(R.id.lyContent);
		String[] shown = new String[lines.getChildCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = ((TextView) lines.getChildAt(i)).getText().toString();
		assertEquals(Arrays.asList("Name : ", "SITI AMINAH", "Customer ID : ", "531200987654", "Months : ", "202312",
				"Total : ", "187500"), Arrays.asList(shown));
	}

	@Test
	public void addFavouriteStartsAddFavoriteFilledSoThatDonasiOpensWithTheDonation() {
		Home home = Host.home();
		ListView list = loaded(home);
		// Row 2 is the donation. Its favourite carries the pan, product and donor id in idinput,
		// and the same without the pan in idinputview.
		tapRow(list, 2);
		Host.tapMenu(R.string.listtransaksitambahfavorit);
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent favourite = shadowOf(app).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), favourite.getComponent().getClassName());
		assertEquals("99401,DN001ZKF,7001001", favourite.getStringExtra("idinput"));
		assertEquals("DN001ZKF,7001001", favourite.getStringExtra("idinputview"));
		assertEquals(page(list).getString(R.string.donasi), favourite.getStringExtra("module"));
		assertEquals("99401", favourite.getStringExtra("pan"));
		assertEquals("900000000005", favourite.getStringExtra("ref"));

		// Reopened as the favourites list opens it, Donasi checks that donor and product.
		Intent donasi = new Intent(home, Donasi.class).putExtra("id", "donasi")
				.putExtra("value", favourite.getStringExtra("idinput"));
		// Pushed onto Home.stack and then shown with movePage. Host.page then reads back the page
		// that Home displays.
		Home.stack.push(donasi);
		Home.movePage(donasi);
		Activity page = Host.page(home);
		// The donor's name appears only after Donasi's lookup is answered, so the product and id
		// are read after it.
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("Siti Rahmawati"));
		assertEquals("Zakat fitrah", Host.text(page, R.id.txtCmbProduk));
		assertEquals("7001001", Host.text(page, R.id.txtIdDonatur));
	}

	@Test
	public void emailSendsTheReceipt() {
		Home home = Host.home();
		ListView list = loaded(home);
		tapRow(list, 0);
		Host.tapMenu(R.string.listtransaksisendemail);
		Host.waitFor(() -> Host.dialogText().equals(page(list).getString(R.string.listresendberhasil)));
	}

	@Test
	public void printSendsTheReceiptToTheDefaultPrinter() throws Exception {
		// The printout is expected to start with ESC @ and end with two line feeds, the two byte
		// lists given to Host.printer. Row 3 is the game voucher from nine days ago.
		BluetoothDevice printer = Host.printer("0x1B,0x40", "0x0A,0x0A");
		Home home = Host.home();
		ListView list = loaded(home);
		tapRow(list, 3);
		Host.tapMenu(R.string.listprintstruk);
		assertEquals("\u001B\u0040EasyBills Demo\nGame voucher\nREF : 900000000006\nTIME : " + day(9, "yyyy-MM-dd")
				+ " 08:12:40.100\nVoucher : UniPin 20.000\nProduct code : UNIPIN20\nPrice : 20500\nAMOUNT : 20500\n\n\n",
				Host.printed(printer));
	}

	@Test
	public void settingsRefuseEmptyRowsAndAStartAfterTheEndAndZeroRowsShowsAllOnOnePage() {
		Home home = Host.home();
		ListTransaksi page = history(home);
		ListView list = (ListView) page.findViewById(R.id.list);
		Host.waitFor(() -> rows(list) == 5);
		settings(home, page);
		// A lone space counts as empty. After the dialog the field shows "0" and the panel stays
		// open.
		Host.type(page, R.id.txtMax, " ");
		send(page.findViewById(R.id.btnSave));
		assertEquals(page.getString(R.string.datatidakbolehkosong), Host.dialogText());
		Host.tapYes();
		assertEquals("0", Host.text(page, R.id.txtMax));
		assertEquals(View.VISIBLE, page.findViewById(R.id.lySetting).getVisibility());

		// The pickers keep the start on or before the end, but a start dialog opened before the end
		// moved back still offers days up to today.
		Host.click(page, R.id.txtStartDate);
		// This dialog opens while the end is still today. The end is then moved back nine days,
		// and this same dialog still accepts a start five days ago, so the start-after-end error
		// is raised only on save.
		Dialog start = ShadowDialog.getLatestDialog();
		pickDate(page, R.id.txtEndDate, daysAgo(9));
		setDate(start, daysAgo(5));
		send(page.findViewById(R.id.btnSave));
		assertEquals(page.getString(R.string.tanggalmulaitidakbolehlebihdaritanggalselesai), Host.dialogText());
		Host.tapYes();

		// Rows per page 0: every row on one page, without a footer.
		pickDate(page, R.id.txtStartDate, daysAgo(25));
		send(page.findViewById(R.id.btnSave));
		// This waits for the progress dialog to close instead of waiting for a row count, because
		// three is then checked directly.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, page.findViewById(R.id.lySetting).getVisibility());
		assertEquals(3, rows(list));
		assertEquals(0, list.getFooterViewsCount());
		assertRow(list, 2, "PDAM Tirta Kota", "( 105.500 )", Color.RED);
	}

	/** Beranda's link to the history: the page once its first request is answered. */
	private ListTransaksi history(Home home) {
		// Beranda comes first so that btnLaporan is on the page shown. The cast assumes its tap
		// switched Home to ListTransaksi, and customDialog closing marks the first answer.
		Host.click(home, R.id.btnBeranda);
		send(Host.page(home).findViewById(R.id.btnLaporan));
		ListTransaksi page = (ListTransaksi) Host.page(home);
		Host.waitFor(() -> !page.customDialog.isShowing());
		return page;
	}

	private ListView loaded(Home home) {
		ListView list = (ListView) history(home).findViewById(R.id.list);
		// Five rows is the default period in full, so the row positions used by the action tests
		// are fixed.
		Host.waitFor(() -> rows(list) == 5);
		return list;
	}

	private static Activity page(ListView list) {
		// The list's context is the activity hosting it, which supplies the string resources.
		return (Activity) list.getContext();
	}

	/** Home's settings popup, then its settings item. */
	private static void settings(Home home, ListTransaksi page) {
		Host.click(home, R.id.btnSettings);
		Host.tapMenu(R.string.pengaturan);
		// Checking the panel here makes a test fail at once if the menu item did not open it.
		assertEquals(View.VISIBLE, page.findViewById(R.id.lySetting).getVisibility());
	}

	/** Data rows of the list (without its footer). */
	private static int rows(ListView list) {
		// Before the first answer there is no adapter yet, so 0 is returned. Once footers exist,
		// the adapter's count includes them: 2 rows plus a footer gives 3 − 1 = 2.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static void assertRow(ListView list, int position, String title, String amount, int colour) {
		View row = Host.row(list, position);
		assertEquals(title, Host.text(row, R.id.txtTitle));
		assertEquals(amount, Host.text(row, R.id.txtSubTitle2));
		// The colour is compared as the resolved text colour, so Color.RED must match exactly.
		assertEquals(colour, ((TextView) row.findViewById(R.id.txtSubTitle2)).getCurrentTextColor());
	}

	/** Taps the list's footer and waits until it shows that many rows. */
	private void more(ListView list, int count) {
		// Selecting the last position scrolls the footer into view, and idling lays it out, so the
		// last child is the footer when it is clicked.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		send(list.getChildAt(list.getChildCount() - 1));
		Host.waitFor(() -> rows(list) == count);
	}

	/** Taps a view whose tap sends a list request. */
	private static void send(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the row into view and taps it. */
	private static void tapRow(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Child indices count from the first visible row: position 4 with row 2 as the first
		// visible row is child 2. performItemClick also passes the position as the id.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickDate(Activity page, int button, Calendar date) {
		Host.click(page, button);
		setDate(ShadowDialog.getLatestDialog(), date);
	}

	/** Turns the date dialog's picker to the date and taps OK. */
	private static void setDate(Dialog dialog, Calendar date) {
		((DatePicker) dialog.findViewById(R.id.dateSliderContainer)).updateDate(date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// Idling afterwards lets the page apply the date and any clamping before the caller reads
		// the field.
		dialog.findViewById(R.id.dateSliderOkButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Calendar daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add moves across month and year boundaries, so 9 days before the 3rd lands in
		// the previous month.
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	private static String day(int daysAgo, String pattern) {
		// The L keeps the multiplication in long: 25 × 86,400,000 = 2,160,000,000, which is above
		// Integer.MAX_VALUE. Fixed 24-hour steps can differ from daysAgo's calendar days by an
		// hour across a daylight-saving change.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}
}
