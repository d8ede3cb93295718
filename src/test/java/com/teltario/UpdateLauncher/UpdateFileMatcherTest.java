/*
 * Checks which file names the matcher accepts for the device set up in the base class, and how
 * UpdateInfo reads a name. Two name forms are tried: UL-product-sku-version-build.zip, and
 * sku_product-version-ota-…-build.zip. Matching ignores case. In the UL form the product only has
 * to appear inside its field, unless a configuration alias replaces that rule.
 */
package com.teltario.UpdateLauncher;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The names that fit this device (Pad7, sku WW, version 1.2.3, user build), and UpdateInfo. */
public class UpdateFileMatcherTest extends DeviceTestBase {

    boolean accepts(String name) {
        return new UpdateFileMatcher(device.app).accept(new File(storage, name));
    }

    @Test
    public void ulNamesNeedTheProductSkuAndBuildType() {
        assertTrue(accepts("UL-Pad7-WW-1.2.4-user.zip"));
        // Case is ignored, and the device's product only has to appear inside the field, here with
        // extra characters around it.
        assertTrue(accepts("UL-xPAD7x-ww-1.2.4-USER.zip"));
        assertFalse(accepts("UL-Pad8-WW-1.2.4-user.zip"));
        assertFalse(accepts("UL-Pad7-CN-1.2.4-user.zip"));
        assertFalse(accepts("UL-Pad7-WW-1.2.4-userdebug.zip"));
        // A name without a build-type field is rejected.
        assertFalse(accepts("UL-Pad7-WW-1.2.4.zip"));
    }

    @Test
    public void otaNamesNeedSkuThenProductBeforeTheVersion() {
        assertTrue(accepts("WW_Pad7-1.2.4-ota-201201-user.zip"));
        // Unlike the UL form, the OTA form allows nothing after the product.
        assertFalse(accepts("WW_Pad7x-1.2.4-ota-201201-user.zip"));
        assertFalse(accepts("_Pad7-1.2.4-ota-201201-user.zip"));
        assertFalse(accepts("CN_Pad7-1.2.4-ota-201201-user.zip"));
        assertFalse(accepts("WW_Pad7-1.2.4-ota-201201-eng.zip"));
    }

    @Test
    public void versionsAboveOrBelowTheDeviceFitButNotTheSameOne() {
        assertTrue(accepts("UL-Pad7-WW-1.3-user.zip"));
        assertTrue(accepts("UL-Pad7-WW-1.2.3.1-user.zip"));
        assertTrue(accepts("UL-Pad7-WW-1.2.2-user.zip"));
        // Only a version equal to the device's is refused.
        assertFalse(accepts("UL-Pad7-WW-1.2.3-user.zip"));
    }

    @Test
    public void anAliasOffersTheOtherNameInPlaceOfTheSubstringRule() throws Exception {
        File conf = new File(Environment.getRootDirectory(), "etc/updatelauncher.conf");
        conf.getParentFile().mkdirs();
        // getItems("alias") returns two values here, the product name alone and the product name
        // joined to the other name by '='. The second keeps its '=' because only the first one
        // splits the line, and the region line has another key.
        Files.write(conf.toPath(), "region=eu\nalias=Pad7\nalias=Pad7=TabX\n".getBytes());
        try {
            assertTrue(accepts("UL-TabX-WW-1.2.4-user.zip"));
            // While the file exists, the aliased name fits and the substring form no longer does.
            assertFalse(accepts("UL-Pad7x-WW-1.2.4-user.zip"));
        } finally {
            conf.delete();
        }
        // With the file gone, the substring rule applies again, so a new matcher reads the file
        // afresh.
        assertTrue(accepts("UL-Pad7x-WW-1.2.4-user.zip"));
    }

    @Test
    public void updateInfoReadsTheVersionAndMapsThePathForRecovery() throws Exception {
        UpdateInfo ul = new UpdateInfo(pkg("ASUS/Update/UL-Pad7-WW-1.2.10-user.zip"));
        // 1.2.10 is read as numbers, so 10 stays 10 rather than sorting as text.
        assertArrayEquals(new int[] {1, 2, 10}, ul.versionNumbers);
        assertEquals("UL-Pad7-WW-1.2.10-user", ul.baseName);
        // A file under external storage is given its /data/media/0 path for recovery.
        assertEquals("/data/media/0/ASUS/Update/UL-Pad7-WW-1.2.10-user.zip", ul.path);
        assertEquals("2 KB", ul.sizeText);

        // Set again here so that this test reads the card path from its own line; a file under it
        // maps to /sdcard.
        UpdateLauncherIntentReceiver.microSdPath = "/Removable/MicroSD";
        UpdateInfo ota = new UpdateInfo(new File("/Removable/MicroSD/WW_Pad7-1.3.x-ota-1-user.zip"));
        // The part x is not a number and counts as 0.
        assertArrayEquals(new int[] {1, 3, 0}, ota.versionNumbers);
        assertEquals("/sdcard/WW_Pad7-1.3.x-ota-1-user.zip", ota.path);

        // A name with no version gives null versionNumbers rather than an exception.
        assertNull(new UpdateInfo(new File(storage, "UL-Pad7-WW.zip")).versionNumbers);
    }
}
