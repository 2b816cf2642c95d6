/*
 * Connects to a saved Bluetooth printer over an RFCOMM serial socket and prints a fixed receipt,
 * and also holds helpers that download a file, read a text file and stream a PDF file to the
 * printer. Every member is static, so the activity, the progress dialog, the socket with its
 * streams, the byte formats and the status code are shared by all callers. cetakStruk stores the
 * activity and starts ConnectToBluetooth, which shows a progress dialog and runs testCetak on a
 * worker thread. testCetak calls getPaired and then openBT, which set the status code; it then
 * either shows a warning or prints the receipt through printData. printData and printPDF need the
 * output stream that openBT opens.
 */
package com.app.jbop;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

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

public class PrintTesting {

    public static Map<String, String> ParamsJsonData = null;

    public static BounceDialog alertIsShow = null;
    /**
     * Progress dialog built in ConnectToBluetooth; the connect, failure and print paths dismiss it
     * from the worker thread.
     */
    public static Dialog customDialogs;

    /**
     * Status code that testCetak switches on: 1 adapter disabled, 2 no adapter, 3 saved printer
     * not among paired devices, 4 NullPointerException on the last connect attempt, 5 any other
     * error on it, 6 connected.
     */
    public static int connect=0;

    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothSocket mmSocket;
    /**
     * Set only after a successful connect, so it is null until then; printData and printPDF write
     * to it.
     */
    public static OutputStream mmOutputStream;
    public static InputStream mmInputStream;

    /**
     * Must be set, as cetakStruk does, before ConnectToBluetooth runs, since it supplies the
     * dialogs, the string resources and the username.
     */
    public static Activity activity;
    public static Thread connectThread = null;

    /**
     * Comma-separated hex byte codes from the saved printer settings, written before the text;
     * "0x1B, 0x40" yields the bytes 0x1B and 0x40.
     */
    public static String  PreFormat  = "";
    /**
     * Same format as PreFormat, written after the text.
     */
    public static String  postformat = "";

    /**
     * Opening the socket blocks, so the connect and print steps run on a new thread while the UI
     * thread shows the progress dialog.
     */
    public static void ConnectToBluetooth(){
        customDialogs = new Dialog(activity,R.style.DialogBounceAnim);
        customDialogs.setContentView(R.layout.custom_progress_dialog);
        customDialogs.setTitle(activity.getResources().getString(R.string.printerconnecting));

        TextView text = (TextView) customDialogs.findViewById(R.id.txtMessage);
        text.setText(activity.getResources().getString(R.string.printerconnecting));

        customDialogs.show();
        customDialogs.setCanceledOnTouchOutside(true);
        // Cancelling only hides the dialog; the worker thread keeps connecting and may still
        // print.
        customDialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                customDialogs.dismiss();
            }
        });


        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("test start", "Starting T1.");
                testCetak();
            }
        });
        connectThread.start();

    }

    /**
     * Runs on the worker thread. The adapter checks and getPaired (through openBT) set connect,
     * and the switch below turns it into a warning or a print.
     */
    public static void testCetak(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter!=null){
            if(!mBluetoothAdapter.isEnabled())
            {
                connect=1;
                customDialogs.dismiss();

            }else{
                getPaired();
            }
        }else{
            connect=2;
            customDialogs.dismiss();
        }

        switch (connect){
            case 1 :
                customDialogs.dismiss();

                // A dialog must be shown on the UI thread, so each warning is posted with
                // runOnUiThread; the extra Thread only wraps that post.
                new Thread(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.bluetoothoff));
                            }
                        });

                    }
                }.start();

                break;
            case 2 :
                customDialogs.dismiss();

                new Thread(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.bluetoothunsupport));
                            }
                        });

                    }
                }.start();
                break;
            case 3 :
                customDialogs.dismiss();

                new Thread(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.printerbelumdipilih));
                            }
                        });

                    }
                }.start();
                break;
            case 4 :
                customDialogs.dismiss();

                new Thread(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.error));
                            }
                        });

                    }
                }.start();
                break;
            case 5 :
                customDialogs.dismiss();

                new Thread(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                OpenDialog.showMessageOKDialog(activity, activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.printernotconnecting));
                            }
                        });

                    }
                }.start();
                break;
            case 6 :
                customDialogs.dismiss();

                // Printing happens here on the same worker thread, right after a successful
                // connect.
                bluetoothReceipt();
                break;

        }
    }
    /**
     * Entry point; the activity is stored first because every later step reads it.
     */
    public static void cetakStruk(Activity act){
        activity = act;
        ConnectToBluetooth();
    }

    /**
     * Looks through the bonded devices for the one whose MAC address equals "idprint" in the saved
     * settings for the current username. The first match is opened, and its preformat and
     * postformat are copied into the shared fields. When nothing is paired or no address matches,
     * connect becomes 3.
     */
    public static void getPaired(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice mmDevice=null;
        boolean ada = false;

        if (pairedDevices.size() > 0)
        {
            final String username = Account.getUsername(activity,activity);
            for(BluetoothDevice device : pairedDevices)
            {
                try {
                    // The settings are loaded and parsed again for each device; malformed JSON or
                    // a missing key skips only that device.
                    JSONObject json = new JSONObject(OpenData.loadDataBluetoothTemp(activity,username));
                    String addressPrint = json.getString("idprint");
                    if(device.getAddress().equals(addressPrint))
                    {
                        ada = true;
                        mmDevice = device;
                        System.out.println("test json getttttt");

                        PreFormat   = json.getString("preformat");
                        postformat   = json.getString("postformat");

                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        if(ada)
        {
            try {
                // openBT sets connect to 6, 4 or 5 itself, so nothing else is needed on this path.
                openBT(mmDevice);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            customDialogs.dismiss();
            connect=3;
        }
    }

    /**
     * Up to three connect attempts, with no delay between them; a failed attempt's socket is
     * closed before the next. Success sets connect to 6. After the third failure the socket is
     * closed and connect becomes 4 for a NullPointerException or 5 for any other error.
     * IOException is declared but never leaves this method.
     */
    public static void openBT(BluetoothDevice mmDevice) throws IOException {
        boolean running = true;
        int tryConnect = 1;

        while (running) {
            try {
                Log.i("Connect", "ke " + tryConnect);

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

                // A new socket is created on each attempt because the socket from a failed attempt
                // has already been closed.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                mmSocket.connect();
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();

                connect=6;
                running = false;
            }
            catch (NullPointerException e){
                if(tryConnect<3){
                    closeBT();
                    tryConnect++;
                }
                else{
                    running = false;
                    e.printStackTrace();
                    Log.i("OPEN 1",""+e);
                    closeBT();

                    customDialogs.dismiss();
                    connect=4;
                }
            }
            catch (Exception e){
                if(tryConnect<3){
                    closeBT();
                    tryConnect++;
                }
                else{
                    running = false;
                    e.printStackTrace();
                    Log.i("OPEN 2",""+e);
                    closeBT();

                    customDialogs.dismiss();
                    connect=5;
                }
            }
        }
    }

    /**
     * The streams are closed before the socket; a stream that is still null (no connection has
     * succeeded yet) is skipped. An exception stops the remaining closes and is only logged.
     */
    public static void closeBT() throws IOException {
        try {
            if(mmOutputStream!=null) {
                mmOutputStream.close();
            }
            if(mmInputStream!=null) {
                mmInputStream.close();
            }
            // A null mmSocket throws NullPointerException here, which is caught and logged as
            // "Close 1".
            mmSocket.close();
        }
        catch (NullPointerException e){
            Log.i("Close 1",""+e);

        } catch (Exception e){
            Log.i("Close 2",""+e);

        }
    }

    /**
     * Writes the prefix bytes, then each line of msg followed by '\n' with a flush after each
     * line, then the suffix bytes. Any exception inside, including a null stream or a bad hex
     * token, stops the rest of the output and is only printed. The stream is flushed first when it
     * is not null.
     */
    public static void printData(String msg) throws IOException {
        try {

            // The regex also absorbs spaces around commas: "0x1B , 0x40" splits into "0x1B" and
            // "0x40". An empty format splits into a single empty token, which the isEmpty check
            // then skips.
            String[] preformatobj  = PreFormat.split("\\s*,\\s*");
            String[] postformatobj    = postformat.split("\\s*,\\s*");
            // split drops trailing empty strings, so "a\nb\n" becomes two lines and gets exactly
            // two newlines.
            String[] msg_all = msg.split("\\n");

            mmOutputStream.flush();

            for(String hexapre : preformatobj){
                if(!hexapre.trim().isEmpty()) {
                    // After "0x" is removed the token is parsed as base 16, so "1B" gives 27. A
                    // token such as "0x1FF" gives 511, and the byte cast keeps only 0xFF. A token
                    // that is not hex throws NumberFormatException, which is caught below.
                    hexapre = hexapre.trim().replace("0x","");
                    mmOutputStream.write((byte)Integer.parseInt(hexapre,16));
                }
            }

            Log.v("isi msg ",Arrays.toString(msg_all));
            for (String msgitem : msg_all){

                // getBytes uses the platform default charset.
                mmOutputStream.write(msgitem.getBytes());
                mmOutputStream.write('\n');
                mmOutputStream.flush();
            }

            for(String hexapost : postformatobj){
                if(!hexapost.trim().isEmpty()) {
                    hexapost = hexapost.trim().replace("0x","");
                    mmOutputStream.write((byte)Integer.parseInt(hexapost,16));
                }
            }
            mmOutputStream.flush();
        }
        catch (NullPointerException e){
            if(mmOutputStream!=null) {
                mmOutputStream.flush();
            }
            e.printStackTrace();
        } catch (Exception e){
            if(mmOutputStream!=null) {
                mmOutputStream.flush();
            }
            e.printStackTrace();
        }
    }

    /**
     * Decodes the embedded Base64 receipt text and prints it over the open connection. The dialog
     * is dismissed only when no exception escapes the print step. The connection is closed
     * afterwards in either case.
     */
    public static void bluetoothReceipt(){

        String receipt = "ClNUUlVLIFBFTUJFTElBTiBMSVNUUklLIFBSQUJBWUFSCgpOTyBNRVRFUiAgIDogMDIyMjIyMjIyMjIKSURQRUwgICAgICA6IDc3Nzc3Nzc3Nzc3NwpOQU1BICAgICAgIDogVGVzdER1JydtbXlQYW5qYW5nNwogICAgICAgICAgICAgNzc3Nzc3ClRBUklGL0RBWUEgOiBCMi82NjAwIFZBClZTSSBSRUYgICAgOiAwNTA2MjUzNTE5OTcxMUJENjk5CiAgICAgICAgICAgICA5QzNEM0M3MTRDOTVBClJQIEJBWUFSICAgOiBScC4gNTEuNjAwCk1FVEVSQUkgICAgOiBScC4gMCwwMApQUG4gICAgICAgIDogUnAuIDAsMDAKUFBqICAgICAgICA6IFJwLiAwLDAwCkFOR1NVUkFOICAgOiBScC4gNi4wMDAsMDAKUlAgU1RST09NICA6IFJwLiA0NC4wMDAsMDAKL1RPS0VOCkpNTCBLV0ggICAgOiA4OCwwClNUUk9PTS9UT0tFTiA6CkFETUlOIEJBTksgOiBScC4gMS42MDAKICAgIDc3NDcgODIwOSAxNDEwIDMyNjQgODQyNCAgICAKClRva2VuIFRNUCA6IDcwMDcgNTIyOCA4MzE5IDU5NzAgCiAgICA2NDkzIEtvbXBlbnNhc2kgNS4yIEtXaCAgICAgCgowMDAwMDAwMDAzNDMvbW9iaWxlc3cwMS9DVS0xLzIwMTYxMTExLTE0OjU1OjE5LzIwMTYxMTExLTE1OjAyOjUyL09MCg==";

        try {
            printData(OpenString.decodeBase64(receipt));
            customDialogs.dismiss();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws JSONException when "RC" is absent, so nothing is printed; the connection
     * is closed in every case. The value read is otherwise discarded.
     */
    public static void initResp(String response) throws Exception {
        try {
            // A malformed response throws JSONException here; it propagates to the caller after
            // the finally block closes the connection.
            final JSONObject jsonObj = new JSONObject(response);

            jsonObj.getString("RC");
            printData("test");
        } finally {
            closeBT();
        }
    }

    /**
     * Creates the folder and an empty file if they are missing, then overwrites the file with the
     * downloaded body. The connection is opened twice, once for the length and once for the data.
     * The buffer is sized from the reported Content-Length, and readFully needs exactly that many
     * bytes; without that header the body is read to its end. I/O failures are ignored silently.
     */
    public static void downloadFile(String filelocation, String filename) {
        try {
            // Paths are built by plain concatenation, so any separator must already be part of the
            // constants.
            String folderBaru = Constant.lokasidata + Constant.namafolder;
            File myNewFolder = new File(folderBaru);
            myNewFolder.mkdirs();

            // The non-short-circuit | reads both flags; mkdir runs only when the path is neither
            // present nor a directory, that is, when mkdirs above did not create it.
            if (!(myNewFolder.exists() | myNewFolder.isDirectory())) {
                myNewFolder.mkdir();
            }

            // ".txt" is always appended, so the caller passes the name without an extension.
            String fileBaru = folderBaru +filename + ".txt";
            File myFile = new File(fileBaru);

            if (!(myFile.exists() | myFile.isFile())) {
                myFile.createNewFile();
            }

            URL u = new URL(filelocation);
            URLConnection conn = u.openConnection();
            int contentLength = conn.getContentLength();

            DataInputStream stream = new DataInputStream(u.openStream());

            // Without a Content-Length header (-1) the body is read to its end.
            byte[] buffer;
            if (contentLength < 0) {
                buffer = HttpRequest.readBody(stream);
            } else {
                buffer = new byte[contentLength];
                stream.readFully(buffer);
            }
            stream.close();

            // FileOutputStream truncates the file, so earlier contents are replaced rather than
            // appended to.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(myFile));
            fos.write(buffer);
            fos.flush();
            fos.close();
        }
        catch(FileNotFoundException e) {

        }
        catch(IOException e) {

        }
    }

    /**
     * Reads the data file line by line, drops empty lines and ends each kept line with "\n";
     * "a\n\nb" gives "a\nb\n".
     */
    public static String GenerateData (){
        String line = "";
        String data = "";
        String namaFile = Constant.lokasidata + Constant.namafolder + Constant.namafile;
        File file = new File(namaFile);

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null)
            {
                if(!line.isEmpty()){
                    data += line + "\n";
                }

            }
            reader.close();

            return data;
        } catch (IOException e)
        {
            Log.d("ERROR-NYA", e.toString());
        }
        // On an IOException the lines read so far are returned; a missing file gives an empty
        // string.
        return data;
    }

    /**
     * Streams the file's raw bytes to the printer in chunks of up to 1024 bytes, with no format
     * prefix or suffix, then closes the file.
     */
    public static void printPDF()
    {
        try
        {
            // Reads the PDF path from the same location constants that the other helpers use.
            String nameFile = Constant.lokasidata + Constant.namafolder + Constant.namafilePdf;
            InputStream pdf = new FileInputStream(new File(nameFile));
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of file, which ends the loop. A null output stream throws
            // NullPointerException at the first write, and that exception is only printed.
            while ((bytesRead = pdf.read(buf)) > 0) {
                mmOutputStream.write(buf, 0, bytesRead);
            }
            pdf.close();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
