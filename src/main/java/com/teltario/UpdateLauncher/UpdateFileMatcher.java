/*
 * Decides whether a file found on storage is an update package for this device. accept()
 * lower-cases the name, splits it on '-', and handles two layouts: names containing "ul-", whose
 * second field names the product, and names containing "-ota-", whose first field is
 * "sku_product". In both layouts three tests must pass. The product must match, through DeviceConf
 * alias entries when any are configured. The version in the name, parsed by UpdateInfo, must be
 * newer than the device's build version property. On user builds the fifth field must read "user"
 * and the SKU must match. Device identity comes from system properties read once into static
 * fields and normalised in the constructor.
 */
package com.teltario.UpdateLauncher;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileFilter;

public class UpdateFileMatcher implements FileFilter {

    private final Context mContext;
    private String product;
    private String sku;

    private String version;
    private String buildType;
    private static String systemBuildType = SystemProperties.get("ro.build.type");

    private static String deviceName = SystemProperties.get("ro.product.device");
    public static final String asusVersion = SystemProperties.get("ro.build.asus.version");
    private static String skuProperty = SystemProperties.get("ro.build.asus.sku");
    public static final String boardPlatform = SystemProperties.get("ro.board.platform");
    private static boolean allowNewerBuild = false;

    private static DeviceConf deviceConf = new DeviceConf("updatelauncher");

    public UpdateFileMatcher(Context context) {
        this.mContext = context;
        // Drops a fixed prefix and every hyphen, then lower-cases: "Ab-C1" becomes "abc1".
        // Removing hyphens matters because file names are split on '-'.
        this.product = deviceName.replace("ASUS-","").replace("-","").toLowerCase();
        this.sku = skuProperty.toLowerCase();
        this.version = asusVersion.toLowerCase();
        this.buildType = systemBuildType.toLowerCase();
        Log.d("UpdateFileMatcher", "alex mProduct: " + this.product + ";mSKU: " + this.sku + ";mVersion: " + this.version + ";mBuildType: " + this.buildType);
    }

    /**
     * Any failure to read the boolean resource, including a missing resource, yields false.
     */
    private boolean readFlagResource() {
        try {
            // bool resource consulted when the file's version is lower than the device's
            return this.mContext.getResources().getBoolean(R.bool.allow_older_update);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Compares versions part by part. It returns true when the first differing part is higher in
     * the file, and the resource flag when that part is lower. When all shared parts are equal, it
     * returns true only if the file's version has more parts. For example, device 1.2 against file
     * 1.2.1 gives true, device 1.3 against file 1.2.9 gives the flag, and device 1.2 against file
     * 1.2 gives false.
     */
    private boolean isNewerVersion(File file) {
        UpdateInfo updateInfo = new UpdateInfo(file);
        int[] fileVersion = updateInfo.versionNumbers;
        int[] deviceVersion = parseVersion(this.version);
        // Re-read on every call and stored in a static field shared by all instances.
        allowNewerBuild = readFlagResource();
        int minLen = Math.min(fileVersion.length, deviceVersion.length);
        // An empty device version property skips the comparison and rejects the file.
        if (!this.version.equals("")) {
            int i = 0;
            while (true) {
                if (i >= minLen) {
                    break;
                }
                Log.d("UpdateFileMatcher", "user number=" + deviceVersion[i] + " build number =" + fileVersion[i] + " length= " + minLen);
                if (deviceVersion[i] < fileVersion[i]) {
                    return true;
                } else if (deviceVersion[i] > fileVersion[i]) {
                    return allowNewerBuild;
                } else {
                    i++;
                }
            }
            if (deviceVersion.length < fileVersion.length) {
                return true;
            }
            return false;
        }
        Log.d("UpdateFileMatcher", "ro.build.asus.version is null, min length:" + minLen);
        return false;
    }

    /**
     * Splits on literal dots; a part that is not an integer, including an empty one, becomes 0, so
     * "2.x.5" gives {2,0,5}.
     */
    private static int[] parseVersion(String version) {
        String[] versionStrings = version.split("\\.");
        int[] versionNumbers = new int[versionStrings.length];
        for (int i = 0; i < versionNumbers.length; i++) {
            try {
                versionNumbers[i] = Integer.valueOf(versionStrings[i]).intValue();
            } catch (Exception e) {
                versionNumbers[i] = 0;
            }
        }
        return versionNumbers;
    }

    @Override
    public boolean accept(File file) {
        boolean accepted = false;
        String fileName = file.getName().toLowerCase();
        String[] nameParts = fileName.split("-");
        if (fileName.contains("ul-")) {
            Log.d("UpdateFileMatcher", "UL updatelauncher file pathname=" + fileName);
            // At least five fields are needed because fields 1 (product), 2 (sku) and 4 (build
            // type) are read; for example, "ul-abc1-ww-1.2.3-user.zip" splits into five.
            if (nameParts != null && nameParts.length >= 5) {
               boolean chkProduct = false;
                // Alias entries are "first=second" strings. A file matches when its product field
                // equals the lower-cased second half and the device product equals either half, so
                // entry "abc1=abc" matches field "abc" on device abc1 or abc.
                String[] alias = deviceConf.getItems("alias", null);
                if (alias != null && alias.length > 0) {
                    Log.d("UpdateFileMatcher", "have device alias");
                    Pair<String, String>[] deviceAlias = new Pair[alias.length];
                    for (int i = 0; i < alias.length; i++) {
                        String[] pairAlias = alias[i].split("=");
                        if (pairAlias.length > 1) {
                            deviceAlias[i] = new Pair<>(pairAlias[0], pairAlias[1]);
                            Log.d("UpdateFileMatcher", "alias[" + i + "].first=" + deviceAlias[i].first + " equals alias[" + i + "].second=" + deviceAlias[i].second);
                        }
                    }
                    int i2 = 0;
                    while (true) {
                        if (i2 >= alias.length) {
                            break;
                        }
                        // An entry without '=' has no pair and is skipped.
                        if (deviceAlias[i2] == null) {
                            i2++;
                            continue;
                        }
                        Log.i("UpdateFileMatcher", "alias[" + i2 + "].second lowcase = " + deviceAlias[i2].second.toLowerCase() + "fields[1] = " + nameParts[1]);
                        if (nameParts[1].equals(deviceAlias[i2].second.toLowerCase()) && (this.product.equals(deviceAlias[i2].first.toLowerCase()) || this.product.equals(deviceAlias[i2].second.toLowerCase()))) {
                            Log.i("UpdateFileMatcher", "device alias match");
                            chkProduct = true;
                            break;
                        }
                        i2++;
                    }
                } else {
                    Log.i("UpdateFileMatcher", "have not alias");
                    // Without aliases a substring match is enough, so device "abc" also matches
                    // the field "xabcd".
                    if (nameParts[1].indexOf(this.product) >= 0) {
                        Log.i("UpdateFileMatcher", "match device format");
                        chkProduct = true;
                    }
                }

                if (!chkProduct) {
                    Log.i("UpdateFileMatcher", "device do not match");
                } else if (!isNewerVersion(file)) {
                    Log.i("UpdateFileMatcher", "wrong version number");
                } else {
                    // Only user builds check the build-type and SKU fields; any other build type
                    // accepts once product and version match.
                    if (this.buildType.equals("user")) {
                        if (nameParts[4].contains(".zip")) {
                            // Cuts ".zip" and everything after it, so "user.zip" becomes "user".
                            nameParts[4] = nameParts[4].substring(0, nameParts[4].indexOf(".zip"));
                            Log.v("UpdateFileMatcher", "build type: " + nameParts[4]);
                        }
                        // A user-build device rejects packages whose fifth field names another
                        // type, such as "userdebug".
                        if (nameParts[4].equals(this.buildType)) {
                            if (!nameParts[2].equals(this.sku)) {
                                Log.i("UpdateFileMatcher", "wrong sku");
                            }else
                                accepted = true;
                        }else return accepted;
                    }else
                    accepted = true;
                }
            } else {
                Log.i("UpdateFileMatcher", "wrong format");
            }
        } else if (fileName.contains("-ota-")) {
            Log.v("UpdateFileMatcher", "ota updatelauncher file");
            // An OTA name needs five fields, and its first field must contain the device product
            // before the stricter check below.
            if (nameParts == null || nameParts.length < 5 || nameParts[0].indexOf(this.product) <0) {
                Log.i("UpdateFileMatcher", "wrong ota file format");
            } else {
                boolean chkOtaProduct = false;
                // The first field must be exactly "sku_product", with a non-empty sku part and a
                // product equal to the device's; for example, "ww_abc1" passes on device abc1.
                String[] otaFile = nameParts[0].split("_");
                if ((otaFile.length == 2) && (!otaFile[0].equals("")) && (otaFile[1].equals(this.product))) {
                    chkOtaProduct = true;
                }
                if (!chkOtaProduct) {
                    Log.i("UpdateFileMatcher", "wrong ota product device");
                } else if (!isNewerVersion(file)) {
                    Log.i("UpdateFileMatcher", "wrong ota version");
                } else {
                    if (this.buildType.equals("user")) {
                        if (nameParts[4].contains(".zip")) {
                            nameParts[4] = nameParts[4].substring(0, nameParts[4].indexOf(".zip"));
                        }
                        if (nameParts[4].equals(this.buildType)) {
                            // An index of 0 means the first field starts with the device SKU, so
                            // SKU "ww" accepts "ww_abc1".
                            if (nameParts[0].indexOf(this.sku) != 0) {
                                Log.i("UpdateFileMatcher", "wrong ota sku mBuildType =" + this.buildType + " mSKU =" + this.sku);
                            }else
                                accepted = true;
                        }else return accepted;
                    }else
                    accepted = true;
                }
            }
        } else {
            Log.v("UpdateFileMatcher", "no updateluncher file found");
        }
        return accepted;
    }
}
