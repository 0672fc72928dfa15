package com.zentetor.mobile.xmlmenu.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.panels.PanelsTestSupport;
import com.zentetor.mobile.xmlmenu.parser.Item;
import com.zentetor.sdk.Network;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.stubs.SensorStandIn;
import com.zentetor.testing.MainLooper;
import com.zentetor.testing.StandInOnPort80;
import com.zentetor.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The job: the definition the sensor names, and its icons, are downloaded, used and kept in the
 * cache folder of the sensor's model and version, so the next load reads them from there. The rule
 * under it: a definition the schema rejects is dropped with its cache, and the bundled default is
 * used.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    /**
     * HEAD and TAIL wrap a single item into a complete definition: an iPhone icon group holding
     * Mark, and an AdvancedPanel platform whose initial section is Main. firstItem() reads the
     * first item of that section.
     */
    private static final String HEAD = "<Controls MajorVersion=\"1\" MinorVersion=\"0\" MajorRevision=\"0\" MinorRevision=\"0\">"
            + "<Icons><PlatformIcons><PlatformType Type=\"iPhone\"/><Icon Id=\"Mark\" Url=\"/ui/icons/mark.png\"/></PlatformIcons></Icons>"
            + "<Platform InitialSectionId=\"Main\"><PlatformType Type=\"iPhone\" UIType=\"AdvancedPanel\"/><Section Id=\"Main\">";
    private static final String TAIL = "</Section></Platform></Controls>";

    private SensorStandIn standIn;
    private NexusSensor sensor;
    private final NexusSensorXmlLoader loader = new NexusSensorXmlLoader();

    @Before
    public void connect() throws Exception {
        standIn = StandInOnPort80.start();
        PanelsTestSupport.saveActiveSensor(standIn);
        sensor = PanelsTestSupport.activeSensor();
        // done is a one-element array so the lambda can set it; the wait below ends once the
        // connect callback has run.
        final boolean[] done = {false};
        sensor.connect(message -> done[0] = true);
        MainLooper.until("connect", 10000, () -> done[0]);
        assertTrue(sensor.isConnected());
        loader.setUiType("AdvancedPanel");
        loader.setNexusSensor(sensor);
        // The data source names the bundled definition; the second test expects its first item,
        // reading Camera, once the sensor's definition is rejected.
        loader.setNexusSensorXmlLoaderDataSource(() -> R.raw.dynamic_control_panel_default);
    }

    @After
    public void tearDown() {
        sensor.disconnect();
        Network.getInstance().removeNexusSensor(sensor);
        standIn.stop();
    }

    @Test
    public void theSensorsDefinitionAndIconsAreUsedAndReadFromTheCacheTheNextTime() throws Exception {
        // Model ZT-100 and version cache-1 name the folder ZT-100-cache-1 under the app's cache
        // directory. The other test uses cache-2, so the two tests never share a folder.
        standIn.setUiDefinitionAnswer("ZT-100", "cache-1", "/ui/Android.xml");
        standIn.setUiDefinition(HEAD + "<Item Type=\"action\"><Text>From sensor</Text><Icon IconId=\"Mark\"/></Item>" + TAIL);
        standIn.putWebFile("/ui/icons/mark.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ir.png")));
        File cache = new File(FLIRMobileApplication.getInstance().getCacheDir(), "ZT-100-cache-1");

        // load() is expected to hand back null; the parsed controls are then read from the loader
        // itself.
        assertNull(load());
        assertEquals("From sensor", firstItem().getDefaultText().getDefaultText());
        // The cached copy keeps the path the sensor gave, ui/Android.xml, inside the
        // model-and-version folder.
        assertTrue(Utils.readFileAsString(new File(cache, "ui/Android.xml")).contains("From sensor"));
        Item item = firstItem();
        // The icon URL comes from the Mark icon the item references, and the bytes served are
        // those of ir.png.
        assertTrue(loadIcon(item.getCurrentIcon().getIconUrl()) instanceof Bitmap);
        assertTrue(new File(cache, "ui/icons/mark.png").isFile());

        // The sensor now serves another file under the same model and version: the cached one is read
        standIn.setUiDefinition(HEAD + "<Item Type=\"action\"><Text>Changed</Text></Item>" + TAIL);
        standIn.putWebFile("/ui/icons/mark.png", new byte[0]);
        assertNull(load());
        assertEquals("From sensor", firstItem().getDefaultText().getDefaultText());
        assertTrue(loadIcon("/ui/icons/mark.png") instanceof Bitmap);
    }

    @Test
    public void aDefinitionTheSchemaRejectsIsDroppedAndTheDefaultIsUsed() throws Exception {
        standIn.setUiDefinitionAnswer("ZT-100", "cache-2", "/ui/Android.xml");
        // An item without its Type
        standIn.setUiDefinition(HEAD + "<Item><Text>Broken</Text></Item>" + TAIL);

        // The rejected definition still yields a null result, as a successful load does; the
        // difference shows only in the controls read afterwards.
        assertNull(load());
        assertEquals("Camera", firstItem().getDefaultText().getDefaultText());
        // No folder for the rejected definition may remain, so a later load cannot read it from
        // the cache.
        assertFalse(new File(FLIRMobileApplication.getInstance().getCacheDir(), "ZT-100-cache-2").exists());
    }

    private Item firstItem() {
        return loader.getControls().getPlatforms().get(0).getInitialSection().getItems().get(0);
    }

    private Object load() throws Exception {
        return await("definition", callback -> loader.loadXmlFile(callback));
    }

    private Object loadIcon(String url) throws Exception {
        return await("icon", callback -> loader.loadXmlIcon(url, callback));
    }

    /** What the loader hands its callback (null for a null message), once it has. */
    private static Object await(String what, Consumer<Handler.Callback> load) throws Exception {
        // The "pending" sentinel tells a null result apart from a callback that has not run yet.
        final Object[] result = {"pending"};
        load.accept(message -> {
            result[0] = message == null ? null : message.obj;
            // Reports the message as handled.
            return true;
        });
        MainLooper.until(what, 20000, () -> !"pending".equals(result[0]));
        return result[0];
    }
}
