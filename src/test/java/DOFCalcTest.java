/*
 * Drives the DOFCalc MIDlet end to end inside a headless MicroEmulator, through the emulator's
 * display access rather than key events. Each test starts from a fresh launch, and awaitStart
 * blocks until the main form is current. Helpers fill the four text fields by position, fire
 * soft-key commands by label and wait for the screen to change, then read items back by label. The
 * tests cover defaults, results, input checks, stored settings, the About alert and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts DOFCalc in MicroEmulator, headless with the memory record store, and works it through the
 * emulator's display access as the phone's soft keys do.
 */
public class DOFCalcTest
{
    @Before
    public void startEmulator() throws InterruptedException
    {
        System.setProperty("java.awt.headless", "true");
        // The headless property must be set before this call. The arguments select the in-memory
        // record store, load the MIDlet through the system class loader so the test classpath
        // supplies it, and name DOFCalc as the class to run.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DOFCalc"});
        awaitStart();
    }

    /** The emulator starts the MIDlet on a thread of its own: waits until its form is shown. */
    private static void awaitStart() throws InterruptedException
    {
        // Polls at most 100 times at 50 ms, about five seconds, and returns quietly on timeout, so
        // a slow start surfaces later as a failed cast or assertion.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof DOFCalc && display().getCurrent() instanceof Form); i++)
        {
            Thread.sleep(50);
        }
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The commands on the soft keys of the current screen. */
    private static List<Command> softKeys()
    {
        List<Command> commands = new ArrayList<Command>();
        // getCommandsUI yields untyped elements, hence the Object loop variable and the cast to
        // CommandUI.
        for (Object commandUI : display().getCurrentUI().getCommandsUI())
        {
            commands.add(((CommandUI) commandUI).getCommand());
        }
        return commands;
    }

    /** Fires the soft key with this label, then waits until the emulator shows the next screen. */
    private static void press(String label) throws InterruptedException
    {
        // Captured before firing, so the wait below can tell when the display has moved on.
        Displayable shown = display().getCurrent();
        for (Command command : softKeys())
        {
            if (command.getLabel().equals(label))
            {
                display().commandAction(command, shown);
                // Same five-second bound as awaitStart; if the screen never changes it simply
                // returns and leaves the check to the caller.
                for (int i = 0; i < 100 && display().getCurrent() == shown; i++)
                {
                    Thread.sleep(50);
                }
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + shown);
    }

    /** The text shown for the item with this label on the current form. */
    private static String shown(String label)
    {
        Form form = (Form) display().getCurrent();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            // Calling equals on the wanted label keeps items with a null label from throwing.
            if (label.equals(item.getLabel()))
            {
                // Any item that is not a TextField is taken to be a StringItem; another item type
                // with this label fails the cast.
                return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
            }
        }
        throw new AssertionError("No item " + label);
    }

    private static void enter(String focalLength, String aperture, String distance, String crop)
    {
        // Writes by position, not label: the inputs are assumed to be items 1 to 4 in this order,
        // so a change to the form's layout must be mirrored here.
        Form form = (Form) display().getCurrent();
        ((TextField) form.get(1)).setString(focalLength);
        ((TextField) form.get(2)).setString(aperture);
        ((TextField) form.get(3)).setString(distance);
        ((TextField) form.get(4)).setString(crop);
    }

    private static void assertSettingsShown(String focalLength, String aperture, String distance, String crop)
    {
        assertEquals(focalLength, shown("Focal Length (mm)"));
        assertEquals(aperture, shown("Aperture (f-number)"));
        assertEquals(distance, shown("Distance (metres)"));
        assertEquals(crop, shown("Sensor Crop"));
    }

    @Test
    public void startShowsMainFormWithDefaults()
    {
        assertSettingsShown("50", "4", "10", "1.6");
        List<String> labels = new ArrayList<String>();
        for (Command command : softKeys())
        {
            labels.add(command.getLabel());
        }
        assertEquals(Arrays.asList("Calculate", "Exit", "About"), labels);
    }

    @Test
    public void calculateShowsResultsAndBackReturns() throws InterruptedException
    {
        Displayable mainForm = display().getCurrent();
        press("Calculate");
        assertEquals("50mm f/4 at 10m", shown("Settings"));
        // The figures agree with each other: 14.25 - 7.70 = 6.55 total, and the front and behind
        // parts 2.29 and 4.25 are 35.0% and 64.9% of 6.55.
        assertEquals("7.70m", shown("Near limit"));
        assertEquals("14.2m", shown("Far limit"));
        assertEquals("6.55m", shown("Total DoF"));
        assertEquals("2.29m (35.0%)", shown("DoF in front"));
        assertEquals("4.25m (64.9%)", shown("DoF behind"));
        assertEquals("33.3m", shown("Hyperfocal dist."));

        press("Back");
        assertSame(mainForm, display().getCurrent());

        // Beyond the hyperfocal distance the far limit is infinite.
        enter("50", "4", "40", "1.6");
        // 40 m lies past the 33.3 m hyperfocal distance found above, so only the near limit, 18.1
        // m, stays finite.
        press("Calculate");
        assertEquals("Infinity", shown("Far limit"));
        assertEquals("18.1m to Infinity", shown("Total DoF"));
        assertEquals("21.8m", shown("DoF in front"));
        assertEquals("Infinite", shown("DoF behind"));
    }

    /** Calculates on these inputs and expects the alert with this message in place of the results. */
    private static void assertRefused(String focalLength, String aperture, String distance, String crop, String message)
        throws InterruptedException
    {
        enter(focalLength, aperture, distance, crop);
        press("Calculate");
        // The cast fails if results were shown in place of an alert.
        Alert alert = (Alert) display().getCurrent();
        assertEquals("Error", alert.getTitle());
        assertEquals(message, alert.getString());
        press("OK");
    }

    @Test
    public void invalidInputShowsAlertNotResults() throws InterruptedException
    {
        Displayable mainForm = display().getCurrent();
        // Each case breaks one rule with the other fields valid: an empty aperture, 7 below 8 mm,
        // 0.6 below f/0.7, 0 below 0.01 m and 10.1 above 10.
        assertRefused("50", "", "10", "1.6", "One of the entered fields is not a number");
        assertRefused("7", "4", "10", "1.6", "Focal length must be between 8mm and 2400mm");
        assertRefused("50", "0.6", "10", "1.6", "Aperture must be between f/0.7 and f/99");
        assertRefused("50", "4", "0", "1.6", "Distance must be between 0.01m and 9999m");
        assertRefused("50", "4", "10", "10.1", "Sensor crop factor must be between 0.1 and 10");
        assertSame(mainForm, display().getCurrent());
    }

    @Test
    public void settingsAreRestoredAtNextStart() throws InterruptedException
    {
        enter("85", "2.8", "3", "1.3");
        press("Calculate");
        // Back returns to the main form, whose soft keys carry Exit.
        press("Back");
        press("Exit");

        // Start the MIDlet anew in the same emulator, which keeps its record store.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet(true) relaunches DOFCalc, and awaitStart waits for its main form as on a
        // first start.
        awaitStart();
        assertSettingsShown("85", "2.8", "3", "1.3");
    }

    @Test
    public void aboutShowsAlertAndExitEndsMidlet() throws InterruptedException
    {
        press("About");
        Alert about = (Alert) display().getCurrent();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("DOFCalc MIDlet for SLR cameras."));
        press("OK");

        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof DOFCalc);
        press("Exit");
        // The exit is detected through the current MIDlet, which stops being a DOFCalc once it has
        // ended.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DOFCalc);
    }
}
