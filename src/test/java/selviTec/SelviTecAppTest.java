package selviTec;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts SelviTec in MicroEmulator, headless and in this JVM, and drives it as a user would.
 */
public class SelviTecAppTest
{
    private static final long   DAY_MS = 86400000L;
    private static final long   DOB    = 946684800000L;
    private static final int    RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, CYAN = 0x00FFFF;

    private DisplayAccess       display;

    @BeforeClass
    public static void recordStoresInTempFolder() throws Exception
    {
        // MicroEmulator reads user.home when it is first used; --rms file keeps its stores there.
        System.setProperty("user.home", Files.createTempDirectory("selvitec").toString());
    }

    //  End the MIDlet as it ends itself, so that the next start does not save its date of birth.
    @After
    public void stop() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof SelviTecApp)
        {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    //  Start the MIDlet the way its host does and wait for its form.
    private Form start(String rms) throws Exception
    {
        display = null;
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "selviTec.SelviTecApp"});
        long end = System.currentTimeMillis() + 10000;
        while (display == null && System.currentTimeMillis() < end)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof SelviTecApp && midlet != previous)
            {
                display = MIDletBridge.getMIDletAccess((SelviTecApp) midlet).getDisplayAccess();
            }
            Thread.sleep(20);
        }
        return (Form) current(Form.class);
    }

    //  Poll for a screen of this type to become current.
    private Displayable current(Class<?> type) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            Displayable d = display == null ? null : display.getCurrent();
            if (type.isInstance(d))
            {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " became current");
    }

    private void fire(String label)
    {
        Displayable d = display.getCurrent();
        for (Object ui : display.getCurrentUI().getCommandsUI())
        {
            if (((CommandUI) ui).getCommand().getLabel().equals(label))
            {
                display.commandAction(((CommandUI) ui).getCommand(), d);
                return;
            }
        }
        fail("no command " + label);
    }

    //  Press a key on the graph.
    private void press(int gameAction) throws Exception
    {
        Canvas graph = (Canvas) display.getCurrent();
        display.keyPressed(graph.getKeyCode(gameAction));
        settle();
    }

    //  Wait until the emulator has handled the events queued so far.
    private void settle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    //  Paint the current screen through the emulator into an image, as RGB without alpha, once
    //  the emulator's own repaints are done: they draw into the same buffer.
    private int[][] paint() throws Exception
    {
        settle();
        Displayable screen = display.getCurrent();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        display.paint(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[][] pixels = new int[image.getWidth()][image.getHeight()];
        for (int i = 0; i < rgb.length; i++)
        {
            pixels[i % image.getWidth()][i / image.getWidth()] = rgb[i] & 0xFFFFFF;
        }
        return pixels;
    }

    private static boolean has(int[][] pixels, int colour)
    {
        return Arrays.stream(pixels).flatMapToInt(Arrays::stream).anyMatch(p -> p == colour);
    }

    //  The colour of a rhythm's point on the centre column, where the graph puts the shown day.
    private static void assertPhase(int[][] pixels, int colour, int period, int days)
    {
        int width = pixels.length, height = pixels[0].length;
        int scaleY = (height - 116) / 2;
        int y = 58 + scaleY - (int) (Math.sin(2.0 * Math.PI * days / period) * scaleY);
        assertEquals("day " + days + " of period " + period, colour, pixels[width / 2][y]);
    }

    private static String day(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    //  Fill the form with valid dates and show the graph.
    private Form showGraph(int days, boolean[] rhythms) throws Exception
    {
        Form form = start("memory");
        ((DateField) form.get(0)).setDate(new Date(DOB));
        ((ChoiceGroup) form.get(1)).setSelectedFlags(rhythms);
        ((DateField) form.get(2)).setDate(new Date(DOB + days * DAY_MS));
        fire("Next");
        current(SelviTecGraph.class);
        return form;
    }

    @Test
    public void startShowsParameterForm() throws Exception
    {
        Form form = start("memory");
        assertEquals("SelviTec Parameters", form.getTitle());
        assertNull(((DateField) form.get(0)).getDate());
        ChoiceGroup rhythm = (ChoiceGroup) form.get(1);
        assertEquals(4, rhythm.size());
        String[] names = {"Physical", "Emotional", "Intellectual", "Intuitive"};
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], rhythm.getString(i));
            assertTrue(rhythm.isSelected(i));
        }
        assertEquals(day(new Date()), day(((DateField) form.get(2)).getDate()));
    }

    @Test
    public void nextWithMistakeShowsAlert() throws Exception
    {
        Form form = start("memory");
        Date[][] dates = {{null, new Date(DOB)}, {new Date(DOB), null}, {new Date(DOB), new Date(DOB - DAY_MS)}};
        String[] messages = {"Please provide your date of birth",
                             "Please provide the rhythm date",
                             "Rhyth-date should be after date-of-birth"};
        for (int i = 0; i < dates.length; i++)
        {
            ((DateField) form.get(0)).setDate(dates[i][0]);
            ((DateField) form.get(2)).setDate(dates[i][1]);
            display.setCurrent(form);
            settle();
            fire("Next");
            assertEquals(messages[i], ((Alert) current(Alert.class)).getString());
        }
        settle();
        assertFalse(display.getCurrent() instanceof SelviTecGraph);
    }

    @Test
    public void nextPlotsSelectedRhythmsAtTheirPhase() throws Exception
    {
        showGraph(10000, new boolean[] {true, false, false, true});
        int[][] pixels = paint();
        assertPhase(pixels, RED, 23, 10000);
        assertPhase(pixels, CYAN, 38, 10000);
        // The segment from the first day, at x 0, to the next, at x 4, is drawn too.
        assertTrue(has(new int[][] {Arrays.copyOfRange(pixels[2], 58, pixels[2].length - 58)}, RED));
        assertFalse(has(pixels, GREEN));
        assertFalse(has(pixels, BLUE));
    }

    @Test
    public void keysStepOneDayAndStopAtBirth() throws Exception
    {
        showGraph(10000, new boolean[] {true, true, true, true});
        int[][] first = paint();
        press(Canvas.RIGHT);
        int[][] next = paint();
        assertPhase(next, RED, 23, 10001);
        int h = first[0].length;
        boolean dateMoved = false;
        for (int x = 0; x < first.length; x++)
        {
            // The date label is drawn in the bottom 50 rows.
            dateMoved |= !Arrays.equals(Arrays.copyOfRange(first[x], h - 50, h), Arrays.copyOfRange(next[x], h - 50, h));
        }
        assertTrue("the date label moves", dateMoved);
        press(Canvas.LEFT);
        assertArrayEquals(first, paint());

        showGraph(0, new boolean[] {true, false, false, false});
        press(Canvas.LEFT);
        press(Canvas.RIGHT);
        assertPhase(paint(), RED, 23, 1);
    }

    @Test
    public void backShowsFormWithLastShownDay() throws Exception
    {
        Form form = showGraph(10000, new boolean[] {true, true, true, true});
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        fire("Back");
        assertSame(form, current(Form.class));
        DateField rhythm = (DateField) form.get(2);
        Date lastShown = new Date(DOB + 10002 * DAY_MS);
        assertEquals(day(lastShown), day(rhythm.getDate()));
        // The field shares its Date with the graph, so the form must also show what it holds.
        int[][] shown = paint();
        rhythm.setDate(lastShown);
        assertArrayEquals(shown, paint());
    }

    @Test
    public void exitSavesDateOfBirth() throws Exception
    {
        long[] births = {DOB, DOB + 400 * DAY_MS};
        Form form = start("file");
        for (long birth : births)
        {
            ((DateField) form.get(0)).setDate(new Date(birth));
            fire("Exit");
            RecordStore store = RecordStore.openRecordStore("BioRhy240", false);
            assertEquals(1, store.getNumRecords());
            assertEquals(Long.toString(birth), new String(store.getRecord(1)));
            store.closeRecordStore();
            form = start("file");
            assertEquals(birth, ((DateField) form.get(0)).getDate().getTime());
        }
        // Neither the start that read the store nor Exit leaves it open, so it can be deleted.
        RecordStore.deleteRecordStore("BioRhy240");
        ((DateField) form.get(0)).setDate(new Date(DOB));
        fire("Exit");
        RecordStore.deleteRecordStore("BioRhy240");
    }
}
