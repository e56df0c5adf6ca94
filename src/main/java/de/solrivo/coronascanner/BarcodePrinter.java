/*
 * Turns one JSON record into a series of label-printer command strings and sends them to the
 * printer whose MAC address was given at construction. sendBarcode opens a
 * BluetoothConnectionInsecure on a new worker thread. It then uses the record's numeric fields and
 * a shared preference to decide which labels to build. Each label is built by a create* method,
 * written, and followed by a pause. The create* methods fill placeholders in the template fields
 * and share the matCount counter, which supplies each label's end number. The outcome reaches the
 * listener on the main thread through notifyPrintCompleted or notifyPrintFailed.
 */
package de.solrivo.coronascanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodePrinter {

    private static final String TAG = "BarcodePrinter";

    /**
     * Used on the worker thread to read the settings SharedPreferences and the string resources
     * that name the preference keys.
     */
    private Context context;
    /**
     * Passed unchanged to the connection each time sendBarcode runs; nothing here checks its
     * format.
     */
    private String BLUETOOTH_MAC_ADDRESS = "";
    /**
     * May be null, in which case both notify methods return without doing anything.
     */
    private BarcodePrintListener listener;
    /**
     * Shared by the Coro, Tuber, TuberSerum and AK builders, each of which increments it before
     * use, so the first label numbered this way gets 1. It is only ever incremented, so numbering
     * carries on across sendBarcode calls on the same instance.
     */
    private int matCount = 0;

    /**
     * Sample-label template filled by the Coro, Tuber, Serum, AK and dynamic builders, which
     * differ only in the values they insert; String.replace swaps every occurrence of each #...#
     * placeholder.
     */
    private String barcodeTemplate = "N\n" +
            "q320\n" +
            "Q200,16\n" +
            "ZB\n" +
            "I8,A,049\n" +
            "B64,16,0,1C,2,1,100,N,\"#BARCODE#\"\n" +
            "A84,120,0,2,1,1,N,\"#LABORNUMMER#\"\n" +
            "A224,120,0,2,1,1,N,\"-#ENDNUMMER#\"\n" +
            "A40,144,0,2,1,1,N,\"#NAME#\"\n" +
            "A40,164,0,2,1,1,N,\"*#BIRTHDAY#\"\n" +
            "A224,168,0,1,1,1,N,\"#EINSENDER#\"\n" +
            "A296,16,1,1,1,1,N,\"#MATERIAL#\"\n" +
            "A16,96,3,3,1,1,R,\"#POOL#\"\n" +
            "P1\n" +
            "\n" +
            "N";

    /**
     * Patient e-mail label template; only createEmailZpl fills it.
     */
    private String emailTemplate = "N\n" +
            "q320\n" +
            "Q200,16\n" +
            "ZB\n" +
            "I8,A,049\n" +
            "A20,15,0,2,1,1,N,\"#NAME#\"\n" +
            "A20,42,0,2,1,1,N,\"Labornummer: #LABORNUMMER#\"\n" +
            "A20,69,0,2,1,1,N,\"#EMAIL#\"\n" +
            "A20,115,0,3,1,1,N,\"PW: #EMAILPASSWORT#\"\n" +
            "A20,160,0,2,1,1,N,\"Fuer den Patienten\"\n" +
            "P1\n" +
            "\n" +
            "N";

    /**
     * QR label template in ZPL (^XA to ^XZ) with CRLF line endings, unlike the two templates
     * above; createQR replaces #LABNR#.
     */
    private String qrCode = "^XA\r\n" +
            "^FO95,25\r\n" +
            "^BQN,2,7\r\n" +
            "^FDMM,#LABNR#\r\n" +
            "^FS\r\n" +
            "^XZ\r\n";

    /**
     * Only stores references; no connection is made until sendBarcode runs.
     */
    public BarcodePrinter(Context context, String mac, BarcodePrintListener listener){

        this.context = context;
        this.BLUETOOTH_MAC_ADDRESS = mac;
        this.listener = listener;
    }

    /**
     * Print order is fixed: QR, Coro, Tuber, dynamic labels, AK, then e-mail. Any missing required
     * key throws, which aborts the rest and reports failure, though earlier labels
     * have already printed.
     */
    public void sendBarcode(JSONObject dataSet){

        // All Bluetooth I/O and the Thread.sleep pauses run here, so the caller returns at once
        // and learns the result only through the listener.
        Thread printerWorkerThread = new Thread(new Runnable() {

            public void run() {
                // Created before the try so the catch block can still reach it to close it.
                Connection printerCon = new BluetoothConnectionInsecure(BLUETOOTH_MAC_ADDRESS, 1000, 1000);
                try {

                    String zpl;
                    Looper.prepare();

                    printerCon.open();

                    // The preference is read on every call, so toggling the QR option takes effect
                    // on the next print.
                    SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE);

                    // The QR label goes first, and only when the option is on; an unset preference
                    // counts as off.
                    if (sharedPrefs.getBoolean(context.getString(R.string.prefs_print_qr_code), false)) {
                        zpl = createQR(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    // getInt throws JSONException when the key is absent or not a number; the
                    // catch below turns that into a failure report, with nothing after it printed.
                    int pcr = dataSet.getInt("CORO19");
                    int pool = dataSet.getInt("COROPO");

                    // Either flag is enough for one Coro label. For example, CORO19=0 with
                    // COROPO=1 still prints it, marked "5POOL" by createCoroZpl.
                    if (pcr == 1 || pool == 1) {
                        zpl = createCoroZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    Log.d(TAG, "PCR: " + pcr);

                    // The values 4, 5 and 6 exclude 1, so a Tuber or dynamic run never combines
                    // with a PCR Coro label, though it can combine with a pool one.
                    if (pcr == 4){
                        zpl = createTuberZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    // Trace with COROPO not 1 and a fresh instance: createTuberZpl takes matCount
                    // 1 (end "01"), and createTuberSerumZpl takes 2, giving end "02" and barcode
                    // labnr + "02".
                    if (pcr == 5){
                        zpl = createTuberZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                        zpl = createTuberSerumZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    if (pcr == 6){

                        // Returns null when any required key is missing; the loop then throws, and
                        // the catch reports the failure.
                        String[] zplList = createDynamicLabels(dataSet);

                        for (String lbl : zplList){
                            printerCon.write(lbl.getBytes());
                            Thread.sleep(500);
                        }
                    }

                    // The antibody label does not depend on CORO19; it is printed for COROAK 1 or
                    // 2, after any sample labels.
                    int ak = dataSet.getInt("COROAK");

                    if (ak == 1 || ak == 2) {
                        zpl = createCoroAKZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    // getString throws on an absent key, so the record must carry mail_addresse
                    // even when no e-mail label is wanted; an empty value skips the label.
                    String mail = dataSet.getString("mail_addresse");

                    if (!mail.equals("")){
                        zpl = createEmailZpl(dataSet);
                        printerCon.write(zpl.getBytes());
                        Thread.sleep(500);
                    }

                    // The connection is closed before the completion callback is posted.
                    printerCon.close();
                    notifyPrintCompleted();
                    Looper.myLooper().quit();

                } catch (Exception e) {
                    // Any exception from the steps above lands here, including the
                    // IllegalArgumentException that the create* methods throw for missing keys.
                    Log.e(TAG, "Error while printing barcode labels", e);
                    // Closing gets its own try because it can throw ConnectionException, which
                    // must not stop the failure notification below.
                    try {
                        printerCon.close();
                    } catch (ConnectionException closeError) {
                        Log.e(TAG, "Error while closing the printer connection", closeError);
                    }
                    // Some exceptions carry no message, so a fixed German text is used so the
                    // listener never receives null.
                    notifyPrintFailed(e.getMessage() != null ? e.getMessage() : "Unbekannter Druckfehler");
                }
            }
        });

        printerWorkerThread.start();
    }

    /**
     * Builds the Coro label. Barcode is labnr + "01" regardless of the end number, which comes
     * from matCount. A missing field throws, and sendBarcode then reports the print as failed.
     */
    private String createCoroZpl(JSONObject dataSet){

        String zpl = "";
        String barcode;
        String labnr;
        String name;
        String pool = "";
        String bdate;
        String material;
        String customer;
        String sub_cust;
        String matnr;

        // The counter is incremented before the try, so it advances even when a key turns out to
        // be missing.
        matCount ++;

        try {

            labnr = dataSet.getString("labornr");
            barcode = labnr + "01";
            name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
            bdate = dataSet.getString("gebdatum");
            customer = dataSet.getString("einsender");
            // optString gives "" for an absent key, so the sub-sender is optional. For example,
            // einsender "A" with sub_einsender "B" prints "A-B".
            sub_cust = dataSet.optString("sub_einsender");

            if (!sub_cust.equals("")) {
                customer += "-" + sub_cust;
            }

            // There is no fixed width: matCount 1 gives "01", and 12 gives "012".
            matnr = "0" + matCount;
            material = "Abstrich";

            // Only a value of exactly 1 adds the pool marker; any other value leaves the field
            // empty.
            if (dataSet.getInt("COROPO") == 1){
                pool = "5POOL";
            }

            zpl = barcodeTemplate.replace("#BARCODE#", barcode);
            zpl = zpl.replace("#LABORNUMMER#", labnr);
            zpl = zpl.replace("#ENDNUMMER#", matnr);
            zpl = zpl.replace("#MATERIAL#", material);
            zpl = zpl.replace("#NAME#", name);
            zpl = zpl.replace("#BIRTHDAY#", bdate);
            zpl = zpl.replace("#EINSENDER#", customer);
            zpl = zpl.replace("#POOL#", pool);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            // JSONException is checked, so it is rethrown unchecked to let sendBarcode's
            // catch(Exception) report it.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return zpl;
    }

    /**
     * Same steps as createCoroZpl, with material "Heparin" and the fixed marker "TUBER"; the
     * barcode is again labnr + "01".
     */
    private String createTuberZpl(JSONObject dataSet){

        String zpl = "";
        String barcode;
        String labnr;
        String name;
        String pool;
        String bdate;
        String material;
        String customer;
        String sub_cust;
        String matnr;

        matCount ++;

        try {

            labnr = dataSet.getString("labornr");
            barcode = labnr + "01";
            name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
            bdate = dataSet.getString("gebdatum");
            customer = dataSet.getString("einsender");
            sub_cust = dataSet.optString("sub_einsender");

            if (!sub_cust.equals("")) {
                customer += "-" + sub_cust;
            }

            matnr = "0" + matCount;
            material = "Heparin";
            pool = "TUBER";

            zpl = barcodeTemplate.replace("#BARCODE#", barcode);
            zpl = zpl.replace("#LABORNUMMER#", labnr);
            zpl = zpl.replace("#ENDNUMMER#", matnr);
            zpl = zpl.replace("#MATERIAL#", material);
            zpl = zpl.replace("#NAME#", name);
            zpl = zpl.replace("#BIRTHDAY#", bdate);
            zpl = zpl.replace("#EINSENDER#", customer);
            zpl = zpl.replace("#POOL#", pool);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return zpl;
    }

    /**
     * Serum label: unlike the other builders, the barcode suffix comes from the counter, so
     * barcode and end number match. For example, labnr "123" with matCount 2 gives "12302" and
     * "02".
     */
    private String createTuberSerumZpl(JSONObject dataSet){

        String zpl = "";
        String barcode;
        String labnr;
        String name;
        String pool;
        String bdate;
        String material;
        String customer;
        String sub_cust;
        String matnr;

        matCount ++;

        try {

            labnr = dataSet.getString("labornr");
            barcode = labnr + "0" + matCount;
            name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
            bdate = dataSet.getString("gebdatum");
            customer = dataSet.getString("einsender");
            sub_cust = dataSet.optString("sub_einsender");

            if (!sub_cust.equals("")) {
                customer += "-" + sub_cust;
            }

            matnr = "0" + matCount;
            material = "Serum";
            pool = "MASERN";

            zpl = barcodeTemplate.replace("#BARCODE#", barcode);
            zpl = zpl.replace("#LABORNUMMER#", labnr);
            zpl = zpl.replace("#ENDNUMMER#", matnr);
            zpl = zpl.replace("#MATERIAL#", material);
            zpl = zpl.replace("#NAME#", name);
            zpl = zpl.replace("#BIRTHDAY#", bdate);
            zpl = zpl.replace("#EINSENDER#", customer);
            zpl = zpl.replace("#POOL#", pool);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return zpl;
    }

    /**
     * Antibody label with the fixed barcode suffix "02" and an end number from the counter. For
     * example, with COROPO=1 and COROAK=1 on a fresh instance, Coro takes "01" and this label
     * takes end "02", and the pool field is blanked.
     */
    private String createCoroAKZpl(JSONObject dataSet){

        String zpl = "";
        String barcode;
        String labnr;
        String name;
        String bdate;
        String material;
        String customer;
        String sub_cust;
        String matnr;

        matCount ++;

        try {

            labnr = dataSet.getString("labornr");
            barcode = labnr + "02";
            name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
            bdate = dataSet.getString("gebdatum");
            customer = dataSet.getString("einsender");
            matnr = "0" + matCount;
            material = "Blut";
            sub_cust = dataSet.optString("sub_einsender");

            if (!sub_cust.equals("")) {
                customer += "-" + sub_cust;
            }

            zpl = barcodeTemplate.replace("#BARCODE#", barcode);
            zpl = zpl.replace("#LABORNUMMER#", labnr);
            zpl = zpl.replace("#ENDNUMMER#", matnr);
            zpl = zpl.replace("#MATERIAL#", material);
            zpl = zpl.replace("#NAME#", name);
            zpl = zpl.replace("#BIRTHDAY#", bdate);
            zpl = zpl.replace("#EINSENDER#", customer);
            zpl = zpl.replace("#POOL#", "");

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return zpl;
    }

    /**
     * All four keys are required. mail_passwd is read only here, so a record without it fails only
     * when mail_addresse is non-empty.
     */
    private String createEmailZpl(JSONObject dataSet){

        String zpl = "";
        String name;
        String labnr;
        String mail;
        String mail_pw;

        try {

            labnr = dataSet.getString("labornr");
            name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
            mail = dataSet.getString("mail_addresse");
            mail_pw = dataSet.getString("mail_passwd");

            zpl = emailTemplate.replace("#NAME#", name);
            zpl = zpl.replace("#LABORNUMMER#", labnr);
            zpl = zpl.replace("#EMAIL#", mail);
            zpl = zpl.replace("#EMAILPASSWORT#", mail_pw);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return zpl;
    }

    /**
     * Prefixes the lab number with "0" (for example "123" becomes "0123"). On a JSON error it only
     * logs and returns "", which sendBarcode writes as an empty payload before going on.
     */
    private String createQR(JSONObject dataSet){

        String labnr;
        String zpl = "";

        try {

            labnr = "0" + dataSet.getString("labornr");

            zpl = qrCode.replace("#LABNR#", labnr);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return zpl;
    }

    /**
     * Builds one label per element of "etiketten", each with that element's Endnummer and
     * Material. Unlike the other builders it leaves matCount alone, ignores sub_einsender and
     * leaves the pool field empty. It returns null on any JSON error instead of throwing.
     */
    private String[] createDynamicLabels(JSONObject dataSet){

        String[] zplList = null;

        String zpl;
        String barcode;
        String labnr;
        String name;
        String material;
        String endnummer;
        String pool = "";
        String bdate;
        String customer;

        try {

            JSONArray labelArr = dataSet.getJSONArray("etiketten");
            zplList = new String[labelArr.length()];

            for (int i = 0; i < labelArr.length(); i++) {
                JSONObject labelObj = labelArr.getJSONObject(i);

                // The record-level fields are read again on every pass and give the same values
                // each time; only the element fields vary.
                labnr = dataSet.getString("labornr");
                endnummer = labelObj.getString("Endnummer");
                // For example, labnr "123" with Endnummer "05" gives the barcode "12305".
                barcode = labnr + endnummer;
                name = dataSet.getString("name") + ", " + dataSet.getString("vorname");
                bdate = dataSet.getString("gebdatum");
                customer = dataSet.getString("einsender");
                material = labelObj.getString("Material");

                zpl = barcodeTemplate.replace("#BARCODE#", barcode).replace("#LABORNUMMER#",labnr).replace("#ENDNUMMER#",endnummer).replace("#MATERIAL#",material).replace("#NAME#", name).replace("#BIRTHDAY#",bdate).replace("#EINSENDER#",customer).replace("#POOL#",pool);
                zplList[i] = zpl;
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return null;
        }
        return zplList;
    }

    /**
     * Posts to the main Looper so the listener runs on the UI thread, whatever thread the print
     * ran on.
     */
    private void notifyPrintCompleted() {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintCompleted();
            }
        });
    }

    /**
     * Like notifyPrintCompleted, posts to the main thread and does nothing without a listener.
     */
    private void notifyPrintFailed(final String errorMessage) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintFailed(errorMessage);
            }
        });
    }

    /**
     * Both methods are invoked on the main thread, and onPrintFailed receives the exception's
     * message or the fixed fallback text.
     */
    public interface BarcodePrintListener {
        void onPrintCompleted();
        void onPrintFailed(String errorMessage);
    }
}
