/*
 * Prints a receipt on a paired Bluetooth printer. cetakStruk saves the activity and request
 * parameters in static fields and starts ConnectToBluetooth. That task finds the stored printer
 * among the bonded devices, opens a socket through getPaired and openBT, and records the result as
 * a numeric code in connect. On code 6 it fetches receipt text with ApiGetTask, and initResp
 * decodes it and sends it through printData, then closes the link. All state is static, so one
 * print run should finish before the next cetakStruk call replaces it; downloadFile, GenerateData
 * and printPDF work on files under the Constant paths.
 */
package com.app.jbop;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Print extends Content {

    /**
     * Result code of the last connect attempt, read by onPostExecute: 1 adapter off, 2 no adapter,
     * 3 stored printer not bonded, 4 and 5 openBT failures, 6 connected.
     */
    public static int connect;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static BluetoothSocket mmSocket;
    public static OutputStream mmOutputStream;
    public static InputStream mmInputStream;

    /**
     * Request parameters passed on to ApiGetTask once the printer is connected.
     */
    public static Map<String,String> ParamsJsonData;
    public static Activity activity;
    /**
     * Progress dialog built in the ConnectToBluetooth constructor and dismissed from several
     * methods, so it must exist before getPaired or openBT run.
     */
    public static Dialog customDialogs;

    /**
     * Comma-separated hex bytes sent before and after the receipt text; set only when getPaired
     * matches a device, otherwise they keep their earlier values.
     */
    public static String PreFormat = "";
    public static String postformat = "";

    public static void cetakStruk(Activity mActivityLoc, Map<String, String> Params){
        activity = mActivityLoc;
        ParamsJsonData = Params;
        new ConnectToBluetooth().execute();
    }

    private static class ConnectToBluetooth extends AsyncTask<Void, Void, Void> {
        public ConnectToBluetooth()
        {
            // The constructor runs on the thread that calls cetakStruk, so the dialog is built
            // before execute starts the background step.
            customDialogs = new Dialog(activity, R.style.DialogBounceAnim);
            customDialogs.setContentView(R.layout.custom_progress_dialog);
            customDialogs.setTitle(activity.getResources().getString(R.string.printerconnecting));
            TextView text = (TextView) customDialogs.findViewById(R.id.txtMessage);
            text.setText(activity.getResources().getString(R.string.printerconnecting));
            customDialogs.setCanceledOnTouchOutside(true);
            // Cancelling only hides the dialog; the connect attempt keeps running and
            // onPostExecute still reports its result.
            customDialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    customDialogs.dismiss();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            customDialogs.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null)
            {
                connect = 2;
                customDialogs.dismiss();
            }
            else
            {
                if (!mBluetoothAdapter.isEnabled())
                {
                    connect = 1;
                    customDialogs.dismiss();
                }
                else
                {
                    // Only this branch can reach code 3, 4, 5 or 6, through getPaired and openBT.
                    getPaired(); //Mulai memanggil fungsi untuk buka koneksi
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The switch has no default, so a connect value outside 1 to 6 ends silently.
            customDialogs.dismiss();
            switch (connect) {
                case 1:
                    OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.bluetoothoff));
                    break;
                case 2:
                    OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.bluetoothunsupport));
                    break;
                case 3:
                    OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.printerbelumdipilih));
                    break;
                case 4:
                    OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.error));
                    break;
                case 5:
                    OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.printernotconnecting));
                    break;
                case 6:
                    // Receipt text is fetched only once a connection exists, so printData has an
                    // open output stream.
                    bluetoothReceipt();
                    break;
            }
        }
    }

    public static void getPaired()
    {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice mmDevice = null;
        boolean ada = false;
        // With no bonded devices ada stays false and the result is code 3.
        if (pairedDevices.size() > 0)
        {
            String username = Account.getUsername(activity,activity);
            for (BluetoothDevice device : pairedDevices)
            {
                try
                {
                    // The saved printer settings for this user are parsed again for each bonded
                    // device; a JSONException skips only that device, so unreadable settings lead
                    // to code 3.
                    JSONObject json = new JSONObject(OpenData.loadDataBluetoothTemp(activity, username));
                    String addressPrint = json.getString("idprint");
                    // Devices are matched by hardware address against the saved idprint value, and
                    // the loop stops at the first match.
                    if (device.getAddress().equals(addressPrint))
                    {
                        ada = true;
                        mmDevice = device;
                        System.out.println("test json getttttt");
                        PreFormat = json.getString("preformat");
                        postformat = json.getString("postformat");
                        break;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ada) {
            try {
                openBT(mmDevice);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            customDialogs.dismiss();
            connect = 3;
        }
    }

    /**
     * This makes up to three attempts, and each one creates a fresh RFCOMM socket; a failed
     * attempt's socket is closed before the next. A NullPointerException on the third attempt
     * ends with code 4, and any other exception ends with code 5. In both cases the streams are
     * closed and the dialog is dismissed.
     */
    public static void openBT(BluetoothDevice mmDevice) throws IOException
    {
        // Counts attempts from 1, so the tryConnect < 3 checks below allow three attempts in
        // total.
        int tryConnect = 1;
        boolean running = true;
        while (running)
        {
            try
            {
                Log.i("Connect", "ke " + tryConnect);
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // Each attempt replaces mmSocket, so closeBT in the catch blocks closes the socket
                // of the attempt that just failed.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                mmSocket.connect();
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();
                connect = 6;
                running = false;
            }
            catch (NullPointerException e)
            {
                if (tryConnect < 3)
                {
                    closeBT();
                    tryConnect++;
                }
                else
                {
                    running = false;
                    e.printStackTrace();
                    Log.i("OPEN 1", "" + e);
                    closeBT();
                    customDialogs.dismiss();
                    connect = 4;
                }
            }
            catch (Exception e)
            {
                if (tryConnect < 3)
                {
                    closeBT();
                    tryConnect++;
                }
                else
                {
                    running = false;
                    e.printStackTrace();
                    Log.i("OPEN 2", "" + e);
                    closeBT();
                    customDialogs.dismiss();
                    connect = 5;
                }
            }
        }
    }

    /**
     * The resources are closed in this order: output, input, then socket. A stream that is still
     * null (no connection has succeeded yet) is skipped.
     */
    public static void closeBT() throws IOException
    {
        try
        {
            if (mmOutputStream != null)
                mmOutputStream.close();
            if (mmInputStream != null)
                mmInputStream.close();
            mmSocket.close();
        }
        catch (NullPointerException e)
        {
            Log.i("Close 1", "" + e);
        }
        catch (Exception e)
        {
            Log.i("Close 2", "" + e);
        }
    }

    public static void printData(String msg) throws IOException
    {
        try
        {
            // Splitting also drops spaces around commas, so " 0x1B , 0x40" gives "0x1B" and
            // "0x40"; an empty PreFormat gives one empty token that the isEmpty check skips.
            final String[] preformatobj = PreFormat.split("\\s*,\\s*");
            final String[] postformatobj = postformat.split("\\s*,\\s*");
            // split drops trailing empty strings, so "A\nB\n" gives two lines and two line feeds,
            // not three.
            final String[] msg_all = msg.split("\\n");
            mmOutputStream.flush();
            for (String hexapre : preformatobj) {
                if (!hexapre.trim().isEmpty()) {
                    hexapre = hexapre.trim();
                    hexapre = hexapre.replace("0x", "");
                    Log.v("isi pre ", hexapre);
                    // Each token is read as base 16 after "0x" is removed, so "0x1B" becomes 27;
                    // only the low 8 bits are sent, and a token that is not hex throws and stops
                    // the rest of the output.
                    mmOutputStream.write((byte) Integer.parseInt(hexapre, 16));
                }
            }
            Log.v("isi msg ", Arrays.toString(msg_all));
            for (String msgitem : msg_all) {
                // Text is encoded with the platform default charset, and each line is followed by
                // 0x0A.
                mmOutputStream.write(msgitem.getBytes());
                mmOutputStream.write(0x0A);
                mmOutputStream.flush();
            }
            for (String hexapost : postformatobj) {
                if (!hexapost.trim().isEmpty()) {
                    hexapost = hexapost.trim();
                    hexapost = hexapost.replace("0x", "");
                    Log.v("isi post ", hexapost);
                    mmOutputStream.write((byte) Integer.parseInt(hexapost, 16));
                }
            }
            mmOutputStream.flush();
        }
        catch (NullPointerException e)
        {
            // If the stream was never opened, the null check keeps this handler from throwing
            // again while it logs.
            if (mmOutputStream != null)
                mmOutputStream.flush();
            e.printStackTrace();
        }
        catch (Exception e)
        {
            if (mmOutputStream != null)
                mmOutputStream.flush();
            e.printStackTrace();
        }
    }

    public static void bluetoothReceipt()
    {
        // The connection opened by openBT stays open until initResp closes it after the response
        // is handled.
        new ApiGetTask(activity, activity.getResources().getString(R.string.pleasewait), ParamsJsonData, true) {

            @Override
            protected void onProgressUpdate(String response) throws Exception {
                // The API response arrives here and goes to initResp, which prints it or shows the
                // error.
                Print.initResp(response);
            }
        }.execute();
    }

    /**
     * An RC of "0000" means RES holds the Base64 receipt text to print. Any other RC shows RCM to
     * the user. The connection is closed afterwards, also when parsing throws.
     */
    public static void initResp(String response) throws Exception
    {
        try
        {
            JSONObject json = new JSONObject(response);
            // RC is trimmed before comparing, so " 0000 " also counts as success; a missing RC,
            // RES or RCM key throws, and finally still closes the connection.
            if (json.getString("RC").trim().equals("0000"))
            {
                printData(OpenString.decodeBase64(json.getString("RES")));
            }
            else
            {
                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), json.getString("RCM"));
            }
        }
        finally
        {
            closeBT();
        }
    }

    public static void downloadFile(String fileURL, String name)
    {
        try
        {
            // The folder path is the concatenation of the Constant values, so lokasidata has to
            // end with a separator for the folder to sit inside it.
            String folderBaru = Constant.lokasidata + Constant.namafolder;
            File myNewFolder = new File(folderBaru);
            myNewFolder.mkdirs();
            // have the object build the directory structure, if needed.
            if (!(myNewFolder.exists() | myNewFolder.isDirectory()))
            {
                myNewFolder.mkdir();
            }

            // The download is stored as the given name plus ".txt" inside that folder.
            String fileBaru = folderBaru + name + ".txt";
            final File myFile = new File(fileBaru);

            if (!(myFile.exists() | myFile.isFile()))
            {
                myFile.createNewFile();
            }

            //Untuk Data ByteArray
            URL u = new URL(fileURL);
            URLConnection uc = u.openConnection();
            // The length comes from this connection, while the body below is read through a
            // separate openStream call on the same URL.
            int contentLength = uc.getContentLength();

            DataInputStream stream = new DataInputStream(u.openStream());

            // The buffer is sized from the Content-Length header. readFully then reads exactly
            // that many bytes, or it throws if the stream ends early. Without the header (-1) the
            // body is read to its end.
            byte[] buffer;
            if (contentLength < 0)
            {
                buffer = HttpRequest.readBody(stream);
            }
            else
            {
                buffer = new byte[contentLength];
                stream.readFully(buffer);
            }
            stream.close();

            // FileOutputStream truncates the file, so a repeat download replaces the old content.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(myFile));
            fos.write(buffer);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            // Failures are swallowed, so the caller cannot tell whether the file was written.
            return;
        }
        catch (IOException e)
        {
            return;
        }
    }

    public static String GenerateData()
    {
        String data = "";
        // Reads the file that Constant.namafile names inside the data folder.
        String namaFile = Constant.lokasidata + Constant.namafolder + Constant.namafile;
        File file = new File(namaFile);
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = "";

            while ((line = reader.readLine()) != null)
            {
                // Empty lines are dropped and every kept line ends with "\n", so lines "a", "",
                // "b" give "a\nb\n".
                if (!line.isEmpty())
                {
                    data = data + line + "\n";
                }
            }
            reader.close();
        }
        catch(IOException e)
        {
            // On a read error the text gathered so far is still returned, or "" if the file could
            // not be opened.
            Log.d("ERROR-NYA", e.toString());
        }
        return data;
    }

    /**
     * This copies the PDF file to the printer in 1024-byte chunks, then closes the file.
     */
    public static void printPDF()
    {
        try
        {
            String nameFile = Constant.lokasidata + Constant.namafolder + Constant.namafilePdf;
            // Sends the file's raw bytes through the stream that openBT opened; if none is open
            // the NullPointerException is only logged.
            InputStream pdf = new FileInputStream(new File(nameFile));
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of file, which ends the loop; the printer connection is not
            // closed here.
            while ((bytesRead = pdf.read(buf)) > 0)
            {
                mmOutputStream.write(buf, 0, bytesRead);
            }
            pdf.close();
        }
        catch ( NullPointerException e)
        {
            e.printStackTrace();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

}
