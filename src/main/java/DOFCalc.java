/*
 * Computes photographic depth of field from focal length, aperture, subject distance and sensor
 * crop factor, as a MIDlet with an input form and a results form. The constructor builds both
 * forms, and startApp fills the inputs from four saved records before showing the input form. The
 * Calculate command parses and range-checks the inputs, then derives the hyperfocal distance and
 * the near and far limits. It fills the results form, rewrites the record store with the typed
 * strings and shows the results; Back returns to the input form, and errors appear as alerts.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class DOFCalc extends MIDlet implements CommandListener
{
    /**
     * Shared by the load in startApp and the save after each calculation; records 1 to 4 hold
     * focal length, aperture, distance and crop factor in that order.
     */
    public static final String STORE_NAME = "DOFCalc";

    /**
     * Each field accepts at most 4 characters. Focal length is NUMERIC (whole numbers only), which
     * matches the Integer.parseInt used for it later; the other fields are DECIMAL.
     */
    private TextField focalLengthTextField = new TextField("Focal Length (mm)", "50", 4, TextField.NUMERIC);
    private TextField apertureTextField = new TextField("Aperture (f-number)", "4", 4, TextField.DECIMAL);
    private TextField distanceTextField = new TextField("Distance (metres)", "10", 4, TextField.DECIMAL);
    private TextField sensorCropTextField = new TextField("Sensor Crop", "1.6", 4, TextField.DECIMAL);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command helpCommand = new Command("About", Command.HELP, 3);
    private Command calcCommand = new Command("Calculate", Command.OK, 1);
    private Form mainForm;

    /**
     * These result items are rewritten on every successful Calculate and keep their last text
     * otherwise.
     */
    private StringItem lensItem = new StringItem("Settings", "");
    private StringItem totalItem = new StringItem("Total DoF", "");
    private StringItem nearLimitItem = new StringItem("Near limit", "");
    private StringItem farLimitItem = new StringItem("Far limit", "");
    private StringItem frontItem = new StringItem("DoF in front", "");
    private StringItem behindItem = new StringItem("DoF behind", "");
    private StringItem hyperfocalItem = new StringItem("Hyperfocal dist.", "");

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Form resultsForm;



    public DOFCalc()
    {
        // Create the main settings form.
        mainForm = new Form("DOFCalc");
        resultsForm = new Form("DOFCalc");

        mainForm.append("Digital SLR DoF Calculator");
        mainForm.append(focalLengthTextField);
        mainForm.append(apertureTextField);
        mainForm.append(distanceTextField);
        mainForm.append(sensorCropTextField);
        mainForm.addCommand(calcCommand);
        mainForm.addCommand(exitCommand);
        mainForm.addCommand(helpCommand);
        mainForm.setCommandListener(this);

        // Create the results form.
        resultsForm.append(lensItem);
        resultsForm.append(nearLimitItem);
        resultsForm.append(farLimitItem);
        resultsForm.append(totalItem);
        resultsForm.append(frontItem);
        resultsForm.append(behindItem);
        resultsForm.append(hyperfocalItem);
        resultsForm.addCommand(backCommand);
        // The footnote is appended after the result items, so it stays at the bottom of the
        // results form.
        resultsForm.append("* Percentages may not total 100 due to rounding errors. Other errors may be introduced by limitations in numerical operations.");
        resultsForm.setCommandListener(this);
    }


    protected void startApp()
    {
        // Try to restore the last used settings from the record store.
        try
        {
            // With create set to false this throws when the store does not exist yet, and the
            // catch below leaves the default field values in place.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);

            // A restore needs exactly four records. Record IDs 1 to 4 are valid because the save
            // path deletes and recreates the store, so IDs start again at 1.
            if (store != null && store.getNumRecords() == 4)
            {
                // Uses the platform default encoding, the same one getBytes() uses when saving.
                focalLengthTextField.setString(new String(store.getRecord(1)));
                apertureTextField.setString(new String(store.getRecord(2)));
                distanceTextField.setString(new String(store.getRecord(3)));
                sensorCropTextField.setString(new String(store.getRecord(4)));
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // The record store probably does not exist yet.
        }

        // The input form is shown whether or not the restore succeeded.
        Display.getDisplay(this).setCurrent(mainForm);
    }


    protected void pauseApp()
    {
    }


    protected void destroyApp(boolean unconditional)
    {
    }


    public void commandAction(Command command, Displayable displayable)
    {
        // Commands are told apart by identity against the fields created above.
        if (command == exitCommand)
        {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (command == backCommand)
        {
            Display.getDisplay(this).setCurrent(mainForm);
        }
        else if (command == calcCommand)
        {
            // Get the values from the text fields.
            String focalLengthString = focalLengthTextField.getString();
            String apertureString = apertureTextField.getString();
            String distanceString = distanceTextField.getString();
            String sensorCropString = sensorCropTextField.getString();

            // Initial values, each replaced by the parsed input.
            double focalLength = 0;     // mm
            double aperture = 0;        // f-number
            double distance = 0;        // Metres
            double sensorCrop = 1;      // Crop factor. (1 = 35mm film equivalent)

            try
            {
                // An empty field or a non-numeric entry throws NumberFormatException here, which
                // ends the calculation with an alert before any result text changes.
                focalLength = Integer.parseInt(focalLengthString);
                aperture = Double.parseDouble(apertureString);
                distance = Double.parseDouble(distanceString);
                sensorCrop = Double.parseDouble(sensorCropString);
            }
            catch (NumberFormatException e)
            {
                alert("Error", "One of the entered fields is not a number");
                return;
            }

            // The checks run in order, and the first one that fails shows its alert and returns,
            // so the results form and the saved settings stay untouched.
            if (focalLength < 8.0 || focalLength > 2400.0)
            {
                alert("Error", "Focal length must be between 8mm and 2400mm");
                return;
            }

            if (aperture < 0.7 || aperture > 99)
            {
                alert("Error", "Aperture must be between f/0.7 and f/99");
                return;
            }

            if (distance < 0.01 || distance > 9999)
            {
                alert("Error", "Distance must be between 0.01m and 9999m");
                return;
            }

            if (sensorCrop < 0.1 || sensorCrop > 10.0)
            {
                alert("Error", "Sensor crop factor must be between 0.1 and 10");
                return;
            }

            // 0.03 mm scaled by the crop factor; with the default crop of 1.6 this is 0.03 / 1.6 =
            // 0.01875 mm, or 1.875e-5 m.
            double minSpot = 0.03 / 1000 / sensorCrop;      // Smallest resolvable circle, in metres.
            double fl = focalLength / 1000.0;               // Focal length in metres.
            // Hyperfocal distance f²/(N·c) + f. With the defaults (0.05 m, f/4, c = 1.875e-5 m):
            // 0.0025 / 7.5e-5 = 33.333, plus 0.05 gives about 33.383 m.
            double h = (fl * fl) / (aperture * minSpot) + fl;
            // Near limit s(h−f)/(h+s−2f). With s = 10: 10 × 33.333 / (33.383 + 10 − 0.1) = 333.33
            // / 43.283 ≈ 7.701 m.
            double nearLimit = distance * (h - fl) / (h + distance - 2 * fl);
            // At or beyond the hyperfocal distance the far limit is infinite. Here the denominator
            // of farLimit is zero or negative, so farLimit is only shown when this flag is false.
            boolean infinite = h - distance < 0.00000001;
            // With the defaults, 333.33 / (33.383 − 10) = 333.33 / 23.383 ≈ 14.255 m.
            double farLimit = distance * (h - fl) / (h - distance);



            // With the defaults the total is about 6.554 m; 2.299 m lies in front (≈35.07%) and
            // 4.255 m behind (≈64.93%). In the infinite case these values are not displayed.
            double totalDoF = farLimit - nearLimit;
            double frontPercent = (distance - nearLimit) / totalDoF * 100;
            double behindPercent = (farLimit - distance) / totalDoF * 100;



            // Update the results form.
            lensItem.setText(focalLengthString + "mm f/" + apertureString + " at " + distanceString + "m");
            // The infinite branch shows text in place of the far limit, total and behind values,
            // and shows the front distance without a percentage.
            if (infinite)
            {
                farLimitItem.setText("Infinity");
                totalItem.setText(sigFigger(nearLimit) + "m to Infinity");
                frontItem.setText(sigFigger(distance - nearLimit) + "m");
                behindItem.setText("Infinite");
            }
            else
            {
                farLimitItem.setText(sigFigger(farLimit) + "m");
                totalItem.setText(sigFigger(totalDoF) + "m");
                frontItem.setText(sigFigger(distance - nearLimit) + "m (" + sigFigger(frontPercent) + "%)");
                behindItem.setText(sigFigger(farLimit - distance) + "m (" + sigFigger(behindPercent) + "%)");
            }
            // The hyperfocal distance and near limit are finite in both branches, so they are set
            // once here.
            hyperfocalItem.setText(sigFigger(h) + "m");
            nearLimitItem.setText(sigFigger(nearLimit) + "m");

            // Record the values in the record store.
            try
            {
                try
                {
                    // Deleting first means the four new records get IDs 1 to 4, which is what
                    // startApp reads, and the store never holds more than four records.
                    RecordStore.deleteRecordStore(STORE_NAME);
                }
                catch (RecordStoreNotFoundException e)
                {
                    // Store probably didn't exist.
                }

                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                try
                {
                    // The raw typed strings are stored rather than parsed values, so the next
                    // start shows exactly what was entered. Any storage failure is swallowed by
                    // the outer catch, and the results are still shown.
                    store.addRecord(focalLengthString.getBytes(), 0, focalLengthString.getBytes().length);
                    store.addRecord(apertureString.getBytes(), 0, apertureString.getBytes().length);
                    store.addRecord(distanceString.getBytes(), 0, distanceString.getBytes().length);
                    store.addRecord(sensorCropString.getBytes(), 0, sensorCropString.getBytes().length);
                }
                finally
                {
                    // Closed even when an addition fails (storage full), else the next delete fails.
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }


            // Finally, show the results form.
            Display.getDisplay(this).setCurrent(resultsForm);
        }
        else if (command == helpCommand)
        {
            alert("About", "DOFCalc MIDlet for SLR cameras. Copyright Example Author 2005. http://www.dofcalc.example");
        }
    }

    /**
     * Shortens the default decimal text of n by cutting characters, not by rounding. Text with an
     * exponent or no decimal point is returned unchanged. Examples: 123.45 becomes "123", 33.383…
     * becomes "33.3", 7.7012… becomes "7.70", 1.5 stays "1.5", and 0.012345678 becomes "0.012345".
     */
    private String sigFigger(double n)
    {
        String num = String.valueOf(n);
        int i = num.indexOf('.');
        if (i >= 0 && num.indexOf('E') < 0)
        {
            if (i >= 3)
            {
                num = num.substring(0, i); // Drop the fraction if there are 3 or more characters before the decimal point.
            }
            else
            {
                // A leading zero needs more characters to keep any significant digits, and text of
                // at most 4 characters is already short, so both keep up to 8.
                if (num.charAt(0) == '0' || num.length() <= 4)
                {
                    // Leading zero or short number, so keep at most 8 characters.
                    if (num.length() > 8)
                    {
                        num = num.substring(0, 8);
                    }
                }
                else
                {
                    // No leading zero, so keep only 4 characters.
                    num = num.substring(0, 4);
                }
            }
        }
        return num;
    }

    /**
     * Shows the title and message as an Alert over the current screen. Callers return right after,
     * so the input form keeps the user's entries.
     */
    private void alert(String title, String message)
    {
        Alert alert = new Alert(title);
        alert.setString(message);
        Display.getDisplay(this).setCurrent(alert);
    }

}
