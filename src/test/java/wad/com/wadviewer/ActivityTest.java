/*
 * Checks two behaviours of a freshly created WadViewerActivity under Robolectric. When storage
 * permission has not been granted, the activity asks for read and write external storage, and a
 * granting answer creates the wads folder. The GvrView also holds a single "Back" button, and
 * clicking it finishes the activity.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.google.vr.sdk.base.GvrView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// Jobs 2 (storage permission and wads folder) and 15 (back button)
@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
  private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE};

  @Test
  public void DeniedPermissionIsRequestedAndItsAnswerMakesTheWadsFolder()
  {
    WadViewerActivity lActivity = Robolectric.buildActivity(WadViewerActivity.class).create().get();
    File lWads = new File(Environment.getExternalStorageDirectory(), "wads");
    // Checking the folder is absent first shows that the granting answer, not create itself, is
    // what makes it.
    assertFalse(lWads.exists());

    // No permissions are granted in this test, so create must already have asked for them.
    ShadowActivity.PermissionsRequest lRequest = shadowOf(lActivity).getLastRequestedPermission();
    assertEquals(69, lRequest.requestCode);
    assertArrayEquals(PERMISSIONS, lRequest.requestedPermissions);

    // The answer is delivered directly, with the same request code and both permissions granted.
    lActivity.onRequestPermissionsResult(69, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                                                                    PackageManager.PERMISSION_GRANTED});
    assertTrue(lWads.isDirectory());
  }

  @Test
  public void BackButtonClosesTheActivity()
  {
    WadViewerActivity lActivity = Robolectric.buildActivity(WadViewerActivity.class).create().get();
    GvrView lView = lActivity.findViewById(R.id.gvr_view);
    ArrayList<View> lBack = new ArrayList<>();
    lView.findViewsWithText(lBack, "Back", View.FIND_VIEWS_WITH_TEXT);
    // Requiring exactly one match makes the cast and click below hit that one button.
    assertEquals(1, lBack.size());

    ((Button) lBack.get(0)).performClick();
    // isFinishing turns true once the activity calls finish, even before it is destroyed.
    assertTrue(lActivity.isFinishing());
  }
}
