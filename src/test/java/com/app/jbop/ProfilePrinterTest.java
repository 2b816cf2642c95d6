package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.page.profile.Profile;
import com.app.jbop.page.profile.ProfileBluetooth;
import com.app.jbop.page.profile.ProfileBluetoothScan;
import com.app.jbop.page.profile.ProfilePengguna;
import com.app.jbop.utils.OpenDateTime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilePrinterTest {
	@Rule
	public final Host.Started process = new Host.Started();

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void profileTabOpensThePrinterPageAndTheUsersData() {
		Home home = Host.home();
		Host.click(home, R.id.btnProfile);
		assertTrue(Host.page(home) instanceof Profile);
		Host.tap(Host.page(home), R.string.printer);
		assertTrue(Host.page(home) instanceof ProfileBluetooth);
		Host.page(home).onBackPressed();
		assertTrue(Host.page(home) instanceof Profile);
		Host.tap(Host.page(home), R.string.profilpengguna);
		assertTrue(Host.page(home) instanceof ProfilePengguna);
		assertEquals(ProfilePengguna.class.getName(), Home.stack.lastElement().getComponent().getClassName());
		assertEquals("profilepengguna", Home.stack.lastElement().getStringExtra("id"));
	}

	@Test
	public void formatListAndSetDefaultSaveThePrinterWithItsFormatBytes() throws Exception {
		Host.printer();
		ProfileBluetooth page = printerPage(Host.home());
		View row = Host.row((ListView) page.findViewById(R.id.listView1), 0);
		assertEquals("Printer A", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Set default", ((TextView) row.findViewById(R.id.btn_pair)).getText().toString());

		setDefault(page, 1);
		assertEquals("Thermal 80 mm", Host.text(page, R.id.txtCmbformatprint));
		row = Host.row((ListView) page.findViewById(R.id.listView1), 0);
		assertEquals("Default", ((TextView) row.findViewById(R.id.btn_pair)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_test).getVisibility());
		JSONObject saved = new JSONObject(OpenData.loadDataBluetoothTemp(page, "demo"));
		assertEquals("00:11:22:33:44:55", saved.getString("idprint"));
		assertEquals("0x1B,0x40,0x1B,0x21,0x01", saved.getString("preformat"));
		assertEquals("0x0A,0x0A,0x1D,0x56,0x00", saved.getString("postformat"));
	}

	@Test
	public void testPrintSendsTheSampleReceiptBetweenTheFormatBytes() throws Exception {
		BluetoothDevice printer = Host.printer();
		ProfileBluetooth page = printerPage(Host.home());
		setDefault(page, 0);
		Host.row((ListView) page.findViewById(R.id.listView1), 0).findViewById(R.id.btn_test).performClick();

		String bytes = Host.printed(printer);
		assertTrue(bytes.startsWith("\u001B\u0040"));
		assertTrue(bytes.endsWith("\n\n\n\n"));
		assertTrue(bytes.length() > 500);
	}

	@Test
	public void receiptOfAPastTransactionIsPrintedBetweenTheFormatBytes() throws Exception {
		BluetoothDevice printer = Host.printer();
		ProfileBluetooth page = printerPage(Host.home());
		setDefault(page, 1);

		Print.cetakStruk(page, receiptRequest(page, "99502", "900000000001"));
		assertEquals("\u001B\u0040\u001B\u0021\u0001"
				+ "EasyBills Demo\nPLN Prepaid\nREF : 900000000001\nTIME : 2024-05-17 10:15:30.123\n"
				+ "Name : Budi Santoso\nMeter No. : 14234567890\nToken : 1234 5678 9012 3456 7890\n"
				+ "AMOUNT : 21600\n"
				+ "\n\n\u001D\u0056\u0000", Host.printed(printer));
	}

	@Test
	public void errorsShowTheirMessages() throws Exception {
		Host.printer();
		ProfileBluetooth page = printerPage(Host.home());
		Host.row((ListView) page.findViewById(R.id.listView1), 0).findViewById(R.id.btn_pair).performClick();
		assertEquals("Choose a print format first.", Host.dialogText());
		Host.tapYes();

		Print.cetakStruk(page, receiptRequest(page, "99502", "900000000001"));
		Host.waitFor(() -> Host.dialogText().startsWith("No printer chosen yet"));
		Host.tapYes();

		setDefault(page, 0);
		shadowOf(adapter).setEnabled(false);
		Print.cetakStruk(page, receiptRequest(page, "99502", "900000000001"));
		Host.waitFor(() -> Host.dialogText().equals("Bluetooth is off."));
		Host.tapYes();

		shadowOf(adapter).setEnabled(true);
		Print.cetakStruk(page, receiptRequest(page, "99502", "123"));
		Host.waitFor(() -> Host.dialogText().equals("No transaction with reference 123."));
	}

	@Test
	public void bluetoothOffAsksToSwitchItOnThenListsThePrintersAndAsksForVisibility() {
		Host.printer();
		shadowOf(adapter).setEnabled(false);
		Home home = Host.home();
		ProfileBluetooth page = printerPage(home);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layNonAktif).getVisibility());
		assertEquals("Bluetooth is off.", Host.text(page, R.id.txtLabel));
		Host.click(page, R.id.btnLabel);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());

		// The system switches Bluetooth on and tells the apps.
		shadowOf(adapter).setEnabled(true);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		assertEquals(View.VISIBLE, page.findViewById(R.id.layAktif).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layNonAktif).getVisibility());
		assertEquals(1, ((ListView) page.findViewById(R.id.listView1)).getAdapter().getCount());

		Host.click(page, R.id.txtAvailable);
		Intent visible = shadowOf(home).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.getAction());
		assertEquals(300, visible.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void scanListsFoundDevicesUnpairsOnePairsAnotherAndGoesBack() {
		BluetoothDevice printer = Host.printer();
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(printer).setCreatedBond(true);
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Printer B");
		shadowOf(other).setCreatedBond(true);
		Home home = Host.home();
		Host.click(printerPage(home), R.id.scanBluetooth);
		ProfileBluetoothScan scan = (ProfileBluetoothScan) Host.page(home);
		assertTrue(adapter.isDiscovering());

		// Discovery finds both.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		ListView list = (ListView) scan.findViewById(R.id.listViewScan);
		assertEquals(2, list.getAdapter().getCount());
		TextView unpair = (TextView) Host.row(list, 0).findViewById(R.id.btn_pair);
		assertEquals("Unpair", unpair.getText().toString());
		assertEquals("Printer B", ((TextView) Host.row(list, 1).findViewById(R.id.tv_name)).getText().toString());

		unpair.performClick();
		assertEquals(BluetoothDevice.BOND_NONE, printer.getBondState());
		broadcast(bondChanged(printer, BluetoothDevice.BOND_NONE));
		assertEquals("Device unpaired.", ShadowToast.getTextOfLatestToast());
		assertEquals("Pair", ((TextView) Host.row(list, 0).findViewById(R.id.btn_pair)).getText().toString());

		Host.row(list, 1).findViewById(R.id.btn_pair).performClick();
		assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(other)));
		broadcast(bondChanged(other, BluetoothDevice.BOND_BONDED));
		ProfileBluetooth page = (ProfileBluetooth) Host.page(home);
		View row = Host.row((ListView) page.findViewById(R.id.listView1), 0);
		assertEquals("66:77:88:99:AA:BB", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
	}

	/** Home's profile tab, then its printer button: the printer page once its format list came. */
	private static ProfileBluetooth printerPage(Home home) {
		Host.click(home, R.id.btnProfile);
		Host.tap(Host.page(home), R.string.printer);
		ProfileBluetooth page = (ProfileBluetooth) Host.page(home);
		Host.waitFor(() -> Host.text(page, R.id.txtCmbformatprint).equals("Choose the printer format"));
		return page;
	}

	/** Picks the format at that place of the list and makes the first paired device the default. */
	private static void setDefault(ProfileBluetooth page, int format) {
		Host.click(page, R.id.txtCmbformatprint);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(format);
		Host.row((ListView) page.findViewById(R.id.listView1), 0).findViewById(R.id.btn_pair).performClick();
		Host.waitFor(() -> OpenData.loadDataBluetoothTemp(page, "demo").contains("idprint"));
	}

	/** The receipt request of a payment page for its transaction, built as Prepaid.onCetak builds it. */
	private static Map<String, String> receiptRequest(Activity page, String pan, String swref) throws Exception {
		JSONObject json = new JSONObject();
		json.put("SIGN", "YOUR_SIGNATURE");
		json.put("ST", OpenData.getST(page, page));
		json.put("UID", Account.getUsername(page, page));
		json.put("CC", "02");
		json.put("PAN", pan);
		json.put("SWREF", swref);
		json.put("DT", OpenDateTime.getNow());
		json.put("MTI", "2600");
		json.put("SS", Account.getSession(page, page));
		json.put("PC", "BT");
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		return params;
	}

	private static Intent bondChanged(BluetoothDevice device, int state) {
		return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
