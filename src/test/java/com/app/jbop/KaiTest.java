/*
 * Drives the train-ticket flow through Robolectric the way a user taps it: each test signs in
 * through Host, walks from Home's Payment menu to the schedule search, and then reads whichever
 * page Home shows next (search, schedule list, passenger data, booking summary, seat map) through
 * Host.page. The private helpers at the end build on one another (cekJadwal, search and
 * cariJadwal, penumpang, book, seatBooking), so each test can begin at the page it checks.
 * Balances and held or failing payments belong to the Backend that the Started rule brings up
 * before each test and stops after it. Dialog lists are picked by their text, and passenger blocks
 * are read by walking their child views in layout order.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.app.jbop.model.Kereta;
import com.app.jbop.page.kai.CekJadwalKAI;
import com.app.jbop.page.kai.DataPenumpang;
import com.app.jbop.page.kai.InformasiBooking;
import com.app.jbop.page.kai.ListJadwalKAI;
import com.app.jbop.page.kai.SeatBooking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Train tickets, from the payment menu: search, pick a train, passengers, booking, seat change
 * and payment, as the user taps through them.
 */
@RunWith(RobolectricTestRunner.class)
public class KaiTest {
	/**
	 * JUnit needs rule fields to be public; the rule's after step ends timers and settles requests
	 * before stopping the server, so no answer from one test reaches the next.
	 */
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void searchShowsTheTrainsOfTheRouteOnThePickedDate() {
		Home home = Host.home();
		CekJadwalKAI cek = cekJadwal(home);
		// The same Calendar both sets the picker and formats the expected label, so the assertion
		// does not depend on which day the test runs.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_YEAR, 3);
		Host.click(cek, R.id.txtTglBrgktCekJdwl);
		Dialog slider = ShadowDialog.getLatestDialog();
		((DatePicker) slider.findViewById(R.id.dateSliderContainer)).updateDate(date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		slider.findViewById(R.id.dateSliderOkButton).performClick();
		// "dd" always gives two digits, so the fifth of a month shows as "05" both here and on the
		// page.
		String shown = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(date.getTime());
		assertEquals(shown, Host.text(cek, R.id.txtTglBrgktCekJdwl));
		Host.click(cek, R.id.btnStBrgktCekJdwl);
		choose("Gambir");
		// The destination is typed and taken from the suggestions. The widget opens them itself in a
		// window that shows; the host's window never says it does, so the test opens them.
		AutoCompleteTextView auto = (AutoCompleteTextView) cek.findViewById(R.id.auto_sttujuan);
		auto.requestFocus();
		auto.setText("Band");
		// Filtering runs off the main thread, so the suggestion count is polled; a count of one
		// means only Bandung matches "Band".
		Host.waitFor(() -> auto.getAdapter().getCount() == 1);
		auto.showDropDown();
		// The popup field is read by reflection because the widget does not expose its list;
		// clicking row 0 writes the suggestion into the field.
		ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(auto, "mPopup")).getListView();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		assertEquals("Bandung", auto.getText().toString());
		Host.click(cek, R.id.btnDewasaCekJdwl);
		choose("2");
		Host.click(cek, R.id.btnAnakCekJdwl);
		choose("1");
		Host.click(cek, R.id.btnBayiCekJdwl);
		choose("1");
		ListJadwalKAI list = cariJadwal(home);

		assertEquals("Gambir - Bandung", Host.text(list, R.id.txtJurusanKereta));
		assertEquals(shown, Host.text(list, R.id.txtTglBrgkt));
		// The label lists adults, children and infants in that order, whatever order they were
		// chosen in.
		assertEquals("Adults 2, Children 1, Infants 1", Host.text(list, R.id.txtJmlPenumpang));
		assertEquals(3, rows(list).getCount());
		View row = row(list, 0);
		assertEquals("Argo Parahyangan (20)", Host.text(row, R.id.txtNamaKeretaID));
		assertEquals("Executive (A)", Host.text(row, R.id.txtKelasSubClass));
		assertEquals(shown + " at 05:30", Host.text(row, R.id.txtJamBrgkt));
		// Amounts use a dot as the thousands separator, so 150000 shows as "IDR 150.000".
		assertEquals("IDR 150.000", Host.text(row, R.id.txthrgDewasa));
		assertEquals("IDR 120.000", Host.text(row, R.id.txtHrgAnak));
		assertEquals("IDR 0", Host.text(row, R.id.txtHrgBayi));
		assertEquals("34", Host.text(row, R.id.txtKursiAda));
		// The economy class is sold out: no choose button.
		assertEquals("Economy (C)", Host.text(row(list, 1), R.id.txtKelasSubClass));
		assertEquals("0", Host.text(row(list, 1), R.id.txtKursiAda));
		// INVISIBLE rather than GONE, so the sold-out row keeps the layout of the other rows.
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.btnPilih).getVisibility());
		assertEquals("Business (B)", Host.text(row(list, 2), R.id.txtKelasSubClass));
	}

	@Test
	public void pickingATrainAsksAndOpensOneBlockPerPassenger() {
		Home home = Host.home();
		ListJadwalKAI list = search(home, "Bandung", "2", "1", "1");
		row(list, 0).findViewById(R.id.btnPilih).performClick();
		assertEquals("Do you want to book this train?", Host.dialogText());
		Host.tapYes();
		DataPenumpang page = (DataPenumpang) Host.page(home);
		// Each adult has four EditTexts (name, ID, phone, hidden birth date), so two adults give
		// 8; the child and infant blocks also hold four each, although their labels show only name
		// and birth date.
		assertEquals(8, fields(page, R.id.lyContentDewasa).size());
		assertEquals(4, fields(page, R.id.lyContentAnak).size());
		assertEquals(4, fields(page, R.id.lyContentBayi).size());
		assertEquals(Arrays.asList("Adult passengers", "Adult name 1", "ID number", "Mobile number", "Date of birth",
				"Adult name 2", "ID number", "Mobile number", "Date of birth"), labels(page, R.id.lyContentDewasa));
		assertEquals(Arrays.asList("Child passengers", "Child name 1", "Date of birth"), labels(page, R.id.lyContentAnak));
		assertEquals(Arrays.asList("Infant passengers", "Infant name 1", "Date of birth"), labels(page, R.id.lyContentBayi));
	}

	@Test
	public void passengerBlocksTakeTheBookersDataAndEachBirthDate() {
		Home home = Host.home();
		DataPenumpang page = penumpang(home, "Bandung", "2", "0", "0");
		booker(page);
		Host.click(page, R.id.btnDataSaya);
		List<EditText> adults = fields(page, R.id.lyContentDewasa);
		// "Use my data" copies the booker's name, ID and phone into the first adult's first three
		// fields; index 4 is the second adult's name, which stays empty.
		assertEquals("Budi Santoso", adults.get(0).getText().toString());
		assertEquals("3171234567890001", adults.get(1).getText().toString());
		assertEquals("081298765432", adults.get(2).getText().toString());
		assertEquals("", adults.get(4).getText().toString());
		// The second adult's birth date: the dialog hands the date back to that row only.
		List<TextView> births = birthDates(page, R.id.lyContentDewasa);
		String first = births.get(0).getText().toString();
		births.get(1).performClick();
		Dialog slider = ShadowDialog.getLatestDialog();
		((DatePicker) slider.findViewById(R.id.dateSliderContainer)).updateDate(1990, Calendar.MAY, 17);
		slider.findViewById(R.id.dateSliderOkButton).performClick();
		assertEquals("May 17, 1990", births.get(1).getText().toString());
		// Index 7 is the second adult's hidden birth-date field (4 + 3), which holds the date as
		// yyyyMMdd, e.g. 17 May 1990 gives "19900517".
		assertEquals("19900517", adults.get(7).getText().toString());
		assertEquals(first, births.get(0).getText().toString());
		// A recreated page (a turn of the screen) gives each field its own text back.
		page.getWindow().restoreHierarchyState(page.getWindow().saveHierarchyState());
		assertEquals("Budi Santoso", adults.get(0).getText().toString());
		assertEquals("3171234567890001", adults.get(1).getText().toString());
		assertEquals("19900517", adults.get(7).getText().toString());
		// Tapped again, "use my data" clears the first adult.
		Host.click(page, R.id.btnDataSaya);
		assertEquals("", adults.get(0).getText().toString());
	}

	@Test
	public void bookingShowsTheSummaryWithTheSeatsTheServerGave() {
		Home home = Host.home();
		InformasiBooking info = book(home, "Bandung", "2", "1", "1");
		assertEquals("Gambir - Bandung", Host.text(info, R.id.txtNamaJurusan));
		assertEquals("Argo Parahyangan (20)", Host.text(info, R.id.txtIDKereta));
		assertEquals("EKS", Host.text(info, R.id.txtKelas));
		assertEquals("A", Host.text(info, R.id.txtSubClass));
		// Three seats: the infant sits with the first adult.
		assertEquals("EKS-1 1D\nEKS-1 2A\nEKS-1 2B", Host.text(info, R.id.txtKursi));
		assertEquals("IDR 300.000", Host.text(info, R.id.txtTotHrgaDwsa));
		assertEquals("IDR 120.000", Host.text(info, R.id.txtTotHrgaAnak));
		assertEquals("IDR 0", Host.text(info, R.id.txtTotHrgaBayi));
		// Worked sum: 2 × 150.000 + 120.000 + 0 = 420.000; adding the 7.500 extra fee gives
		// 427.500.
		assertEquals("IDR 420.000", Host.text(info, R.id.txtAmountNormal));
		assertEquals("IDR 7.500", Host.text(info, R.id.txtExtraFee));
		assertEquals("IDR 427.500", Host.text(info, R.id.txtTrxAmount));
		// This section is visible at the summary stage, before any inquiry has run.
		assertEquals(View.VISIBLE, info.findViewById(R.id.lyBlmTrmskBiaya).getVisibility());
	}

	@Test
	public void seatChangeMovesThePassengersAndTheNextInquiryShowsIt() {
		Home home = Host.home();
		InformasiBooking info = book(home, "Bandung", "2", "0", "0");
		SeatBooking seats = seatBooking(home, info);
		assertEquals("Carriage EKS-1", Host.text(seats, R.id.txtGerbong));
		assertEquals("EKS-1 1D, EKS-1 2A", Host.text(seats, R.id.txtKursi));
		// Tapping a seat the booking already holds frees it, so the passenger can then take one in
		// another carriage.
		tapSeat(seats, "1D");
		Host.click(seats, R.id.btnGerbong);
		choose("EKS-2");
		assertEquals("Carriage EKS-2", Host.text(seats, R.id.txtGerbong));
		tapSeat(seats, "3C");
		// The remaining seat comes first and the newly taken one after it.
		assertEquals("EKS-1 2A, EKS-2 3C", Host.text(seats, R.id.txtKursi));
		Host.click(seats, R.id.btnSave);
		Host.waitFor(() -> Host.page(home) instanceof InformasiBooking);
		InformasiBooking back = (InformasiBooking) Host.page(home);
		// Back on the summary the order differs from the seat page: the new seat comes first.
		assertEquals("EKS-2 3C\nEKS-1 2A", Host.text(back, R.id.txtKursi));

		Host.click(back, R.id.btnDataSetuju);
		Host.click(back, R.id.btnNext);
		Host.waitFor(() -> back.findViewById(R.id.lyInqBerhasil).getVisibility() == View.VISIBLE);
		// After the inquiry, seats and carriages are shown in separate fields, in matching order.
		assertEquals("3C, 2A", Host.text(back, R.id.txtKursi));
		assertEquals("EKS-2, EKS-1", Host.text(back, R.id.txtNamaGrupKereta));
	}

	@Test
	public void paymentAfterTheInquiryPaysAndShowsTheResult() throws Exception {
		Home home = Host.home();
		InformasiBooking info = book(home, "Bandung", "1", "0", "0");
		Host.click(info, R.id.btnDataSetuju);
		Host.click(info, R.id.btnNext);
		Host.waitFor(() -> info.findViewById(R.id.lyInqBerhasil).getVisibility() == View.VISIBLE);
		assertTrue(Host.text(info, R.id.txtNoBooking).startsWith("83001"));
		assertEquals("Budi Santoso", Host.text(info, R.id.txtNamaDewasaPrtma));
		assertEquals("IDR 10.000", Host.text(info, R.id.txtAdminFee));
		// 150.000 for the one adult plus the 10.000 admin fee gives 160.000.
		assertEquals("IDR 160.000", Host.text(info, R.id.txtTrxAmount));
		// Once the inquiry succeeds, its buttons are hidden and the payment section takes their
		// place.
		assertEquals(View.GONE, info.findViewById(R.id.lyButtonInq).getVisibility());

		// A pending payment whose progress dialog the user cancels is not sent again;
		// the answer that came still shows.
		assertEquals("Transaction failed.", Host.cancelPayment(process.backend, info, Host::tapYes));
		// The balance is unchanged, so the cancelled payment was not charged.
		assertEquals("1500000", process.backend.balance("demo"));
		// The first answer is pending (0068); the app sends the payment again as 2220.
		process.backend.failNextPayment("0068");
		Host.click(info, R.id.btnBayar);
		assertEquals(info.getString(R.string.apakahakanpembayaran), Host.dialogText());
		Host.tapYes();
		Host.waitFor(() -> info.findViewById(R.id.lyPayBerhasil).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, info.findViewById(R.id.lyInqBerhasil).getVisibility());
		// 1.500.000 minus the 160.000 transaction gives 1.340.000, charged once despite the
		// pending first answer.
		assertEquals("1340000", process.backend.balance("demo"));
	}

	@Test
	public void searchNeedsBothStationsReloadsWithoutDuplicatesAndShowsAnEmptyRoute() {
		Home home = Host.home();
		CekJadwalKAI cek = cekJadwal(home);
		Host.click(cek, R.id.btnPilihJadwal);
		// The check runs on the page itself; no request is sent while either station is unset.
		assertEquals("Please choose the departure and destination stations.", Host.dialogText());
		// Closed with the back key, the message comes again at the next tap.
		ShadowDialog.getLatestDialog().onBackPressed();
		Host.click(cek, R.id.btnPilihJadwal);
		assertEquals("Please choose the departure and destination stations.", Host.dialogText());
		Host.tapYes();
		// Refresh reloads the station list; the wait also needs the progress dialog gone, or the
		// next tap would reach a page still loading.
		Host.click(cek, R.id.btnRefresh);
		Host.waitFor(() -> Host.text(cek, R.id.txtStBrgktCekJdwl).equals("Choose the departure station")
				&& !ShadowDialog.getLatestDialog().isShowing());
		Host.click(cek, R.id.btnStBrgktCekJdwl);
		// Exactly four entries after the reload, so reloading replaces the list instead of adding
		// to it.
		assertEquals(Arrays.asList("Gambir", "Bandung", "Yogyakarta", "Surabaya Pasarturi"), items());
		choose("Bandung");
		Host.click(cek, R.id.btnStTujuanCekJdwl);
		choose("Yogyakarta");
		Host.click(cek, R.id.btnPilihJadwal);
		// Bandung to Yogyakarta has no trains, so the page shows a message rather than opening the
		// list.
		Host.waitFor(() -> Host.dialogText().equals("No train runs from Bandung to Yogyakarta."));
	}

	@Test
	public void withoutStationsTheSearchAsksForThem() {
		Home home = Host.home();
		// With the server stopped before the page opens, the station request fails with the
		// connection message, and the page is left with no stations.
		process.backend.stop();
		Host.tap(Host.page(home), "Payment");
		Host.tap(Host.page(home), "Train tickets");
		CekJadwalKAI cek = (CekJadwalKAI) Host.page(home);
		Host.waitFor(() -> Host.dialogText().equals(cek.getString(R.string.problemconnection)));
		Host.tapYes();
		Host.click(cek, R.id.btnPilihJadwal);
		// With no stations loaded, the search still refuses before sending anything.
		assertEquals("Please choose the departure and destination stations.", Host.dialogText());
	}

	@Test
	public void bookingNeedsTheTickAndEveryField() {
		Home home = Host.home();
		DataPenumpang page = penumpang(home, "Bandung", "1", "1", "0");
		// The tick box is checked first, before any field, so even an empty form gets this
		// message.
		Host.click(page, R.id.btnPesanDtPnmpg);
		assertEquals("Please tick the box to confirm first.", Host.dialogText());
		Host.tapYes();
		booker(page);
		Host.click(page, R.id.btnDataSaya);
		Host.click(page, R.id.btnDataTrue);
		// The child's name is missing.
		Host.click(page, R.id.btnPesanDtPnmpg);
		assertEquals(page.getString(R.string.datatidakbolehkosong), Host.dialogText());
		// The page stays, so the failed check does not move on.
		assertTrue(Host.page(home) instanceof DataPenumpang);
	}

	@Test
	public void seatChangeTakesOneSeatAPassengerAsksBeforeDiscardingAndStopsAfterTwo() {
		Home home = Host.home();
		InformasiBooking info = book(home, "Bandung", "1", "0", "0");
		SeatBooking seats = seatBooking(home, info);
		// The one passenger already holds 1D, so a second seat is refused until 1D is freed.
		tapSeat(seats, "3A");
		assertEquals("Choose one seat for each passenger.", Host.dialogText());
		Host.tapYes();
		// Tapping 1D frees it, leaving the passenger without a seat, so saving is refused as well.
		tapSeat(seats, "1D");
		Host.click(seats, R.id.btnSave);
		assertEquals("Choose one seat for each passenger.", Host.dialogText());
		Host.tapYes();
		// Backing out asks before discarding; OK keeps the booking's original seat, 1D.
		home.onBackPressed();
		// Home asks in its own language setting.
		assertEquals(home.getResources().getString(R.string.discardpesan), Host.dialogText());
		Host.tapYes();
		info = (InformasiBooking) Host.page(home);
		assertEquals("EKS-1 1D", Host.text(info, R.id.txtKursi));

		for (String seat : new String[] { "4A", "4B" }) {
			seats = seatBooking(home, info);
			// substring(6) drops the "EKS-1 " prefix (six characters) and leaves the seat code,
			// e.g. "1D", which is tapped to free it.
			tapSeat(seats, Host.text(seats, R.id.txtKursi).substring(6));
			tapSeat(seats, seat);
			Host.click(seats, R.id.btnSave);
			Host.waitFor(() -> Host.page(home) instanceof InformasiBooking);
			info = (InformasiBooking) Host.page(home);
			assertEquals("EKS-1 " + seat, Host.text(info, R.id.txtKursi));
		}
		// After the two successful changes above, a third attempt is refused.
		Host.click(info, R.id.btnPilihKursi);
		assertEquals("The seats of this booking cannot be changed again.", Host.dialogText());
	}

	@Test
	public void paymentNeedsTheAgreementAndShowsTheServersRefusal() throws Exception {
		Home home = Host.home();
		InformasiBooking info = book(home, "Surabaya Pasarturi", "3", "0", "0");
		// Without the agreement tick, the inquiry is refused before any request is sent.
		Host.click(info, R.id.btnNext);
		assertEquals("Please tick the box to confirm first.", Host.dialogText());
		Host.tapYes();
		Host.click(info, R.id.btnDataSetuju);
		Host.click(info, R.id.btnNext);
		Host.waitFor(() -> info.findViewById(R.id.lyInqBerhasil).getVisibility() == View.VISIBLE);
		// The inquiry's total of 1.660.000 exceeds demo's 1.500.000 balance, so the payment that
		// follows is refused.
		assertEquals("IDR 1.660.000", Host.text(info, R.id.txtTrxAmount));
		Host.click(info, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> Host.dialogText().equals("Insufficient balance."));
		assertEquals(View.GONE, info.findViewById(R.id.lyPayBerhasil).getVisibility());
		// The refused payment leaves the balance untouched.
		assertEquals("1500000", process.backend.balance("demo"));
	}

	/** Home → Payment → Train tickets: the search page once its stations have arrived. */
	private static CekJadwalKAI cekJadwal(Home home) {
		Host.tap(Host.page(home), "Payment");
		Host.tap(Host.page(home), "Train tickets");
		CekJadwalKAI cek = (CekJadwalKAI) Host.page(home);
		// The departure label reads this only after the station request has answered, so it marks
		// the page as ready.
		Host.waitFor(() -> Host.text(cek, R.id.txtStBrgktCekJdwl).equals("Choose the departure station"));
		return cek;
	}

	/** Searches Gambir to the destination tomorrow for the passengers. */
	private static ListJadwalKAI search(Home home, String destination, String adults, String children, String infants) {
		CekJadwalKAI cek = cekJadwal(home);
		Host.click(cek, R.id.btnStBrgktCekJdwl);
		choose("Gambir");
		Host.click(cek, R.id.btnStTujuanCekJdwl);
		choose(destination);
		Host.click(cek, R.id.btnDewasaCekJdwl);
		choose(adults);
		Host.click(cek, R.id.btnAnakCekJdwl);
		choose(children);
		Host.click(cek, R.id.btnBayiCekJdwl);
		choose(infants);
		// The date is not touched here, so the search uses the date the page starts with.
		return cariJadwal(home);
	}

	private static ListJadwalKAI cariJadwal(Home home) {
		Host.click(Host.page(home), R.id.btnPilihJadwal);
		ListJadwalKAI list = (ListJadwalKAI) Host.page(home);
		// rows() stays null until the list has an adapter, that is, until the schedule answer has
		// come.
		Host.waitFor(() -> rows(list) != null);
		return list;
	}

	private static DataPenumpang penumpang(Home home, String destination, String adults, String children, String infants) {
		ListJadwalKAI list = search(home, destination, adults, children, infants);
		// Always the first train of the list; the confirm dialog that follows is accepted.
		row(list, 0).findViewById(R.id.btnPilih).performClick();
		Host.tapYes();
		return (DataPenumpang) Host.page(home);
	}

	/** Books the first train with the booker as the first adult; the others get names. */
	private static InformasiBooking book(Home home, String destination, String adults, String children, String infants) {
		DataPenumpang page = penumpang(home, destination, adults, children, infants);
		booker(page);
		Host.click(page, R.id.btnDataSaya);
		List<EditText> others = fields(page, R.id.lyContentDewasa);
		// Starting at 4 and stepping by 4 skips the first adult, which "use my data" fills, and
		// fills name, ID and phone of each further adult; the birth date (i + 3) is left as it is.
		for (int i = 4; i < others.size(); i += 4) {
			others.get(i).setText("Ani Lestari");
			others.get(i + 1).setText("3171234567890002");
			others.get(i + 2).setText("081311112222");
		}
		for (EditText name : names(page, R.id.lyContentAnak))
			name.setText("Citra");
		for (EditText name : names(page, R.id.lyContentBayi))
			name.setText("Dodi");
		// The tick comes after the fields and before the booking tap, which checks it first.
		Host.click(page, R.id.btnDataTrue);
		Host.click(page, R.id.btnPesanDtPnmpg);
		Host.waitFor(() -> Host.page(home) instanceof InformasiBooking);
		return (InformasiBooking) Host.page(home);
	}

	private static void booker(DataPenumpang page) {
		Host.type(page, R.id.txtNamaPemesanDtPnmpg, "Budi Santoso");
		Host.type(page, R.id.txtNIKDtPnmpg, "3171234567890001");
		Host.type(page, R.id.txtNoHpDtPnmpg, "081298765432");
		Host.type(page, R.id.txtEmailDtPnmpg, "budi@example.com");
	}

	private static SeatBooking seatBooking(Home home, InformasiBooking info) {
		Host.click(info, R.id.btnPilihKursi);
		SeatBooking seats = (SeatBooking) Host.page(home);
		// The seat grid fills only after the seat request answers; an empty grid means it has not
		// come yet.
		Host.waitFor(() -> ((GridView) seats.findViewById(R.id.gridviewSeat)).getCount() > 0);
		return seats;
	}

	/** Taps the seat (row and letter) of the carriage shown. */
	private static void tapSeat(SeatBooking seats, String seat) {
		GridView grid = (GridView) seats.findViewById(R.id.gridviewSeat);
		for (int i = 0; i < grid.getCount(); i++) {
			Kereta k = (Kereta) grid.getItemAtPosition(i);
			// A seat code joins the row number and the letter, e.g. "1" and "D" give "1D".
			if ((k.ser + k.sec).equals(seat)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				// Idling lets any dialog or request started by the tap run before the caller
				// checks.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no seat " + seat);
	}

	/** Taps the item of the list dialog showing now. */
	private static void choose(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The index follows the dialog's item order, so the item's text, not its position, picks
		// the choice.
		int i = items().indexOf(item);
		if (i < 0)
			throw new AssertionError(item + " not in " + items());
		shadowOf(dialog).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items() {
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
			items.add(item.toString());
		return items;
	}

	private static ListView rows(ListJadwalKAI list) {
		ListView rows = (ListView) list.findViewById(R.id.listJadwalKai);
		// Used as a readiness signal: null means no schedule has been set on the list yet.
		return rows.getAdapter() == null ? null : rows;
	}

	private static View row(ListJadwalKAI list, int i) {
		return Host.row(rows(list), i);
	}

	/** The passenger fields of a block in order: name, ID, phone and the hidden birth date each. */
	private static List<EditText> fields(Activity page, int id) {
		List<EditText> fields = new ArrayList<EditText>();
		ViewGroup block = (ViewGroup) page.findViewById(id);
		for (int i = 0; i < block.getChildCount(); i++) {
			if (block.getChildAt(i) instanceof EditText)
				fields.add((EditText) block.getChildAt(i));
		}
		return fields;
	}

	private static List<EditText> names(Activity page, int id) {
		List<EditText> names = new ArrayList<EditText>();
		List<EditText> fields = fields(page, id);
		// Every fourth field, starting at 0, is a passenger's name.
		for (int i = 0; i < fields.size(); i += 4)
			names.add(fields.get(i));
		return names;
	}

	/** The birth date fields of a block: the text views that open the date dialog. */
	private static List<TextView> birthDates(Activity page, int id) {
		List<TextView> dates = new ArrayList<TextView>();
		ViewGroup block = (ViewGroup) page.findViewById(id);
		for (int i = 0; i < block.getChildCount(); i++) {
			View view = block.getChildAt(i);
			// Birth dates are the clickable children that are not EditTexts; each one opens the
			// date dialog.
			if (!(view instanceof EditText) && view.hasOnClickListeners())
				dates.add((TextView) view);
		}
		return dates;
	}

	/** The visible labels of a block. */
	private static List<String> labels(Activity page, int id) {
		List<String> labels = new ArrayList<String>();
		ViewGroup block = (ViewGroup) page.findViewById(id);
		for (int i = 0; i < block.getChildCount(); i++) {
			View view = block.getChildAt(i);
			// Hidden labels and the clickable birth-date views are left out, so only the captions
			// the user sees are listed.
			if (!(view instanceof EditText) && !view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE)
				labels.add(((TextView) view).getText().toString());
		}
		return labels;
	}
}
