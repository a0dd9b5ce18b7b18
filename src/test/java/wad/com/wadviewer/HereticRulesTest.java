/*
 * Unit checks of the Heretic rules, run on WAD files that C_WadBuilder writes into the app's cache
 * folder. A TINTTAB lump in the IWAD marks the data as Heretic and maps thing 2035 to the pod
 * sprite; the same lump arriving only in a PWAD does not. The raw TITLE lump is expanded into a
 * texture, and LoadSky is checked for the sky it picks in each episode. Results are read by
 * reflection from the queue fields of the overridden C_Graphics.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Rules of job 16: what makes a Heretic WAD, how its title picture is read, which sky each episode
// gets
@RunWith(RobolectricTestRunner.class)
public class HereticRulesTest
{
  private File m_Folder;

  /** Graphics whose queued textures count as uploaded at once, so loaders run on this thread. */
  private final C_Graphics m_Graphics = new C_Graphics()
  {
    @Override
    public boolean QueuedTextureLoad()
    {
      return false;
    }
  };

  @Before
  public void Start()
  {
    m_Folder = RuntimeEnvironment.getApplication().getCacheDir();
  }

  private C_WadFile[] Wads(File... pFiles)
  {
    // The array always has MAX_FILES slots, and slots past the given files stay null.
    C_WadFile[] lWads = new C_WadFile[S_Data.MAX_FILES];
    for (int i = 0; i < pFiles.length; i++)
    {
      lWads[i] = new C_WadFile();
      // A file that fails to load fails the test here rather than later inside the loaders.
      assertTrue(lWads[i].LoadFile(pFiles[i].getPath()));
    }
    return lWads;
  }

  private int QueuedWidth()
  {
    // Each test compares this against the expected texture width after a load.
    return (Integer) C_AppDriver.Get(m_Graphics, "m_QueueWidth");
  }

  @Test
  public void TintTabInTheIwadMakesItHereticWithItsThings() throws Exception
  {
    C_TextureManager lTextures = new C_TextureManager();
    lTextures.LoadWads(Wads(C_WadBuilder.HereticIwad(new File(m_Folder, "heretic.wad"))),
                       RuntimeEnvironment.getApplication().getResources(), m_Graphics, true, true);
    assertTrue(lTextures.m_HereticWad);
    // Type 2035 is a pod in Heretic and a barrel in Doom
    C_TextureManager.S_AngleInfo lPod = lTextures.m_ThingInfos[2035].m_AngleInfos[0];
    assertEquals("PPODA0", lTextures.m_Sprites[lPod.m_SpriteIndex].m_NameString);

    // This is the same Heretic content with no TINTTAB lump in the IWAD.
    File lIwad = C_WadBuilder.Heretic().Write(new File(m_Folder, "doomlike.wad"), true);
    // The TINTTAB lump is placed in a second file, and that file is marked as a PWAD.
    File lPwad = new C_WadBuilder().Lump("TINTTAB", new byte[256]).Write(new File(m_Folder, "tint.wad"), false);
    lTextures = new C_TextureManager();
    lTextures.LoadWads(Wads(lIwad, lPwad), RuntimeEnvironment.getApplication().getResources(), m_Graphics,
                       true, true);
    // This shows the lump counts only when it sits in the IWAD.
    assertFalse(lTextures.m_HereticWad);
  }

  @Test
  public void TitleIsRaw320By200IntoA512By256Texture() throws Exception
  {
    C_WadFile[] lWads = Wads(C_WadBuilder.HereticIwad(new File(m_Folder, "heretic.wad")));
    C_TextureManager lTextures = new C_TextureManager();
    lTextures.LoadPlaypal(lWads);
    lTextures.LoadHereticTitle(lWads[0], "TITLE", m_Graphics, true, false);

    // The 320 x 200 picture is padded up to powers of two, which gives 512 x 256.
    assertEquals(512, QueuedWidth());
    assertEquals(256, (int) (Integer) C_AppDriver.Get(m_Graphics, "m_QueueHeight"));
    int[] lPixels = (int[]) C_AppDriver.Get(m_Graphics, "m_QueuePixels");
    // Pixel (x, y) of the picture is colour (x + y) & 255, and colour i is (i, 255 - i, i / 2)
    int[][] lPoints = {{0, 0}, {319, 0}, {0, 199}, {100, 57}, {319, 199}};
    for (int[] lPoint : lPoints)
    {
      int lColour = (lPoint[0] + lPoint[1]) & 255;
      // Pixel (100, 57) has colour 157, which gives ARGB (255, 157, 98, 78) at index 57 * 512 +
      // 100 = 29284.
      assertEquals(0xFF000000 | lColour << 16 | (255 - lColour) << 8 | lColour / 2,
                   lPixels[lPoint[1] * 512 + lPoint[0]]);
    }
    // Index 320 is the first pixel right of the picture on row 0, and 200 * 512 is the first pixel
    // of row 200 below it; both are padding left at zero.
    assertEquals(0, lPixels[320]);
    assertEquals(0, lPixels[200 * 512]);
  }

  @Test
  public void EpisodesFourAndFiveReuseTheSkiesOfOneAndThree() throws Exception
  {
    C_TextureManager lTextures = new C_TextureManager();
    // Only the patches are loaded and the Heretic flag is set by hand, so LoadSky is tested
    // without LoadWads.
    lTextures.m_T1Patches = lTextures.LoadPatchesUpToWad(Wads(C_WadBuilder.HereticIwad(new File(m_Folder, "h.wad"))),
                                                         m_Graphics, 0);
    lTextures.m_HereticWad = true;
    // The activity is built but not created, which is enough to call LoadSky.
    WadViewerActivity lActivity = Robolectric.buildActivity(WadViewerActivity.class).get();

    // SKY1, SKY2 and SKY3 are 16, 32 and 64 wide
    int[] lWidths = {16, 32, 64, 16, 64};
    // E4 gets 16 (SKY1) and E5 gets 64 (SKY3), matching the widths listed above.
    for (int e = 1; e <= 5; e++)
    {
      lActivity.LoadSky("E" + e + "M3", lTextures, m_Graphics);
      assertEquals("E" + e, lWidths[e - 1], QueuedWidth());
    }
  }
}
