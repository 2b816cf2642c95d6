/*
 * Runs the favourites flow end to end under Robolectric against the started backend. A PLN
 * postpaid bill is paid first, and its favourite button starts AddFavorite; the test then builds
 * that activity by hand from the recorded intent, because Robolectric only records started
 * activities. The tests check that saving, cancelling, refused saves and back behave as expected.
 * They then expand ListFavorite's grouped list and compare it with the demo user's stored
 * favourites, and open and delete rows from it. paidBill must run before addFavorite, and rows
 * must expand the groups before any position is read.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.page.favorite.ListFavorite;
import com.app.jbop.page.pembayaran.pln.PostPaid;
import com.app.jbop.page.pembayaran.pln.Prepaid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	@Rule
	public final Host.Started process = new Host.Started();

	/** demo's saved favourites (stubs/backend/data.json), as the list shows them. */
	private static final List<String> SAVED = Arrays.asList("PLN Prepaid", "Shop | 14298765432 | PLN Prepaid",
			"Phone Credit", "Sister | TSEL25,081298765432 | Phone Credit", "PDAM", "Office | 0012345678 | PDAM");

	/** Pays a PLN postpaid bill from Aplikasi's PLN menu; the page stays open. */
	private static PostPaid paidBill(Home home) {
		// Each tap acts on whatever page Home currently shows, so these two taps walk from
		// Aplikasi into the PLN menu and then into PostPaid.
		Host.tap(Host.page(home), R.string.pembayaranpln);
		Host.tap(Host.page(home), R.string.plnpostpaid);
		PostPaid page = (PostPaid) Host.page(home);
		Host.type(page, R.id.txtIDPelanggan, "531200987654");
		Host.click(page, R.id.btnCek);
		// The inquiry answer arrives asynchronously; Pay is tapped only once the bill content is
		// shown.
		Host.waitFor(() -> page.findViewById(R.id.lyContent).isShown());
		Host.click(page, R.id.btnBayar);
		Host.tapYes();
		Host.waitFor(() -> page.findViewById(R.id.lyContentBerhasil).isShown());
		return page;
	}

	/** Taps the paid page's favourite button and opens the AddFavorite it starts. */
	private static AddFavorite addFavorite(Activity page) {
		Host.tap(page, R.string.favorite);
		// The recorded intent carries the extras (module, id input) that AddFavorite shows, which
		// the first test reads back; setup() runs create, start and resume.
		return Robolectric.buildActivity(AddFavorite.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	/** Types the note, taps Save and waits for the form to close or the server's message. */
	private static void save(AddFavorite add, String note) {
		Host.type(add, R.id.txtKeterangan, note);
		Host.tap(add, R.string.simpan);
		// The wait ends either on success (the form finishing) or on a dialog with non-empty text;
		// callers tell the two apart with isFinishing.
		Host.waitFor(() -> add.isFinishing() || Host.dialogText().length() > 0);
	}

	/** Taps Aplikasi's favourite button and waits for the list. */
	private static ListFavorite favourites(Home home) {
		Host.tap(Host.page(home), R.string.favorite);
		ListFavorite page = (ListFavorite) Host.page(home);
		// The adapter stays null until the favourites answer has arrived and filled the list.
		Host.waitFor(() -> page.getExpandableListAdapter() != null);
		return page;
	}

	/** Every group opened, each row as shown: a group's label, a child's "note | value | label". */
	private static List<String> rows(ListFavorite page) {
		ExpandableListView list = page.getExpandableListView();
		// Collapsed groups hide their children from the flat adapter, so every group is opened
		// before the rows are counted.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		List<String> rows = new ArrayList<String>();
		// The flat adapter interleaves groups and children: with SAVED, position 0 is "PLN
		// Prepaid" and position 1 is its "Shop" child.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = Host.row(list, i);
			// Only child rows contain txtTitleExpand; a row without it is a group header.
			rows.add(row.findViewById(R.id.txtTitleExpand) == null ? Host.text(row, R.id.lblListHeaderExpand)
					: Host.text(row, R.id.txtTitleExpand) + " | " + Host.text(row, R.id.txtSubTitleExpand) + " | "
							+ Host.text(row, R.id.txtSubTitle2Expand));
		}
		return rows;
	}

	/** The shown row of the list (all groups open) at the position. */
	private static View row(ListFavorite page, int position) {
		// Called only for its side effect of expanding every group, so that the position indexes
		// the full flat list.
		rows(page);
		return Host.row(page.getExpandableListView(), position);
	}

	@Test
	public void cancelClosesTheFormAndSaveStoresThePaidBill() {
		Home home = Host.home();
		PostPaid page = paidBill(home);
		AddFavorite add = addFavorite(page);
		assertEquals(page.getString(R.string.plnpostpaid), Host.text(add, R.id.txtModule));
		assertEquals("531200987654", Host.text(add, R.id.txtIdInput));
		Host.tap(add, R.string.batal);
		assertTrue(add.isFinishing());

		AddFavorite again = addFavorite(page);
		save(again, "Home");
		assertTrue(again.isFinishing());
		// Two backs leave PostPaid and then the PLN menu, returning to the page that has the
		// favourite button.
		page.onBackPressed();
		Host.page(home).onBackPressed();
		List<String> shown = new ArrayList<String>(SAVED);
		shown.addAll(Arrays.asList("PLN Postpaid", "Home | 531200987654 | PLN Postpaid"));
		assertEquals(shown, rows(favourites(home)));
	}

	@Test
	public void listGroupsByModuleAndARowOpensItsPageThatChecksTheNumber() {
		Home home = Host.home();
		ListFavorite list = favourites(home);
		assertEquals(SAVED, rows(list));
		// Position 1 is the Shop child under PLN Prepaid; clicking it opens Prepaid with the
		// number filled in, and the inquiry runs without tapping Check.
		list.getExpandableListView().performItemClick(row(list, 1), 1, 0);
		Prepaid page = (Prepaid) Host.page(home);
		assertEquals("14298765432", Host.text(page, R.id.txtNoPelanggan));
		Host.waitFor(() -> Host.text(page, R.id.txtnamapelanggan).equals("RINA WULANDARI"));
		page.onBackPressed();
		assertTrue(Host.page(home) instanceof ListFavorite);
	}

	@Test
	public void deleteAsksAndRemovesOnlyOnYes() {
		Home home = Host.home();
		ListFavorite list = favourites(home);
		// Position 3 is Sister's row, the only child of Phone Credit.
		row(list, 3).findViewById(R.id.btnDeleteExpand).performClick();
		assertEquals(list.getString(R.string.apakahdatadihapus), Host.dialogText());
		// No must leave the list untouched.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		assertEquals(SAVED, rows(list));

		row(list, 3).findViewById(R.id.btnDeleteExpand).performClick();
		Host.tapYes();
		// Removing Phone Credit's only child removes the group as well, so the group count falls
		// from 3 to 2.
		Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(Arrays.asList("PLN Prepaid", "Shop | 14298765432 | PLN Prepaid", "PDAM",
				"Office | 0012345678 | PDAM"), rows(list));
	}

	@Test
	public void refusedSavesKeepTheFormAndBackClosesOnlyIt() {
		Home home = Host.home();
		PostPaid page = paidBill(home);
		AddFavorite add = addFavorite(page);
		// A note made of a single space counts as empty: the form stays open and shows the
		// message.
		save(add, " ");
		assertEquals("Please enter a note.", Host.dialogText());
		assertFalse(add.isFinishing());
		Host.tapYes();
		save(add, "Home");
		assertTrue(add.isFinishing());

		AddFavorite again = addFavorite(page);
		// Saving the same paid transaction a second time is refused, whatever the note.
		save(again, "Home again");
		assertEquals("This transaction is already in your favourites.", Host.dialogText());
		assertFalse(again.isFinishing());
		Host.tapYes();
		int pages = Home.stack.size();
		again.onBackPressed();
		assertTrue(again.isFinishing());
		// Back closes only AddFavorite: it was started as its own activity, so Home.stack keeps
		// its size and PostPaid is still the current page.
		assertEquals(pages, Home.stack.size());
		assertEquals(page, Host.page(home));
	}
}
