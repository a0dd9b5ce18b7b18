/*
 * Two plain JUnit tests that need no Robolectric runner. The first parses a small FBX text with
 * C_FBXNode: it finds nodes by name, reads header parameters, matches properties and reads an int
 * array whose last value wraps onto its own line. The second fills a render buffer allocated for a
 * single triangle with a quad and checks that only one triangle is kept.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Rules under job 1's models and every job's drawing: the FBX text parser and a full render buffer
public class ModelRulesTest
{
  /**
   * One Geometry node with three header parameters, a P line with commas but no brace, and a
   * PolygonVertexIndex array whose last value "-3" follows a trailing comma on a new line.
   */
  private static final String FBX = "Objects:  {\n"
                                  + "\tGeometry: 7, \"Geometry::Box\", \"Mesh\" {\n"
                                  + "\t\tP: \"Lcl Scaling\", \"Lcl Scaling\", \"\", \"A\",1,1,1\n"
                                  + "\t\tPolygonVertexIndex: *3 {\n"
                                  + "\t\t\ta: 0,1,\n"
                                  + "-3\n"
                                  + "\t\t}\n"
                                  + "\t}\n"
                                  + "}\n";

  @Test
  public void LinesSplitIntoParametersAndArraysMayWrapTheirLastValue()
  {
    // Each lookup and getter is passed the same FBX string again, so the text must stay unchanged
    // while its nodes are used.
    C_FBXNode lObjects = new C_FBXNode().FirstNodeNamed(FBX, "Objects");
    C_FBXNode lGeometry = lObjects.FirstNodeNamed(FBX, "Geometry");
    // Parameters count from 0 and keep their quotes: index 0 is 7, index 2 is "Mesh" with its
    // quote marks.
    assertEquals("7", lGeometry.GetParameter(FBX, 0));
    assertEquals("\"Mesh\"", lGeometry.GetParameter(FBX, 2));
    assertTrue(lGeometry.HasProperty(FBX, "\"Geometry::Box\""));

    // A line with commas and no '{'
    C_FBXNode lProperty = lGeometry.FirstNodeNamed(FBX, "P");
    assertEquals("\"Lcl Scaling\"", lProperty.GetParameter(FBX, 0));
    assertTrue(lProperty.HasProperty(FBX, "\"A\""));

    // The wrapped "-3" is still read as the third value, giving {0, 1, -3}.
    assertArrayEquals(new int[] {0, 1, -3}, lGeometry.FirstNodeNamed(FBX, "PolygonVertexIndex").GetIntArray(FBX));
  }

  @Test
  public void AFullBufferDropsFurtherTriangles()
  {
    C_Vector lZero = new C_Vector(0.0f, 0.0f, 0.0f);
    C_Vector2 lUV = new C_Vector2();
    C_RenderBuffer lBuffer = new C_RenderBuffer();
    // Room for one triangle; a quad needs two, so the second is dropped and GetNumTris stays 1.
    lBuffer.Allocate(1, false);
    lBuffer.AddQuad(lZero, lZero, lZero, lZero, lUV, lUV, lUV, lUV, lZero, lZero, lZero, lZero, 1.0f, 0);
    assertEquals(1, lBuffer.GetNumTris());
  }
}
