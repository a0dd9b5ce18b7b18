package wad.com.wadviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// -------------------------------------------------------------------------------------------------
/**
 * The app's start on Robolectric, the Android host here (see README): launches WadViewerActivity,
 * answers the storage permission request as granted, copies the .wad files of -Dwads=DIR into the
 * wads folder, and lets the app run for -Dseconds=N seconds. Run with
 * -Drobolectric.logging=stdout to see the app's log.
 */
// -------------------------------------------------------------------------------------------------
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
  @Test
  public void Run() throws Exception
  {
    ActivityController<WadViewerActivity> lController =
      Robolectric.buildActivity(WadViewerActivity.class).create();
    WadViewerActivity lActivity = lController.get();

    // The host's part: the user grants the permission the app asked for.
    String[] lPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(lPermissions);
    lActivity.onRequestPermissionsResult(shadowOf(lActivity).getLastRequestedPermission().requestCode,
                                         lPermissions,
                                         new int[]{PackageManager.PERMISSION_GRANTED,
                                                   PackageManager.PERMISSION_GRANTED});

    String lWadsDir = System.getProperty("wads");
    if (lWadsDir != null)
    {
      File lTarget = new File(Environment.getExternalStorageDirectory(), "wads");
      lTarget.mkdirs();
      File[] lWads = new File(lWadsDir).listFiles((pDir, pName) -> pName.toLowerCase().endsWith(".wad"));
      for (File lWad : (lWads == null) ? new File[0] : lWads)
      {
        Files.copy(lWad.toPath(), new File(lTarget, lWad.getName()).toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Copied " + lWad.getName() + " into " + lTarget);
      }
    }

    lController.start().resume().visible();

    long lEnd = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10L);
    while (System.currentTimeMillis() < lEnd)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    lController.pause().stop().destroy();
  }
}
